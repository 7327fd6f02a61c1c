/*
 * Builds the integral-wall transfer request (cmd 2) with source and target game ids and a type. It
 * goes to the same endpoint as the query, through StatsRequest.send.
 */
package com.fenrelia.appcenter.stats.request;

import android.content.Context;

import java.util.Hashtable;

public class IntegralTransferRequest extends StatsRequest {
	 
	private String fromGameId;
	private String toGameId;
	private String type;

	public IntegralTransferRequest(Context context, String fromGameId,String toGameId,String type) {
		super(context);
		this.fromGameId = fromGameId;
		this.toGameId = toGameId;
		this.type = type;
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
		params.put("cmd", "2");
		// Appending to a StringBuilder turns a null id into the text "null" instead of letting
		// Hashtable.put throw; type two lines down has no such guard.
		params.put("fromgameid", new StringBuilder().append(fromGameId).toString());
		params.put("togameid", new StringBuilder().append(toGameId).toString());
		params.put("type", type);
	}
}
