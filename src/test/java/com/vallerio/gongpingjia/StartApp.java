/*
 * Launches the app under Robolectric against the API server that AppDriver runs, then walks from
 * screen to screen and prints each one's class name, its texts and any toast. It picks the launch
 * entry from the manifest's launcher activities. On each screen it first waits for the app to open
 * the next screen by itself, and only then taps the configured button labels. The server is
 * stopped in a finally block, so a failed launch still shuts it down.
 */
package com.vallerio.gongpingjia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): launches the app from its manifest's launcher entry under Robolectric against
 * the stand-in API server and prints each screen it reaches with the texts it shows. Where a screen
 * waits for the user, it taps the first button named in -Dtap (comma-separated) that the screen shows.
 * -Dlauncher=MainActivity picks the second launcher entry. Not a test: surefire runs it only when
 * named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws PackageManager.NameNotFoundException {
		AppDriver.startServer();
		System.out.println("stand-in API server at " + AppDriver.server.baseUrl());
		try {
			// Restricting the query to this package means only the app's own launcher activities
			// come back.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launcher, 0);
			// The first launcher entry in the manifest's order, or the one -Dlauncher names.
			String wanted = System.getProperty("launcher", "");
			String entry = null;
			// Walks the activities in manifest order. With no -Dlauncher, the entry == null check
			// keeps the first declared launcher activity. With a name, any launcher activity whose
			// name ends in "." plus that name matches, and a later match overwrites an earlier
			// one; for example, MainActivity matches "…MainActivity".
			for (ActivityInfo declared : RuntimeEnvironment.getApplication().getPackageManager()
					.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
							PackageManager.GET_ACTIVITIES).activities) {
				for (ResolveInfo each : entries) {
					if (each.activityInfo.name.equals(declared.name) && (entry == null && wanted.isEmpty()
							|| !wanted.isEmpty() && declared.name.endsWith("." + wanted))) {
						entry = declared.name;
					}
				}
			}
			Activity screen = AppDriver.launch(new Intent(launcher).setClassName(
					RuntimeEnvironment.getApplication(), entry));
			// The default is the two labels of the app's start screens; each label is trimmed
			// before use, so "a, b" also works.
			String[] taps = System.getProperty("tap", "跳过,开始使用").split(",");
			// Stops after ten screens, or as soon as no next screen opened, so a loop between
			// screens cannot run forever.
			for (int shown = 0; screen != null && shown < 10; shown++) {
				AppDriver.settle(1000);
				print(screen);
				// Taps are tried only if the screen opened nothing within 6 s, in the given order,
				// and stop at the first tap that leads to a new screen.
				Intent next = AppDriver.nextStarted(6000);
				for (int i = 0; next == null && i < taps.length; i++) {
					if (AppDriver.tap(screen, taps[i].trim())) {
						System.out.println("   (tapped " + taps[i].trim() + ")");
						next = AppDriver.nextStarted(6000);
					}
				}
				// A null next screen ends the loop.
				screen = next == null ? null : AppDriver.launch(next);
			}
		} finally {
			AppDriver.stopServer();
		}
	}

	private static void print(Activity screen) {
		// The screen's class name heads each block of the printout.
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.println("   " + AppDriver.texts(screen));
		// lastToast keeps the latest toast, so a toast shown on an earlier screen can be printed
		// again here.
		if (AppDriver.lastToast() != null) {
			System.out.println("   toast: " + AppDriver.lastToast());
		}
	}
}
