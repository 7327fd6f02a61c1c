/*
 * Smallest statistics request: it posts only cmd 4 to the stat index endpoint, with device and SDK
 * headers added by StatsRequest.
 */
package com.fenrelia.appcenter.stats.request;

import android.content.Context;

import java.util.Hashtable;

public class StatsCmd4Request extends StatsRequest {
	
	public StatsCmd4Request(Context context) {
		super(context);
	}

	@Override
	public String getUrl() {
		return "http://gamelog.example/index.php?r=stat/index";
	}

	@Override
	public int getRequestType() {
		return 1;
	}

	@Override
	public void fillParams(Hashtable<String, String> params) {
		params.put("cmd", "4");
	}
}
