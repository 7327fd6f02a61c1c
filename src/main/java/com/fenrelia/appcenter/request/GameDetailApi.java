/*
 * Fetches one game's detail record over HTTP and maps the JSON reply into a GameDetailEntity.
 * requestGameDetail builds the parameters, and KGHttpClient performs the request and hands the raw
 * bytes to GameDetailResponsePackage through setContext. getResponseData then parses those bytes
 * into the GameDetailResponse that is returned. A transport AppException yields null; parse
 * failures instead leave a non-null response whose ok flag was never set.
 */
package com.fenrelia.appcenter.request;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.common.BaseRequest;
import com.fenrelia.appcenter.entity.GameDetailEntity;
import com.fenrelia.framework.common.base.AppException;
import com.fenrelia.framework.common.base.LogUtil;
import com.fenrelia.framework.http.HttpResponse;
import com.fenrelia.framework.http.KGHttpClient;
import com.fenrelia.framework.http.ResponsePackage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class GameDetailApi {
	public GameDetailResponse requestGameDetail(long gameId) {
		Hashtable<String, Object> params = new Hashtable<String, Object>(2);
		params.put("GameId", gameId);
		params.put("Sdkversion", AppCenterManager.getInstance().getSdkVersionCode());
		GameDetailRequest requestPackage = new GameDetailRequest();
		ResponsePackage responsePackage = new GameDetailResponsePackage();
		GameDetailResponse detailResponse = new GameDetailResponse();
		requestPackage.setParams(params);
		try {
			KGHttpClient.request(requestPackage, responsePackage);
			responsePackage.getResponseData(detailResponse);
		} catch (AppException ae) {
			return null;
		}
		return detailResponse;
	}

	private class GameDetailRequest extends BaseRequest {

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getUrl() {
			return "http://sdk.appcenter.example/index.php?r=game/gameInfo";
		}
		
		public int getRequestType() {
			return 1;
		}
	}

	private class GameDetailResponsePackage implements ResponsePackage<GameDetailResponse> {

		private byte[] responseData;

		public void setContext(byte[] data) {
			responseData = data;
		}

		public void parseResponse(GameDetailResponse detailResponse) {
			if (responseData != null) {

				// Marks that a body arrived before its length or content is checked, so it holds
				// even when parsing later fails.
				detailResponse.setResponse(true);
				if (responseData.length > 0) {
					try {
						String respStr = new String(responseData);
						LogUtil.d("test", "respStr=" + respStr);
						JSONObject jsonObj = new JSONObject(respStr);
						JSONObject response = jsonObj.getJSONObject("response");
						String code = response.getString("code");
						if ("0".equalsIgnoreCase(code)) {

							try {
								boolean hasResult = jsonObj.has("result");
								// With no result object, the game is flagged absent and the
								// response marked ok; the getJSONObject call below then throws,
								// and the outer catch ends parsing with no entity set.
								if (!hasResult) {
									detailResponse.setHasGame(false);
									detailResponse.setOk(true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							GameDetailEntity gde = new GameDetailEntity();
							JSONObject result = jsonObj.getJSONObject("result");
							// gameid and size are read as strings and parsed as longs; a
							// non-numeric value throws, is swallowed by the outer catch, and
							// leaves ok unset with no entity attached.
							gde.setAppId(Long.parseLong(result.getString("gameid")));
							if (!result.isNull("gamename")) {
								gde.setAppName(result.getString("gamename"));
							}
							gde.setFileSize(Long.parseLong(result.getString("size")));
							gde.setPackageName(result.getString("packagename"));
							gde.setIconUrl(result.getString("thumbnail"));
							gde.setVersionName(result.getString("version"));
							gde.setApplicationType(result.getString("type"));
							gde.setCompany(result.getString("company"));
							gde.setDownloadUrl(result.getString("installpath"));
							gde.setRecommend(result.getInt("recommend"));

							String intr = result.getString("introduce");
							gde.setIntroduce(URLDecoder.decode(intr));

							// 截图地址以 "|" 分隔
							String img = result.getString("screenshot");

							ArrayList<String> imgList = new ArrayList<String>();
							// Splits on every '|': "a.jpg|b.jpg|c.jpg" yields [a.jpg, b.jpg,
							// c.jpg], a string without '|' yields a one-element list, and a
							// trailing '|' adds an empty last entry.
							while (img.contains("|")) {
								int sep = img.indexOf("|");
								String imgUrl = img.substring(0, sep);
								imgList.add(imgUrl);
								img = img.substring(sep + 1);
							}
							imgList.add(img);
							gde.setImgUrlList(imgList);

							gde.setLanguage(result.getString("lang"));
							gde.setUpdateTime(result.getString("date"));
							gde.setFavorited(result.getString("adapt"));
							detailResponse.setEntity(gde);

							// Reached only after every field was read, so ok together with an
							// entity means the whole record parsed.
							detailResponse.setOk(true);
						}
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		public void getResponseData(Object o) {
			parseResponse((GameDetailResponse)o);
		}
	}

	public class GameDetailResponse extends HttpResponse {

		private static final long serialVersionUID = 5846658158632215267L;

		/**
		 * Defaults to true and is cleared only when a code 0 reply lacks a result object.
		 */
		private boolean hasGame = true;
		private GameDetailEntity entity;

		/**
		 * @return the entity
		 */
		public GameDetailEntity getEntity() {
			return entity;
		}

		/**
		 * @param entity
		 *            the entity to set
		 */
		public void setEntity(GameDetailEntity entity) {
			this.entity = entity;
		}

		/**
		 * @param hasTheGame
		 */
		public void setHasGame(boolean hasTheGame) {
			hasGame = hasTheGame;
		}

		public boolean hasGame() {
			return hasGame;
		}

	}
}
