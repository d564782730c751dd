package com.vallerio.gongpingjia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/**
 * Drives the app under Robolectric for the tests and the start: the stand-in API server, waiting
 * for AsyncTask replies and delayed posts, following the screens the app opens, reading what a
 * screen shows.
 */
public final class AppDriver {
	public static ApiServer server;

	private AppDriver() {
	}

	/** Starts a fresh stand-in API server and points the app's API domain setting at it. */
	public static ApiServer startServer() {
		try {
			server = ApiServer.start();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("gpj.api.domain", server.baseUrl());
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper (and background replies) until the condition holds; false after 10 s. */
	public static boolean waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			sleep(20);
		}
	}

	/** Runs the main looper for about the given real time, so replies in flight can land. */
	public static void settle(long realMillis) {
		long end = System.currentTimeMillis() + realMillis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper's clock, running what falls due. */
	public static void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next activity the app started, or null when it started none within maxMillis of app time. */
	public static Intent nextStarted(long maxMillis) {
		long deadline = System.currentTimeMillis() + 15000;
		for (long passed = 0; passed <= maxMillis && System.currentTimeMillis() < deadline; passed += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			sleep(20);
			runFor(100);
		}
		return null;
	}

	/** Creates, starts and resumes the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the next screen the app opens and launches it; null when none opened. */
	public static <T extends Activity> T follow(long maxMillis) {
		Intent next = nextStarted(maxMillis);
		return next == null ? null : AppDriver.<T>launch(next);
	}

	/** The texts a screen shows: its visible text views, then a showing dialog's. */
	public static String texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			collect(dialog.getWindow().getDecorView(), out);
		}
		return String.join(" | ", out);
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the visible view showing exactly this text; false when there is none. */
	public static boolean tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			return false;
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				out.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
