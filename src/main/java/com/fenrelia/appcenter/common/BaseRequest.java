/*
 * Base for HTTP request packages. Subclasses fill params, getGetRequestParams turns them into a
 * query fragment, and getRequestHeaders adds device and host-game headers read from
 * AppCenterManager.
 */
package com.fenrelia.appcenter.common;

import android.content.Context;

import com.fenrelia.appcenter.download2.DeviceInfo;
import com.fenrelia.framework.http.RequestPackage;

import java.util.Hashtable;
import java.util.Set;

public abstract class BaseRequest implements RequestPackage {

    protected Hashtable<String, Object> params;

    public BaseRequest() {

    }

    @Override
    public Hashtable<String, Object> getSettings() {
        return null;
    }

    public String getGetRequestParams() {
        if (params == null || params.size() < 0) {
            return "";
        }

        // Starts with '&' for appending to an existing query and drops the trailing '&', e.g. a=1,
        // b=2 gives "&a=1&b=2" in unspecified Hashtable order; an empty map deletes the lone '&'
        // and returns "". Values are not URL-encoded.
        StringBuilder builderParamsSb = new StringBuilder();
        builderParamsSb.append("&");

        Set<String> set = params.keySet();
        for (String str : set) {
            builderParamsSb.append(str).append("=").append(params.get(str)).append("&");
        }
        builderParamsSb.deleteCharAt(builderParamsSb.length() - 1);

        return builderParamsSb.toString();
    }

    public void setParams(Hashtable<String, Object> params) {
        this.params = params;
    }
    
    public Hashtable<String, String> getRequestHeaders() {
    	Hashtable<String, String> headers = new Hashtable<String, String>();
    	// Needs AppCenterManager.init first, since the context and the game, channel and SDK
    	// values come from it.
    	Context context = AppCenterManager.getInstance().getAppContext();
    	headers.put("KYSDK-imei", DeviceInfo.getImei(context));
    	headers.put("KYSDK-gameId", String.valueOf(AppCenterManager.getGameId()));
    	headers.put("KYSDK-channelId", String.valueOf(AppCenterManager.getChannelId()));
    	headers.put("KYSDK-sdkVersion", AppCenterManager.getSdkVersionCode() + "");
    	headers.put("KYSDK-plat", "1");
    	headers.put("KYSDK-model", DeviceInfo.getModel());
    	headers.put("KYSDK-nettype", "" + DeviceInfo.getNetType(context));
    	return headers;
    }
}
