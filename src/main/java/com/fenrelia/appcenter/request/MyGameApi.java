/*
 * Fetches a user's game history list and turns it into AppInfo objects. requestMyGames sends the
 * GBK-encoded user name and a count, and KGHttpClient passes the raw reply to
 * MyGameResponsePackage. getResponseData then fills a MyGameResponse with the reply's status
 * fields and, when they allow it, the game list. The call returns null only when an exception
 * escapes the request or parsing step; otherwise the ok flag tells whether the list was read.
 */
package com.fenrelia.appcenter.request;

import com.fenrelia.appcenter.common.BaseRequest;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.entity.ResponseMessage;
import com.fenrelia.framework.utils.UrlEncodeUtil;
import com.fenrelia.framework.common.base.LogUtil;
import com.fenrelia.framework.http.KGHttpClient;
import com.fenrelia.framework.http.ResponsePackage;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyGameApi {

	public static class MyGameResponse extends ResponseMessage {
		
		private int num;
		/**
		 * Starts as an empty list, so getMyGames is non-null unless a caller passes null to
		 * setMyGames.
		 */
		private ArrayList<AppInfo> myGames=new ArrayList<AppInfo>();
		
		public void setNum(int num) {
			this.num = num;
		}
		
		public ArrayList<AppInfo> getMyGames() {
			return myGames;
		}
		
		public void setMyGames(ArrayList<AppInfo> myGameList) {
			this.myGames = myGameList;
		}
		
	}
	
	static class MyGameResponsePackage implements ResponsePackage<MyGameResponse> {
		
		private byte[] responseData;
		
		@Override
		public void setContext(byte[] data) {
			responseData=data;
		}
		
		public void parseResponse(MyGameResponse myGameResponse) {
			if (responseData != null && responseData.length > 0) {
				try {
					// Decoded explicitly as UTF-8, while the user name in the request goes out
					// GBK-encoded.
					String jsonStr=new String(responseData,"utf-8");
					LogUtil.d("test", "myGameList:"+jsonStr);
					JSONObject jsonObj=new JSONObject(jsonStr);
					JSONObject jsonResp=jsonObj.getJSONObject("response");
					String code=jsonResp.getString("code");
					String message=jsonResp.getString("message");
					String messageCn=jsonResp.getString("message_cn");
					String prompt=jsonResp.getString("prompt");
					
					// Status fields are copied before isUseful is checked, so even a rejected
					// reply carries its code and messages.
					myGameResponse.setCode(code);
					myGameResponse.setMessage(message);
					myGameResponse.setMessageCn(messageCn);
					myGameResponse.setPrompt(prompt);
					// When isUseful is false, parsing stops here: the game list stays empty and ok
					// is not set.
					if (!myGameResponse.isUseful()) {
						return ;
					}
					
					JSONObject jsonResult=jsonObj.getJSONObject("result");
					// num arrives as a string; a non-numeric value throws, and the catch below
					// leaves the list empty and ok unset.
					int num=Integer.parseInt(jsonResult.getString("num"));
					myGameResponse.setNum(num);
					JSONArray jsonArray=jsonResult.getJSONArray("list");
					ArrayList<AppInfo> myGames=new ArrayList<AppInfo>();
					
					AppInfo game;
					String gameid;
					String gamename;
					String thumbnail;
					String installpath;
					String size;
					String packagename;
					for (int i=0;i<jsonArray.length();i++) {
						game=new AppInfo();
						
						//游戏ID
						gameid=jsonArray.getJSONObject(i).getString("gameid");
						//游戏名称
						gamename=jsonArray.getJSONObject(i).getString("gamename");
						//海报
						thumbnail=jsonArray.getJSONObject(i).getString("thumbnail");
						//下载路径
						installpath=jsonArray.getJSONObject(i).getString("installpath");
						//游戏大小
						size=jsonArray.getJSONObject(i).getString("size");
						//包名
						packagename=jsonArray.getJSONObject(i).getString("packagename");


						// gameid is parsed as an int and size as a long; one bad entry aborts the
						// whole list, because setMyGames runs only after the loop.
						game.setAppId(Integer.parseInt(gameid));
						game.setAppName(gamename);
						game.setDownloadUrl(installpath);
						game.setPackageName(packagename);
						game.setFileSize(Long.parseLong(size));
						game.setIconUrl(thumbnail);
						
						myGames.add(game);
					}
					
					myGameResponse.setMyGames(myGames);
					myGameResponse.setOk(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void getResponseData(Object o) {
			parseResponse((MyGameResponse)o);
		}
		
	}
	
	static class MyGameRequest extends BaseRequest {

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getUrl() {
			return "http://sdk.appcenter.example/index.php?r=game/gamesHistory";
		}
		
		@Override
		public int getRequestType() {
			return 1;
		}
		
	}

	/**
	 * app获取用户足迹列表
	 * @param userName
	 * @param num 
	 * @return
	 */
	public MyGameResponse requestMyGames(String userName,int num) {
		MyGameRequest req = new MyGameRequest();
		ResponsePackage resp = new MyGameResponsePackage();
		MyGameResponse respObj = new MyGameResponse();
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("UserName",UrlEncodeUtil.encode(userName,"gbk"));
		params.put("Num",String.valueOf(num));
		req.setParams(params);
		try {
			KGHttpClient.request(req, resp);
			resp.getResponseData(respObj);
		} catch (Exception e) {
			// Parsing catches its own exceptions, so a null here normally comes from a failure
			// inside KGHttpClient.request.
			return null;
		}
		return respObj;
	}

}
