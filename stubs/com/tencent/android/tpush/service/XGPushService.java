// Stand-in for Tencent XG push's XGPushService: the push service the app starts after registering;
// with no push server it has nothing to do (the real library is not served by any registry).
package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds no push connection, unlike XG's service.
 */
public class XGPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
