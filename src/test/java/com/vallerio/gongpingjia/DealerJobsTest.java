package com.vallerio.gongpingjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.activity.main.MainActivity;
import com.vallerio.gongpingjia.activity.main.MyCarActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DealerJobsTest {

	@Before
	public void startServer() {
		AppDriver.startServer();
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	@After
	public void stopServer() {
		AppDriver.stopServer();
	}

	@Test
	public void probe() throws Exception {
		login();
		MainActivity main = main();
		System.out.println("CITY " + GPJApplication.getInstance().getCityData().mCurrentCity);
		main.findViewById(R.id.menu_buy).performClick();
		Intent next = AppDriver.nextStarted(1000);
		System.out.println("NEXT " + next);
		Activity buy = AppDriver.launch(next);
		AppDriver.settle(1500);
		System.out.println("BUY " + AppDriver.texts(buy));
		buy.findViewById(R.id.sort_price_layout).performClick();
		AppDriver.settle(1500);
		System.out.println("BUY " + AppDriver.texts(buy));
		buy.findViewById(R.id.buy_search_price).performClick();
		AppDriver.settle(100);
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("ITEMS " + java.util.Arrays.toString(shadowOf(d).getItems()));
		shadowOf(d).clickOnItem(3);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(1500);
		System.out.println("BUY " + AppDriver.texts(buy));
		main.findViewById(R.id.menu_person).performClick();
		AppDriver.settle(500);
		main.findViewById(R.id.rssImageView).performClick();
		Activity sub = AppDriver.launch(AppDriver.nextStarted(1000));
		AppDriver.settle(1500);
		System.out.println("SUB " + AppDriver.texts(sub));
		main.findViewById(R.id.favImageView).performClick();
		Activity fav = AppDriver.launch(AppDriver.nextStarted(1000));
		AppDriver.settle(1500);
		System.out.println("FAV " + AppDriver.texts(fav) + " / " + tip());
		Activity ap = AppDriver.launch(new Intent(app(), com.vallerio.gongpingjia.activity.main.AppraiseActivity.class));
		AppDriver.settle(1500);
		System.out.println("AP " + AppDriver.texts(ap) + " / " + tip());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void login() {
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
	}

	private static MainActivity main() {
		MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN)
				.setClassName(app(), MainActivity.class.getName()));
		assertTrue(AppDriver.waitFor(() -> GPJApplication.getInstance().getReady()));
		return main;
	}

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
