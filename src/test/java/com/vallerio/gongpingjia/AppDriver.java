/*
 * Gives the Robolectric tests one set of helpers. startServer starts an ApiServer and points the
 * app's API domain at it. The waiting helpers run the paused main looper while real time passes,
 * so replies from background threads get delivered. waitFor and settle count real milliseconds,
 * runFor moves the looper's clock, and nextStarted mixes both to catch screens started after a
 * delay. Started screens are taken from the application's shadow queue and built with launch, the
 * view walkers gather visible text, and the list helpers skip header rows.
 */
package com.vallerio.gongpingjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.network.NetDataJson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/**
 * Drives the app under Robolectric for the tests and the start: the stand-in API server, waiting
 * for AsyncTask replies and delayed posts, following the screens the app opens, reading what a
 * screen, a list row or a tip shows, logging in.
 */
public final class AppDriver {
	/**
	 * Set by startServer and cleared by stopServer. serve and the tests register handlers on it,
	 * so it must be started first.
	 */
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
		// Each test starts a new server, so the property is overwritten with that server's base
		// URL every time.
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
			// Each round runs everything due on the main looper, checks the condition, then sleeps
			// 20 ms of real time so work on other threads can finish. The looper's clock itself
			// does not move.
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
		// Because this is a do-while, settle(0) still idles the looper twice: once in the loop and
		// once after it.
		long end = System.currentTimeMillis() + realMillis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper's clock, running what falls due. */
	public static void runFor(long millis) {
		// Delayed posts fall due here without real waiting. For example, a task posted every 1000
		// ms runs three times in runFor(3000).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next activity the app started, or null when it started none within maxMillis of app time. */
	public static Intent nextStarted(long maxMillis) {
		// Two limits apply, whichever ends first: maxMillis of app time, advanced 100 ms per
		// round, and 15 s of real time. nextStarted(3000) checks up to 31 times, at 0, 100, …
		// 3000.
		long deadline = System.currentTimeMillis() + 15000;
		for (long passed = 0; passed <= maxMillis && System.currentTimeMillis() < deadline; passed += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent from the queue, so the next call sees the
			// one started after it.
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
			// Only the component's class name is used to pick the class; the whole intent is
			// handed to the activity, so its extras reach onCreate.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start, post-create, resume and visible, in
			// that order.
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
		// The activity's texts come first and the dialog's after, each in depth-first order.
		collect(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is read, and only while it is showing.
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
		// The search is depth-first and stops at the first visible TextView whose whole text
		// equals text. A view inside a hidden parent is never found.
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			return false;
		}
		view.performClick();
		// Idling after the click runs whatever the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs in the seeded appraiser through the app's own account code, as the login screen does. */
	public static void login() {
		// A one-element array lets the anonymous listener write a result that the waiting lambda
		// reads; it stays null until a callback runs.
		final String[] result = {null};
		new UserManager(app()).login("13800000000", "123456", new UserManager.OnLoginResponse() {
			@Override
			public void onLoginSuccess(UserManager user) {
				result[0] = "ok";
			}

			@Override
			public void onLoginError(String msg) {
				result[0] = msg;
			}
		});
		// The first assert fails after 10 s without any callback; the second fails on a login
		// error and shows its message.
		assertTrue(waitFor(() -> result[0] != null));
		assertEquals("ok", result[0]);
	}

	/** Logs in, then opens Home as the login screen does. */
	public static HomeActivity home() {
		login();
		return launch(new Intent(app(), HomeActivity.class).putExtra("phone", "13800000000"));
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// settle(0) idles the looper twice without moving its clock.
		settle(0);
	}

	/** The text of the latest tip: the app's TipsToast (icon + text) or a plain toast. */
	public static String tip() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// A toast whose view holds tips_toast_text is read from that view; any other toast falls
		// back to ShadowToast's text.
		if (toast.getView() != null && toast.getView().findViewById(R.id.tips_toast_text) != null) {
			return ((TextView) toast.getView().findViewById(R.id.tips_toast_text)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the latest tip shows this text. */
	public static void waitTip(String text) {
		// Fails after 10 s and reports the tip that was showing at that moment.
		assertTrue("tip was " + tip() + ", expected " + text, waitFor(() -> text.equals(tip())));
	}

	/** Drops the screens started so far. */
	public static void drain() {
		// Each call removes one intent, and the loop ends at the first null.
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// drops what earlier screens started
		}
	}

	/** Waits for the app to start a screen and checks its class (any when null). */
	public static Intent started(Class<?> expected) {
		// peek leaves the intent queued, so the get on the next line returns it.
		assertTrue("nothing started", waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null));
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (expected != null) {
			assertEquals(expected.getName(), next.getComponent().getClassName());
		}
		return next;
	}

	/** Clicks the view and returns the intent of the screen it starts (any class when null). */
	public static Intent clickStarts(Activity from, int viewId, Class<?> expected) {
		// Draining first means only a screen started by this click can match.
		drain();
		from.findViewById(viewId).performClick();
		return started(expected);
	}

	/** Clicks the view and launches the screen it starts, which must be of the given class. */
	public static <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
		return launch(clickStarts(from, viewId, expected));
	}

	/** The list inside a pull-to-refresh list. */
	public static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The list's own adapter, without its header and footer views. */
	public static ListAdapter rowsAdapter(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A list with header or footer views wraps its adapter in HeaderViewListAdapter;
		// unwrapping makes position 0 the first real row.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The visible texts of a list row (headers not counted), joined by " | ". */
	public static String rowText(ListView list, int position) {
		// Builds a fresh row view from the adapter with no recycled view, so the text comes from
		// the adapter's data rather than from what is drawn.
		return rowText(rowsAdapter(list).getView(position, null, list));
	}

	/** The visible texts of a row's view, joined by " | ". */
	public static String rowText(View row) {
		List<String> out = new ArrayList<String>();
		collect(row, out);
		return String.join(" | ", out);
	}

	/** The first row (headers not counted) showing this text, alone or first; -1 when none. */
	public static int row(ListView list, String text) {
		for (int i = 0; i < rowsAdapter(list).getCount(); i++) {
			String shown = rowText(list, i);
			// Matching the whole text, or the first field up to " | ", keeps "朗逸" from matching a
			// row that starts "朗逸 2013款".
			if (shown.equals(text) || shown.startsWith(text + " | ")) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the first row showing this text (see row). */
	public static void clickRow(ListView list, String text) {
		int position = row(list, text);
		assertTrue(text + " not listed", position >= 0);
		// The list's click position counts header views and row numbers here do not, so the header
		// count is added.
		list.performItemClick(rowsAdapter(list).getView(position, null, list), position + list.getHeaderViewsCount(), 0);
		// settle(50) gives the click's started screen and any reply 50 ms of real time.
		settle(50);
	}

	/** Taps the item with this label in the latest alert dialog's list. */
	public static void clickItem(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			// Labels are compared whole; when none matches, the error lists every offered item.
			if (items[i].toString().equals(label)) {
				shadowOf(dialog).clickOnItem(i);
				settle(50);
				return;
			}
		}
		throw new AssertionError(label + " not offered in " + Arrays.toString(items));
	}

	private static View find(View view, String text) {
		// A view that is not VISIBLE is skipped together with all its children.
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
			// Texts are trimmed and empty ones dropped, so padding and blank labels never enter
			// the joined output.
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

	/** Pulls the list down from its top and lets go, as a finger does, so it refreshes. */
	public static void pull(Activity a, int id) {
		PullToRefreshListView refresh = (PullToRefreshListView) a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp. The DOWN at y 10 goes to onInterceptTouchEvent so the
		// view can decide to take over the drag.
		refresh.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The moves run from y 40 to 1000 in 30-px steps, 33 events, and each is offered to both
		// the intercept and the touch handler.
		for (int y = 40; y <= 1000; y += 30) {
			MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0);
			refresh.onInterceptTouchEvent(move);
			refresh.onTouchEvent(move);
		}
		// The UP at y 1000 is the release that lets the pulled list start its refresh.
		refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
		settle(0);
	}

	/**
	 * Answers the list at this path from the given pages by number (null: a failure); any other
	 * page is empty. Returns the page numbers asked, in order.
	 */
	public static List<String> serve(String path, String rows, Map<String, JSONObject> pages) {
		// Wrapped in a synchronized list so the handler's additions and the test's reads go
		// through one lock.
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		server.get(path, r -> {
			// page defaults to "1" when the request has none. Every request's page is recorded,
			// failed ones included.
			String page = r.param("page", "1");
			asked.add(page);
			if (!pages.containsKey(page)) {
				// Pages missing from the map get an empty rows array with page_num 3.
				return ApiServer.ok(new JSONObject().put(rows, new JSONArray()).put("page_num", 3));
			}
			if (pages.get(page) == null) {
				// A null entry makes the handler throw ApiServer.Failure with this message, which
				// the tests then expect to see as the tip.
				throw new ApiServer.Failure("服务器繁忙");
			}
			return pages.get(page);
		});
		return asked;
	}

	/** A page of 3 pages with the reply's first n rows, the last of them lacking the field (none: null). */
	public static JSONObject page(JSONObject reply, String rows, int n, String lacking) {
		try {
			// The reply is copied through its text first, so removing a field never changes the
			// caller's reply; page_num is then forced to 3.
			JSONObject page = new JSONObject(reply.toString()).put("page_num", 3);
			JSONArray all = reply.getJSONArray(rows);
			JSONArray some = new JSONArray();
			// For page(real, "car_list", 4, "condition"), rows 0 to 3 are copied and row 3 loses
			// condition. An n larger than the reply's row count throws, which surfaces as
			// IllegalStateException.
			for (int i = 0; i < n; i++) {
				some.put(new JSONObject(all.getJSONObject(i).toString()));
			}
			if (lacking != null) {
				// A non-null lacking needs n of at least 1.
				some.getJSONObject(n - 1).remove(lacking);
			}
			return page.put(rows, some);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stand-in's reply to a GET, read through the app's own network code. */
	public static JSONObject reply(String pathAndQuery) {
		final JSONObject[] result = {null};
		new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
			@Override
			public void onDataJsonUpdate(JSONObject json) {
				result[0] = json;
			}

			@Override
			public void onDataJsonError(String errorMessage) {
				// An error reply throws from the callback instead of leaving result null.
				throw new AssertionError(errorMessage);
			}
		}).requestData(pathAndQuery, "get");
		assertTrue(waitFor(() -> result[0] != null));
		return result[0];
	}
}
