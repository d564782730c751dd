package com.vallerio.gongpingjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.activity.main.RecmdCarActivity;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The dealer's auction jobs (J21-J26), run from Home against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuctionJobsTest {

	@Before
	public void startServer() {
		AppDriver.startServer();
	}

	@After
	public void stopServer() {
		AppDriver.stopServer();
	}

	@Test
	public void explore() {
		HomeActivity home = home();
		RecmdCarActivity list = open(home, R.id.recommend_layout, RecmdCarActivity.class);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
		assertTrue(until(() -> rows.getAdapter().getCount() > 1));
		System.out.println("LIST " + AppDriver.texts(list));
		AppDriver.runFor(3000);
		System.out.println("LIST " + AppDriver.texts(list));
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs in through the app's own account code and opens Home as the login screen does. */
	private static HomeActivity home() {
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
		assertTrue(AppDriver.waitFor(() -> result[0] != null));
		assertEquals("ok", result[0]);
		return AppDriver.launch(new Intent(app(), HomeActivity.class).putExtra("phone", "13800000000"));
	}

	/** Clicks the view and launches the screen it opens, which must be of the expected class. */
	private static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
		from.findViewById(id).performClick();
		Intent next = AppDriver.nextStarted(3000);
		assertNotNull("no screen opened, expected " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return AppDriver.launch(next);
	}

	/** Lets app time pass (animations, ticks) and replies land until the condition holds; false after 10 s. */
	private static boolean until(java.util.function.BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			AppDriver.runFor(50);
			AppDriver.settle(10);
		}
		return true;
	}

	/** The text of the latest tip: the app's TipsToast (icon + text) or a plain toast. */
	private static String tip() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		if (t.getView() != null) {
			return ((TextView) t.getView().findViewById(R.id.tips_toast_text)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
