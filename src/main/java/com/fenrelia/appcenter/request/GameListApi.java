/*
 * Requests a page of the game list and parses it into AppInfo objects, plus the list's num and
 * version values. requestGameList sends Start and End with the SDK version and lets KGHttpClient
 * feed the raw reply into GameListResponsePackage. It then always parses whatever arrived into a
 * fresh GameListResponse. It never returns null: a transport failure is swallowed, so the caller
 * has to check the ok flag.
 */
package com.fenrelia.appcenter.request;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.common.BaseRequest;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.framework.common.base.AppException;
import com.fenrelia.framework.common.base.LogUtil;
import com.fenrelia.framework.http.HttpResponse;
import com.fenrelia.framework.http.KGHttpClient;
import com.fenrelia.framework.http.ResponsePackage;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameListApi {

	private class GameListResponsePackage implements ResponsePackage<GameListResponse> {

		private byte[] responseData;

		public void setContext(byte[] data) {
			responseData = data;
		}

		public void parseResponse(GameListResponse response) {
			// A null or empty body leaves the response untouched, which is what happens after a
			// swallowed request failure.
			if (responseData != null && responseData.length > 0) {
				try {
					String respStr = new String(responseData);
					LogUtil.d("test", "respStr=" + respStr);
					JSONObject jsonObj = new JSONObject(respStr);
					JSONObject jsonResp = jsonObj.getJSONObject("response");
					String code = jsonResp.getString("code");
					// Only code "0" is parsed; any other code leaves apps null and ok unset.
					if ("0".equalsIgnoreCase(code)) {
						JSONObject resultObj = jsonObj.getJSONObject("result");
						JSONObject versionifm = resultObj
								.getJSONObject("versionifm");
						// num and version come from the result's versionifm object and are read
						// before the list, so a missing versionifm aborts the parse.
						response.setNum(versionifm.getInt("num"));
						response.setVersion(versionifm.getString("version"));
						JSONArray appsArray = resultObj.getJSONArray("list");
						int size = appsArray.length();
						ArrayList<AppInfo> apps = new ArrayList<AppInfo>(size);
						for (int i = 0; i < size; i++) {
							JSONObject appObj = appsArray.getJSONObject(i);
							AppInfo appInfo = new AppInfo();
							// Each entry is filled by DeviceInfo.parseAppInfo; an exception from
							// any entry abandons the whole list, since setApps runs only after the
							// loop.
							DeviceInfo.parseAppInfo(appObj, appInfo);
							apps.add(appInfo);
						}
						response.setApps(apps);
						response.setOk(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void getResponseData(Object o) {
			parseResponse((GameListResponse)o);
		}
	}
	
	public GameListResponse requestGameList(long merchantId,long appId,int start,int end) {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("Start", start);
		params.put("End", end);
		params.put("sdkversion", AppCenterManager.getInstance()
				.getSdkVersionCode());
		GameListRequest requestPackage = new GameListRequest();
		ResponsePackage responsePackage = new GameListResponsePackage();
		GameListResponse gameListResponse = new GameListResponse();
		requestPackage.setParams(params);
		try {
			// An AppException is ignored here; parsing below then runs on whatever data, if any,
			// setContext received.
			KGHttpClient.request(requestPackage, responsePackage);
		} catch (AppException ae) {
		}
		
		responsePackage.getResponseData(gameListResponse);

		return gameListResponse;
	}

	private class GameListRequest extends BaseRequest {

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getUrl() {
			return "http://sdk.appcenter.example/index.php?r=game/gamesList";
		}
		
		public int getRequestType() {
			return 1;
		}
	}

	public static class GameListResponse extends HttpResponse {
		private static final long serialVersionUID = -3106226757214406493L;
		/**
		 * Null until a successful parse, so callers get null on any failure rather than an empty
		 * list.
		 */
		private ArrayList<AppInfo> apps;
		private String version;
		private int num;
		
		public ArrayList<AppInfo> getApps() {
			return apps;
		}

		public void setApps(ArrayList<AppInfo> apps) {
			this.apps = apps;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}
	}
}
