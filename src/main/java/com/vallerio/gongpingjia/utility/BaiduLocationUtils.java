/*
 * Runs one lookup per getLocationName call: it resets the flags, uses the freshest cached fix, or
 * else registers one listener on every enabled non-passive provider. Location callbacks and result
 * posts run on the main looper, while the blocking Geocoder query runs on a new thread. mLocated
 * lets only the first fix into decode, and mDestroyed, set by desClient, drops results still in
 * flight.
 */
package com.vallerio.gongpingjia.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vallerio.gongpingjia.util.Util;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位当前城市：用系统 LocationManager 取位置（先取各可用定位源最近一次的位置，没有则请求一次新位置），
 * 再用 Geocoder 查出城市与省份，在主线程回调 OnGetLocationJson.onGetJson，JSON 形如
 * {"city":"北京市","province":"北京市","latitude":39.9,"longitude":116.4}。
 * 没有定位源、没有权限或查不出城市时不回调。
 */
public class BaiduLocationUtils {
	static final String KEY_CITY = "city";
	static final String KEY_PROVINCE = "province";
	static final String KEY_LATITUDE = "latitude";
	static final String KEY_LONGITUDE = "longitude";

	public interface OnGetLocationJson {
		void onGetJson(JSONObject json);
	}

	private final Context mContext;
	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetLocationJson mListener;
	private boolean mDestroyed = false;
	/**
	 * Set by the first decode, so later fixes, from other providers or after the cached one, are
	 * ignored.
	 */
	private boolean mLocated = false;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// One listener serves every provider, so removing it at the first fix unregisters them
			// all.
			removeUpdates();
			decode(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public BaiduLocationUtils(Context c) {
		mContext = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		mLocationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 开始定位，结果交给 l。arg 未用（调用处都传 null）。
	 */
	public void getLocationName(Object arg, OnGetLocationJson l) {
		mListener = l;
		// Resetting both flags lets the same object run another lookup after desClient or an
		// earlier result.
		mDestroyed = false;
		mLocated = false;
		if (mLocationManager == null) {
			return;
		}
		try {
			List<String> providers = mLocationManager.getProviders(true);
			Location best = null;
			for (String provider : providers) {
				Location loc = mLocationManager.getLastKnownLocation(provider);
				// Picks the cached fix with the latest timestamp across the enabled providers.
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			}
			if (best != null) {
				decode(best);
				return;
			}
			for (String provider : providers) {
				// The passive provider only delivers fixes that other apps request, so it cannot
				// start a fix on its own.
				if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					continue;
				}
				mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Util.LogE("定位没有权限：" + e.getMessage());
		} catch (Exception e) {
			Util.LogE("定位失败：" + e.getMessage());
		}
	}

	/**
	 * 停止定位，之后不再回调。
	 */
	public void desClient() {
		mDestroyed = true;
		removeUpdates();
	}

	private void removeUpdates() {
		if (mLocationManager == null) {
			return;
		}
		try {
			mLocationManager.removeUpdates(mLocationListener);
		} catch (Exception e) {
			Util.LogE("停止定位失败：" + e.getMessage());
		}
	}

	/** 在后台线程里用 Geocoder 查城市，查到后回到主线程回调 */
	private void decode(final Location location) {
		if (mLocated || mDestroyed || location == null) {
			return;
		}
		// This is set before the Geocoder check, so on a device without Geocoder later fixes are
		// ignored as well and no callback comes.
		mLocated = true;
		if (!Geocoder.isPresent()) {
			return;
		}
		// getFromLocation blocks on a lookup, hence the thread; a null JSON ends the attempt
		// silently.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject json = toJson(location);
				if (json == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread at delivery, so a desClient call made while
						// the geocode ran still suppresses the callback.
						if (!mDestroyed && mListener != null) {
							mListener.onGetJson(json);
						}
					}
				});
			}
		}).start();
	}

	private JSONObject toJson(Location location) {
		try {
			Geocoder geocoder = new Geocoder(mContext, Locale.SIMPLIFIED_CHINESE);
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			// The city falls back from locality to sub-admin area, then to the admin area; if all
			// three are empty, nothing is returned.
			String city = address.getLocality();
			if (city == null || city.length() == 0) {
				city = address.getSubAdminArea();
			}
			String province = address.getAdminArea();
			if (city == null || city.length() == 0) {
				// 直辖市可能只有省级名称
				city = province;
			}
			if (city == null || city.length() == 0) {
				return null;
			}
			JSONObject json = new JSONObject();
			json.put(KEY_CITY, city);
			if (province != null && province.length() != 0) {
				json.put(KEY_PROVINCE, province);
			}
			json.put(KEY_LATITUDE, location.getLatitude());
			json.put(KEY_LONGITUDE, location.getLongitude());
			return json;
		} catch (JSONException e) {
			return null;
		} catch (Exception e) {
			Util.LogE("地址解析失败：" + e.getMessage());
			return null;
		}
	}
}
