package com.vallerio.gongpingjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.vallerio.gongpingjia.activity.main.HelpActivity;
import com.vallerio.gongpingjia.activity.main.LoginActivity;
import com.vallerio.gongpingjia.activity.main.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and the account jobs, each run from the app's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Before
	public void startServer() {
		AppDriver.startServer();
	}

	@After
	public void stopServer() {
		AppDriver.stopServer();
	}

	private static Activity launchApp() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return AppDriver.launch(launcher.setClassName(RuntimeEnvironment.getApplication(),
				SplashActivity.class.getName()));
	}

	/** J2: a fresh install shows the splash, then the guide, then the login screen. */
	@Test
	public void firstStartShowsGuideThenLogin() {
		launchApp();
		Activity guide = AppDriver.follow(6000);
		assertTrue(guide instanceof HelpActivity);
		assertTrue(AppDriver.tap(guide, "跳过"));
		Activity login = AppDriver.follow(1000);
		assertEquals(LoginActivity.class, login.getClass());
	}
}
