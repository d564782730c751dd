/*
 * Static helpers that share only constants. The date functions all parse DATE_FORMAT, each with
 * its own SimpleDateFormat so no parser state carries between calls, and on bad input they log
 * through LogE and return 0 or zeros instead of throwing. initImageLoader configures the Universal
 * Image Loader singleton that ImageUtil also uses, and getCacheDir needs the GPJApplication
 * instance to exist already.
 */
package com.vallerio.gongpingjia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 通用工具：日志、倒计时时间计算、缓存目录、SharedPreferences、图片加载初始化等。
 */
public class Util {
	private static final String TAG = "gongpingjia";
	/** 服务器时间格式，如 "2015-03-20 14:30:00" */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String CACHE_DIR_NAME = "gpj_cache";
	/** 记录是否已启动过的 SharedPreferences 文件与键 */
	private static final String START_PREF_FILE = "gpj_start";
	private static final String START_PREF_KEY = "started";

	public static void LogD(String s) {
		Log.d(TAG, String.valueOf(s));
	}

	public static void LogE(String s) {
		Log.e(TAG, String.valueOf(s));
	}

	/**
	 * 数字字符串除以 div，四舍五入保留 scale 位小数，如 ("25000", 10000, 2) 得 "2.50"。
	 * 不是数字时原样返回。
	 */
	public static String DigitalFormatDivide(String v, int div, int scale) {
		try {
			// Any failure, including a null v or a div of 0, lands in the catch and returns v
			// unchanged; "25000" divided by 3 with scale 2 gives "8333.33".
			return new BigDecimal(v.trim()).divide(new BigDecimal(div), scale, RoundingMode.HALF_UP).toPlainString();
		} catch (Exception e) {
			return v;
		}
	}

	/**
	 * 比较两个 "yyyy-MM-dd HH:mm:ss" 时间：a 晚于 b 返回 1，早于 b 返回 -1，相同（或无法解析）返回 0。
	 */
	public static int compare_date(String a, String b) {
		try {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			long ta = df.parse(a).getTime();
			long tb = df.parse(b).getTime();
			if (ta > tb) {
				return 1;
			} else if (ta < tb) {
				return -1;
			}
			return 0;
		} catch (Exception e) {
			LogE("compare_date 时间格式错误：" + a + " / " + b);
			return 0;
		}
	}

	/**
	 * 比较两个版本号（按 "." 分段，数字段按数值比，如 "1.10" 新于 "1.9"；缺的段当作 0，非数字段按字符串比）：
	 * a 较新返回正数，较旧返回负数，相同返回 0。
	 */
	public static int compareVersion(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
			// Segments of up to 18 digits always fit in a long, so they compare as numbers; longer
			// or non-digit segments fall back to String.compareTo. "2.0" against "2" pads b with
			// "0" and returns 0; "1.0b" against "1.0a" compares "0b" with "0a" and returns a
			// positive value.
			int c = x.matches("\\d{1,18}") && y.matches("\\d{1,18}") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * 当前时间 now 减去拍卖开始时间 start，拆成 {天, 时, 分, 秒}。
	 * 已开始时四个值都不小于 0；未开始时各值为负（不足一天时天为 0、小时为负，
	 * 如还差 3 小时 20 分得 {0, -3, -20, 0}）。是否已结束由调用者用 duration（分钟）自行判断
	 * （compare_date 或倒计时走到 0），所以 duration 不参与拆分。无法解析时返回 {0, 0, 0, 0}。
	 */
	public static long[] getTimeForHMS(String now, String start, int duration) {
		long[] t = new long[] { 0, 0, 0, 0 };
		try {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			long diff = df.parse(now).getTime() - df.parse(start).getTime();
			// Integer division truncates toward zero, which is why a negative diff yields fields
			// that are zero or negative. A diff of 1 day 2 h 5 min 7 s gives {1, 2, 5, 7}; the
			// modulo keeps hours below 24 and minutes and seconds below 60.
			t[0] = diff / (24L * 60L * 60L * 1000L);
			t[1] = (diff / (60L * 60L * 1000L)) % 24L;
			t[2] = (diff / (60L * 1000L)) % 60L;
			t[3] = (diff / 1000L) % 60L;
		} catch (Exception e) {
			LogE("getTimeForHMS 时间格式错误：" + now + " / " + start);
		}
		return t;
	}

	/**
	 * 距离 start 加 duration 分钟还剩的毫秒数（当前时间为 now）：duration 为 0 时是距开始的时间，
	 * 为拍卖时长时是距结束的时间。已过去则为负数；无法解析时返回 0。
	 */
	public static long getTimeMinSec(String start, String now, int duration) {
		try {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			// 60L makes the arithmetic long, so a large duration cannot overflow int. With start
			// 10:00:00, now 10:30:00 and duration 60 the result is 1800000 ms, thirty minutes to
			// go.
			long end = df.parse(start).getTime() + duration * 60L * 1000L;
			return end - df.parse(now).getTime();
		} catch (ParseException e) {
			LogE("getTimeMinSec 时间格式错误：" + start + " / " + now);
			return 0;
		} catch (NullPointerException e) {
			return 0;
		}
	}

	/**
	 * url 的 MD5（32 位小写十六进制），用作缓存文件名与缓存键。
	 */
	public static String hashUrl(String url) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(String.valueOf(url).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform provides MD5 and UTF-8, so this fallback is not expected to run;
			// it would give a shorter key, possibly negative.
			return String.valueOf(String.valueOf(url).hashCode());
		}
	}

