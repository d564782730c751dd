// Stand-in for Tencent XG push's XGPushManager: push registration and notification clicks (the real
// library is not served by any registry). There is no push server: registering keeps the account and
// a device token in SharedPreferences, and a notification click reaches an activity as extras of the
// intent that opened it.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {

	/** Intent extra with a clicked notification's custom content (String, JSON). */
	static final String EXTRA_CUSTOM_CONTENT = "xg_custom_content";
	/** Intent extra with a clicked notification's action type (long; 0 when absent). */
	static final String EXTRA_ACTION_TYPE = "xg_action_type";

	private static final String TAG = "XGPush";
	private static final String PREFS = "xg_push";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_TOKEN = "token";

	/**
	 * Returns the notification the activity was opened from, read from its intent, or null when the
	 * intent carries none.
	 */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null || !intent.hasExtra(EXTRA_CUSTOM_CONTENT)) {
			return null;
		}
		return new XGPushClickedResult(intent.getStringExtra(EXTRA_CUSTOM_CONTENT),
				intent.getLongExtra(EXTRA_ACTION_TYPE, 0L));
	}

	public static void onActivityStoped(Activity activity) {
		Log.d(TAG, "activity stopped: " + activity.getClass().getSimpleName());
	}

	/** Registers this device for the account ("" for none). */
	public static void registerPush(Context context, String account) {
		register(context, account);
	}

	/** As registerPush(Context, String); answers onSuccess with the device token. */
	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		// The answer comes at once, on the calling thread, with a token made here, and onFail is
		// never called. XG's manager answers later with a token from its server.
		callback.onSuccess(register(context, account), 0);
	}

	/** Forgets the account and the device token; answers onSuccess with the token that was dropped. */
	public static void unregisterPush(Context context, XGIOperateCallback callback) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		prefs.edit().remove(KEY_ACCOUNT).remove(KEY_TOKEN).commit();
		Log.d(TAG, "unregistered token " + token);
		// This is always onSuccess, even when no token was stored.
		callback.onSuccess(token, 0);
	}

	private static String register(Context context, String account) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
		}
		prefs.edit().putString(KEY_ACCOUNT, account).putString(KEY_TOKEN, token).commit();
		Log.d(TAG, "registered account \"" + account + "\" with token " + token);
		return token;
	}
}
