/*
 * Sends one award notice request for a user who came from another game and turns the JSON reply
 * into an AwardNoticeResponse. requestAwardNotice builds the parameter table, signs it and hands
 * the request and parser to KGHttpClient. The parser keeps the raw bytes passed to setContext and
 * only reads them when getResponseData is called with the object to fill. Callers get null when
 * the HTTP layer throws AppException; otherwise they get a response whose code may still be unset.
 */
package com.fenrelia.appcenter.task.network;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.common.BaseRequest;
import com.fenrelia.appcenter.download2.SignUtil;
import com.fenrelia.appcenter.entity.ResponseMessage;
import com.fenrelia.framework.common.base.AppException;
import com.fenrelia.framework.http.KGHttpClient;
import com.fenrelia.framework.http.ResponsePackage;
import com.fenrelia.framework.utils.UrlEncodeUtil;

import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 任务通知
 */
public class AwardNoticeApi {
	
	static class AwardNoticeRequest extends BaseRequest {

		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getUrl() {
			return "http://sdk.example/index.php?r=task/AwardNotice";
		}

		public int getRequestType() {
			return 1;
		}
	}
	
	static class AwardNoticeParser implements ResponsePackage<AwardNoticeResponse> {

		private byte[] data;
		
		@Override
		public void setContext(byte[] data) {
			this.data = data;
		}
		
		/**
		 * All three fields are read before any setter runs. A missing field or invalid JSON
		 * therefore leaves the object wholly untouched, and the exception is only printed.
		 */
		public void parse(AwardNoticeResponse awardResponse) {
			if (awardResponse == null) {
				return;
			}
			if (data != null && data.length > 0) {
				try {
					String jsonStr = new String(data, "utf-8");
					JSONObject jsonObj = new JSONObject(jsonStr);
					JSONObject jsonResp = jsonObj.getJSONObject("response");
					String code = jsonResp.getString("code");
					String message = jsonResp.getString("message");
					String messageCn = jsonResp.getString("message_cn");
					awardResponse.setCode(code);
					awardResponse.setMessage(message);
					awardResponse.setMessageCn(messageCn);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void getResponseData(Object httpResponse) {
			// The cast means only an AwardNoticeResponse may be passed here.
			parse((AwardNoticeResponse) httpResponse);
		}

	}
	
	public AwardNoticeResponse requestAwardNotice(int merchantId, long appId, int channelId, String fromGameId, 
			int serverId, String userName, String appKey) {
		AwardNoticeRequest req = new AwardNoticeRequest();
		AwardNoticeResponse respObj = new AwardNoticeResponse();
		ResponsePackage resp = new AwardNoticeParser();
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("MerchantId", merchantId);
		params.put("AppId", appId);
		params.put("Platform", 1);
		params.put("ChannelId", channelId);
		params.put("FromGameId", fromGameId);
		// The target game is always the current game id from AppCenterManager, not a method
		// argument.
		params.put("ToGameId", AppCenterManager.getGameId());
		params.put("ServerId", serverId);
		params.put("UserName", UrlEncodeUtil.encode(userName, "gbk")); //不要忘了encode编码
		// The signature is computed from merchant id, app id and app key alone.
		params.put("Sign", SignUtil.signApp(merchantId, appId, appKey));
		
		req.setParams(params);
		try {
			KGHttpClient.request(req, resp);
			// A parse failure still returns respObj, so callers must check its code before
			// trusting it.
			resp.getResponseData(respObj);
			return respObj;
		} catch (AppException e) {
			return null;
		}
	}
	
	public static class AwardNoticeResponse extends ResponseMessage {
		private static final long serialVersionUID = 8776873993003977566L;
	}

}