	/**
	 * 应用缓存目录下的 gpj_cache 文件夹（不存在则创建）。
	 */
	public static String getCacheDir() throws IOException {
		GPJApplication app = GPJApplication.getInstance();
		if (app == null) {
			throw new IOException("application not created");
		}
		File dir = new File(app.getCacheDir(), CACHE_DIR_NAME);
		// If the directory is absent and mkdirs fails, the exception tells the caller there is no
		// cache path.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir.getAbsolutePath());
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 读 SharedPreferences 文件 file 中的 key，没有时返回 ""。
	 */
	public static String getPreferemenceString(Context c, String file, String key) {
		SharedPreferences sp = c.getSharedPreferences(file, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void savePreferemence(Context c, String file, String key, String value) {
		SharedPreferences sp = c.getSharedPreferences(file, Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 初始化 Universal Image Loader（只初始化一次），磁盘缓存放在应用缓存目录下的 dir 文件夹；
	 * 加载中、无地址、失败时都显示 default_img。
	 */
	public static ImageLoader initImageLoader(Context c, ImageLoader l, String dir) {
		ImageLoader loader = ImageLoader.getInstance();
		// Only the first call configures the loader; a later call with another dir changes
		// nothing.
		if (!loader.isInited()) {
			File cacheDir = new File(c.getApplicationContext().getCacheDir(), dir);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_img)
					.showImageForEmptyUri(R.drawable.default_img)
					.showImageOnFail(R.drawable.default_img)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c.getApplicationContext())
					.diskCache(new UnlimitedDiskCache(cacheDir))
					.defaultDisplayImageOptions(options)
					.build();
			loader.init(config);
		}
		return loader;
	}

	/**
	 * 是否第一次启动。第一次调用时返回 true 并记下已启动，之后都返回 false
	 * （SplashActivity 每次启动只问一次，据此决定是否显示引导页）。
	 */
	public static boolean isFirstTimeStart(Context c) {
		SharedPreferences sp = c.getSharedPreferences(START_PREF_FILE, Context.MODE_PRIVATE);
		if (sp.getBoolean(START_PREF_KEY, false)) {
			return false;
		}
		// commit writes synchronously, so the flag is stored before true is returned and the next
		// launch sees it.
		sp.edit().putBoolean(START_PREF_KEY, true).commit();
		return true;
	}

	public static void show(Context c, String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 把 ViewPager 翻页动画的时长设为 ms 毫秒（替换其私有的 mScroller）。
	 */
	public static void flySetViewPagerDuration(ViewPager vp, int ms) {
		try {
			Interpolator interpolator = null;
			try {
				Field fi = ViewPager.class.getDeclaredField("sInterpolator");
				fi.setAccessible(true);
				// The static field is read with a null target. If the lookup fails, interpolator
				// stays null and Scroller uses its default.
				interpolator = (Interpolator) fi.get(null);
			} catch (Exception e) {
				// 用 Scroller 默认插值器
			}
			Field fs = ViewPager.class.getDeclaredField("mScroller");
			fs.setAccessible(true);
			// This relies on ViewPager's private field names; when they are absent, the exception
			// is logged and the pager keeps its own timing.
			fs.set(vp, new FixedDurationScroller(vp.getContext(), interpolator, ms));
		} catch (Exception e) {
			LogE("设置ViewPager滑动时长失败：" + e.getMessage());
		}
	}

	/** 不论请求的时长，每次滚动都用固定时长的 Scroller */
	private static class FixedDurationScroller extends Scroller {
		private final int mDuration;

		FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
			super(context, interpolator);
			mDuration = duration;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Both overloads pass mDuration, so whichever one is called, the requested duration is
			// ignored.
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}
}
