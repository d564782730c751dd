// Stand-in for Umeng analytics' MobclickAgent: session tracking by page resume/pause (the real library
// is not served by any registry). With no analytics server, sessions are counted in memory and logged.
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	private static int sSessionCount = 0;
	private static String sCurrentPage = null;
	private static long sSessionStart = 0;

	/** Starts a session for the page (the context's class). */
	public static void onResume(Context context) {
		sSessionCount++;
		sCurrentPage = pageOf(context);
		sSessionStart = SystemClock.elapsedRealtime();
		Log.d(TAG, "session " + sSessionCount + " start: " + sCurrentPage);
	}

	/** Ends the page's session. */
	public static void onPause(Context context) {
		String page = pageOf(context);
		long duration = page.equals(sCurrentPage) ? SystemClock.elapsedRealtime() - sSessionStart : 0;
		Log.d(TAG, "session " + sSessionCount + " end: " + page + " after " + duration + " ms");
		sCurrentPage = null;
	}

	/** Screens that have not set their context yet pass null; their session is kept without a name. */
	private static String pageOf(Context context) {
		return context == null ? "(no context)" : context.getClass().getSimpleName();
	}

	/** There is no server to fetch online parameters from, so the defaults stay. */
	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "no online config server; " + context.getClass().getSimpleName() + " keeps the defaults");
	}
}
