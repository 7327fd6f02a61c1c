/*
 * Fetches task instruction text from the server with a request that carries only a signature.
 * requestInstruction returns null when KGHttpClient throws AppException. Otherwise it parses the
 * stored bytes into a TaskInstructionResponse. The response gets its message whenever the reply
 * header parses, and its content only when the code is "1".
 */
package com.fenrelia.appcenter.task.network;

import android.text.TextUtils;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.common.BaseRequest;
import com.fenrelia.appcenter.download2.SignUtil;
import com.fenrelia.framework.common.base.AppException;
import com.fenrelia.framework.common.base.LogUtil;
import com.fenrelia.framework.http.HttpResponse;
import com.fenrelia.framework.http.KGHttpClient;
import com.fenrelia.framework.http.ResponsePackage;

import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class TaskInstructionApi {
	
	public TaskInstructionResponse requestInstruction(){
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// The signature is computed from a fixed prefix followed by AppCenterManager's sign value.
		params.put("Sign", SignUtil.sign("YOUR_TASK_SIGN_SALT" + AppCenterManager.getSign()));
		TaskInstructionRequest requestPackage = new TaskInstructionRequest();
		ResponsePackage responsePackage = new TaskInstructionParser();
		TaskInstructionResponse instructionResponse = new TaskInstructionResponse();

		requestPackage.setParams(params);
		try {
			KGHttpClient.request(requestPackage, responsePackage);
		} catch (AppException e) {
			return null;
		}
		responsePackage.getResponseData(instructionResponse);
		return instructionResponse;
	}
	
	/**
	 * A non-static inner class, so each instance keeps a reference to the enclosing
	 * TaskInstructionApi. content stays null unless the server code was "1".
	 */
	public class TaskInstructionResponse extends HttpResponse {
		
		private static final long serialVersionUID = -2680203044998789509L;
		private String content;
	    private String message;

		public void setMessage(String message) {
			this.message = message;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}
	
	private class TaskInstructionParser implements ResponsePackage<TaskInstructionResponse> {

		private byte[] data;
		
		@Override
		public void setContext(byte[] data) {
			this.data = data;
		}
		
		public void parse(TaskInstructionResponse instructionResponse) {
			if (instructionResponse == null) {
				return;
			}
			if (data != null && data.length > 0) {
				try {
					
					String jsonStr = new String(data, "utf-8");
					LogUtil.d("test", "respStr:" + jsonStr);
					JSONObject jsonObj = new JSONObject(jsonStr);
					JSONObject jo = jsonObj.getJSONObject("response");
					String code = jo.getString("code");
					String message = jo.getString("message");
					instructionResponse.setMessage(message);
					// The code is compared to "1" ignoring case. Any other code leaves content
					// null but still counts as a successful parse.
					if(!TextUtils.isEmpty(code) && "1".equalsIgnoreCase(code)) {
						String content = jo.getString("data");
						instructionResponse.setContent(content);
					}
					
					// ok means the header parsed, not that content is present, so callers must
					// check getContent for null. Any exception above skips this line and is
					// dropped without a trace.
					instructionResponse.setOk(true);

				} catch (Exception e) {
					
				}

			}
		}

		@Override
		public void getResponseData(Object httpResponse) {
			parse((TaskInstructionResponse) httpResponse);
		}

	}
	
	private class TaskInstructionRequest extends BaseRequest {

		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getUrl() {
			return "http://sdk.example/index.php?r=task/Instruction";
		}

		public int getRequestType() {
			return 1;
		}
	}

}
