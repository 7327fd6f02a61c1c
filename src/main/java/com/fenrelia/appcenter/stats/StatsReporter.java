/*
 * Runs statistics and integral requests off the calling thread. Each static method wraps one new
 * request object in a Runnable and hands it to a shared thread pool, then returns at once. Calls
 * run concurrently with no ordering between them, and results or errors stay inside the request
 * objects.
 */
package com.fenrelia.appcenter.stats;

import android.content.Context;

import com.fenrelia.appcenter.stats.request.IntegralQueryRequest;
import com.fenrelia.appcenter.stats.request.IntegralTransferRequest;
import com.fenrelia.appcenter.stats.request.StatsCmd4Request;
import com.fenrelia.appcenter.stats.request.StatsCmd7Request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatsReporter {
	/**
	 * A cached pool reuses idle threads and starts new ones as needed, so a burst of calls is not
	 * queued one behind another.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	public static void sendStatsCmd7(final Context context) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				new StatsCmd7Request(context).send();
			}
		});
	}
	public static void sendStatsCmd4(final Context context) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				new StatsCmd4Request(context).send();
			}
			
		});
	}
	public static void sendIntegralQuery(final Context context, final String gameId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				new IntegralQueryRequest(context, gameId).send();
			}
		});
	}
	public static void sendIntegralTransfer(final Context context, final String fromGameId, final String toGameId, final String type) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				new IntegralTransferRequest(context, fromGameId, toGameId, type).send();
			}
			
		});
	}
}
