// Stand-in for Umeng social's UMWXHandler: adds WeChat (chat, or Moments with setToCircle) to the
// share SDK under a WeChat app id (the real library is not served by any registry). Android's share
// chooser offers WeChat when it is installed, so adding only records and logs the registration.
package com.umeng.socialize.weixin.controller;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UMWXHandler {

	// App id registered for each target: "chat" or "circle".
	private static final Map<String, String> sAdded = new HashMap<String, String>();

	private final String mAppId;
	private boolean mToCircle = false;

	public UMWXHandler(Context context, String appId) {
		mAppId = appId;
	}

	/** true: this handler shares to Moments rather than to a chat. */
	public void setToCircle(boolean toCircle) {
		mToCircle = toCircle;
	}

	public void addToSocialSDK() {
		String target = mToCircle ? "circle" : "chat";
		sAdded.put(target, mAppId);
		Log.d("UMWXHandler", "WeChat " + target + " added with app id " + mAppId);
	}
}
