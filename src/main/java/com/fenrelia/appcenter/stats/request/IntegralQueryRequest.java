/*
 * Builds the integral-wall query used by StatsReporter.sendIntegralQuery, carrying cmd 1 and the
 * source game id through StatsRequest.send.
 */
package com.fenrelia.appcenter.stats.request;

import android.content.Context;

import java.util.Hashtable;

public class IntegralQueryRequest extends StatsRequest {

	private String fromGameId;
	
	public IntegralQueryRequest(Context context, String fromGameId) {
		super(context);
		this.fromGameId = fromGameId;
	}
	@Override
	public String getUrl() {
		return "http://gamelog.example/index.php?r=stat/IntegralWall";
	}

	@Override
	public int getRequestType() {
		return 1;
	}

	@Override
	public void fillParams(Hashtable<String, String> params) {
		params.put("cmd", "1");
		// Hashtable rejects null values, so a null fromGameId makes this put throw.
		params.put("fromgameid", fromGameId);
	}

}
