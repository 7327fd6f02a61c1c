/*
 * Runs a paged keyword search for games and parses the reply into AppInfo objects. searchGames
 * sends the GBK-encoded keyword, page, fixed page size and SDK version, and lets KGHttpClient feed
 * the raw bytes into SearchResponsePackage. It then always parses into a fresh SearchResponse, so
 * the result is never null. A reply reporting a failed search is recorded as noResult rather than
 * as an error.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchApi {

	/**
	 * Sent as pageSize with every request, so each page asks for 40 items.
	 */
	int pageSize = 40;
	public SearchResponse searchGames(String keyword,int page) {

		Hashtable<String, Object> params = new Hashtable<String, Object>();
		try {
			params.put("keyword", URLEncoder.encode(keyword, "GBK"));
		} catch (UnsupportedEncodingException e) {
			// If GBK were unsupported, the keyword parameter would simply be missing from the
			// request.
			e.printStackTrace();
		}
		params.put("page", page);
		params.put("sdkversion", AppCenterManager.getInstance().getSdkVersionCode());
		params.put("pageSize", pageSize);
		SearchRequest requestPackage = new SearchRequest();
		ResponsePackage responsePackage = new SearchResponsePackage();
		SearchResponse searchResponse = new SearchResponse();
		requestPackage.setParams(params);
		try {
			// A failed request is ignored; parsing below then works on whatever setContext
			// received, if anything.
			KGHttpClient.request(requestPackage, responsePackage);
		} catch (AppException ae) {
		}

		responsePackage.getResponseData(searchResponse);

		return searchResponse;
	}

	private class SearchRequest extends BaseRequest {

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getUrl() {
			return "http://sdk.appcenter.example/index.php?r=game/searchgames";
		}
		
		public int getRequestType() {
			return 1;
		}
	}

	private class SearchResponsePackage implements ResponsePackage<SearchResponse> {

		private byte[] responseData;

		public void setContext(byte[] data) {
			responseData = data;
		}

		public void parseResponse(SearchResponse response) {
			if (responseData != null && responseData.length > 0) {
				try {
					String respStr = new String(responseData);
					LogUtil.d("test", "respStr=" + respStr);
					JSONObject jsonObj = new JSONObject(respStr);
					JSONObject jsonResp = jsonObj.getJSONObject("response");
					String code = jsonResp.getString("code");
					// A non-zero code counts as no result only when both prompt and message_cn
					// equal "搜索失败"; any other non-zero code falls through and still tries to read
					// result as an array.
					if (!"0".equalsIgnoreCase(code)) {
						String prompt = jsonResp.getString("prompt");
						String message_cn = jsonResp.getString("message_cn");
						if (prompt.equals("搜索失败") && message_cn.equals("搜索失败")) {
							response.setNoResult(true);
							return;
						}
					}
					// Unlike the game-list reply, result here is the array itself, not an object
					// holding a list.
					JSONArray appsArray = jsonObj.getJSONArray("result");
					int size = appsArray.length();
					ArrayList<AppInfo> apps = new ArrayList<AppInfo>(size);
					for (int i = 0; i < size; i++) {
						JSONObject appObj = appsArray.getJSONObject(i);
						AppInfo appInfo = new AppInfo();
						DeviceInfo.parseAppInfo(appObj, appInfo);
						apps.add(appInfo);
					}
					response.setApps(apps);
					response.setOk(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void getResponseData(Object o) {
			parseResponse((SearchResponse)o);
		}
	}

	public static class SearchResponse extends HttpResponse {
		private static final long serialVersionUID = -3106226757214406493L;
		private ArrayList<AppInfo> apps;
		/**
		 * Set only for the search-failed reply, and ok stays unset in that case, so callers can
		 * tell an empty search from a reply that failed to parse.
		 */
		private boolean noResult = false;

		public ArrayList<AppInfo> getApps() {
			return apps;
		}

		public void setApps(ArrayList<AppInfo> apps) {
			this.apps = apps;
		}
		
		public void setNoResult(boolean b) {
			this.noResult = b;
		}
	}
}
