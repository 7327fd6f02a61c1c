/*
 * Base for statistics requests. A subclass supplies the URL, request type and parameters; this
 * class checks the network, fills the parameters, builds headers and a form-encoded body, and
 * hands itself to KGHttpClient as both request and response package. Response bytes arrive in
 * setContext, which logs them. Each failure path calls onError, which does nothing unless a
 * subclass overrides it.
 */
package com.fenrelia.appcenter.stats.request;

import android.content.Context;
import android.text.TextUtils;

import com.fenrelia.appcenter.common.AppCenterManager;
import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.framework.common.base.LogUtil;
import com.fenrelia.framework.http.KGHttpClient;
import com.fenrelia.framework.http.NetWorkUtil;
import com.fenrelia.framework.http.RequestPackage;
import com.fenrelia.framework.http.ResponsePackage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public abstract class StatsRequest implements RequestPackage,
		ResponsePackage {
	protected Context context;
	private Hashtable<String, String> headers;
	/**
	 * Created once per object and filled by fillParams on each send; puts overwrite, so repeated
	 * sends reuse the same keys.
	 */
	private Hashtable<String, String> params = new Hashtable<String, String>();

	public StatsRequest(Context context) {
		this.context = context;
	}

	public abstract void fillParams(Hashtable<String, String> params);

	/**
	 * Builds a query fragment that starts with "&": for example {cmd=4} gives "&cmd=4". The
	 * trailing "&" is dropped, so an empty map yields "". Values are not URL-encoded, and key
	 * order follows Hashtable iteration, which is unspecified.
	 */
	public String getGetRequestParams() {
		if (params == null || params.size() < 0) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder("&");
		
		Set<String> keys = params.keySet();
		for (String key: keys) {
			builder.append(key).append("=").append(params.get(key)).append("&");
		}
		builder.deleteCharAt(builder.length() - 1);
		
		return builder.toString();
	}

	/**
	 * Returns null for an empty map or when the default encoding is rejected; otherwise each entry
	 * becomes one form field.
	 */
	public HttpEntity getPostRequestEntity() {
		if (params == null || params.size() <= 0) {
			return null;
		}
		Set<String> keySet = params.keySet();
		ArrayList<BasicNameValuePair> keyValues = new ArrayList<BasicNameValuePair>();
		for (String key: keySet) {
			keyValues.add(new BasicNameValuePair(key, params.get(key)));
		}
		try {
			return new UrlEncodedFormEntity(keyValues);
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	public void getResponseData(Object t) {
		return;
	}

	public void send(){
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			onError("network error");
			return;
		}
		if (!canSend()) {
			onError("can't send");
			return;
		}
		// Parameters are filled only after both checks pass, so a rejected send leaves params
		// untouched.
		fillParams(params);
		
		try {
			if(TextUtils.isEmpty(getUrl())){
				onError("url illegal");
			}else{
				KGHttpClient.request(this, this);
				// toString includes headers only once getRequestHeaders has set the headers field.
				LogUtil.d("Statistics", this.toString());
				}
		}catch (Exception e) {
			onError("server error");
		}
	}

	public void logResult(byte[] result) {
		LogUtil.d("Statistics", getClass().getSimpleName() + " result:" + new String(result));
	}
	
	/**
	 * Non-null data is logged as text in the platform charset; null is reported through onError.
	 */
	public void setContext(byte[] data) {
		if (data != null) {
			logResult(data);
		}else{
			onError("server error");
		}
	}
	

	public boolean canSend() {
		return true;
	}

	/**
	 * 当发生错误时，子类进行网络异常处理
	 * @param error 异常信息概要
	 */
	public void onError(String error) {
	}

	
	public Hashtable<String, Object> getSettings() {
		return null;
	}
	
	
	@Override
	public Hashtable<String, String> getRequestHeaders() {
		// Rebuilt on every call and stored in the field that toString reads. The numeric values
		// are turned into strings by concatenation.
		headers = new Hashtable<String, String>();
		headers.put("KYSDK-imei",DeviceInfo.getImei(context));
		headers.put("KYSDK-gameId",AppCenterManager.getGameId()+"");
		headers.put("KYSDK-channelId",AppCenterManager.getChannelId()+"");
		headers.put("KYSDK-sdkVersion",AppCenterManager.getSdkVersionCode()+"");
		headers.put("KYSDK-plat","1");//平台类型
		headers.put("KYSDK-model", DeviceInfo.getModel());
		headers.put("KYSDK-nettype", DeviceInfo.getNetType(context)+"");
		return headers;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append(getClass().getSimpleName());
		builder.append("(");
		
		 builder.append("params-> ");
		 builder.append(getGetRequestParams());
		 builder.append("。 ");

		 if (headers != null && headers.size() > 0) {
			 Set<String> keys = headers.keySet();
			builder.append("headers-> ");
			for (String key: keys) {
				builder.append(key);
				builder.append(":");
				builder.append(headers.get(key));
				builder.append("; ");
			}
			// Drops the trailing space of the last "; " separator and keeps the semicolon.
			builder.deleteCharAt(builder.length() - 1);
		}
		 
		builder.append(")");
		
		return builder.toString();
	}
}
