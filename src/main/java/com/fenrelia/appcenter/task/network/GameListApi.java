/*
 * Fetches a range of games for the current game's list and builds a GameListResponse holding
 * AppInfo entries and an optional hint. requestGameList sends the game id, range bounds and SDK
 * version, signs them, and always parses into a fresh response object. An AppException from the
 * HTTP call is ignored, so the caller always gets a non-null response. The caller must check isOk
 * to know whether a list arrived. The parser holds the bytes from setContext until getResponseData
 * is called.
 */
package com.fenrelia.appcenter.task.network;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.common.BaseRequest;
import com.fenrelia.appcenter.download2.SignUtil;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.appcenter.entity.ResponseMessage;
import com.fenrelia.framework.common.base.AppException;
import com.fenrelia.framework.common.base.LogUtil;
import com.fenrelia.framework.http.KGHttpClient;
import com.fenrelia.framework.http.ResponsePackage;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameListApi {
	
	public GameListResponse requestGameList(int start, int end) {

		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("GameId", AppCenterManager.getGameId());
		params.put("Start", start);
		params.put("End", end);
		params.put("Sdkversion", AppCenterManager.getSdkVersionCode());
		// The signed text is the SDK version code as a string followed by the sign value, e.g.
		// version 5 and sign "s" give SignUtil.sign("5s").
		params.put("Sign",
				SignUtil.sign(String.valueOf(AppCenterManager.getSdkVersionCode())
						+ AppCenterManager.getSign()));

		GameListRequest requestPackage = new GameListRequest();
		ResponsePackage responsePackage = new GameListParser();
		GameListResponse gameListResponse = new GameListResponse();

		requestPackage.setParams(params);
		try {
			KGHttpClient.request(requestPackage, responsePackage);
		} catch (AppException e) {
		}
		// Runs even after a failed request. If no bytes were stored, the response keeps its
		// defaults and ok stays unset.
		responsePackage.getResponseData(gameListResponse);
		return gameListResponse;
	}
	
	private class GameListRequest extends BaseRequest {

		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getUrl() {
			return "http://sdk.example/index.php?r=game/SingleGamesList";
		}

		public int getRequestType() {
			return 1;
		}
	}
	
	private class GameListParser implements ResponsePackage<GameListResponse> {

		private byte[] data;

		@Override
		public void setContext(byte[] data) {
			this.data = data;
		}

		public void parse(GameListResponse response) {
			if (response == null) {
				return;
			}
			if (data != null && data.length > 0) {
				try {
					// The body is logged twice under the tag "test": first decoded with the
					// platform default charset, then as UTF-8, which is the text actually parsed.
					String respStr = new String(data);
					LogUtil.d("test", "respStr=" + respStr);
					String jsonStr = new String(data, "utf-8");
					LogUtil.d("test", "respStr:" + jsonStr);
					JSONObject jsonObj = new JSONObject(jsonStr);
					JSONObject jsonResp = jsonObj.getJSONObject("response");
					String code = jsonResp.getString("code");
					String message = jsonResp.getString("message");
					String messageCn = jsonResp.getString("message_cn");
					String prompt = jsonResp.getString("prompt");
					response.setCode(code);
					response.setMessage(message);
					response.setMessageCn(messageCn);
					response.setPrompt(prompt);

					// The result section is read only when isUseful holds for the header fields
					// just stored.
					if (response.isUseful()) {
						JSONObject resultJson = jsonObj.getJSONObject("result");
						// des is optional: optJSONObject gives null when it is absent and the hint
						// stays unset. When des is present, its note is required.
						JSONObject desObj = resultJson.optJSONObject("des");
						if (desObj != null) {
							String noteText = desObj.getString("note");
							response.setHint(noteText);
						}
						JSONArray appArray = resultJson.getJSONArray("list");
						if (appArray != null) {
							int appLen = appArray.length();
							ArrayList<AppInfo> list = new ArrayList<AppInfo>();
							// Every listed field is required. One missing or mistyped field in any
							// item throws, the catch below prints it, and neither apps nor ok is
							// set, so a single bad item drops the whole list.
							for (int i = 0; i < appLen; i++) {
								JSONObject item = appArray.getJSONObject(i);
								AppInfo app = new AppInfo();
								app.setGameid(item.getInt("gameid"));
								app.setAppName(item.getString("gamename"));
								app.setScoreAwardText(item.getString("award"));
								app.setApptype(item.getInt("typeid"));
								app.setIconUrl(item.getString("thumbnail"));
								app.setDownloadUrl(item.getString("installpath"));
								app.setPackageName(item.getString("packagename"));
								app.setAppSize(item.getString("size"));
								app.setVersionName(item.getString("versionname"));
								list.add(app);
							}
							response.setApps(list);
							// ok is set only here, after the whole list is built, so isOk true
							// means apps is non-null, though possibly empty.
							response.setOk(true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void getResponseData(Object httpResponse) {
			parse((GameListResponse) httpResponse);
		}
	}
	
	public static class GameListResponse extends ResponseMessage {
		private static final long serialVersionUID = -3106226757214406493L;
		/**
		 * Stays null until a reply is fully parsed.
		 */
		private ArrayList<AppInfo> apps;
		private String hint;
		public ArrayList<AppInfo> getApps() {
			return apps;
		}
		public void setApps(ArrayList<AppInfo> appList) {
			this.apps = appList;
		}
		public String getHint() {
			return hint;
		}
		public void setHint(String hint) {
			this.hint = hint;
		}
	}

}
