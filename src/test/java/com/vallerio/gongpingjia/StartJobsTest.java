/*
 * Drives the app's own screens through AppDriver against a local API server, which is started
 * before each test and stopped after it. The tests check what the screens show, the tips, the user
 * saved on the device and the server's state. launchApp always starts SplashActivity. started
 * polls for the next activity the app launches, and open asserts its class and launches it, so
 * each job reads as a chain of typing, clicking and open. The tests read and change the server's
 * users, sessions, feedback, avatars and counters directly, and read the saved user back through
 * PreferenceUtils. Shadowed system services (Geocoder, ActivityManager, LocationManager) are set
 * up before the screen that reads them opens.
 */
package com.vallerio.gongpingjia;

import static com.vallerio.gongpingjia.AppDriver.app;
import static com.vallerio.gongpingjia.AppDriver.click;
import static com.vallerio.gongpingjia.AppDriver.text;
import static com.vallerio.gongpingjia.AppDriver.tip;
import static com.vallerio.gongpingjia.AppDriver.waitTip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.gongpingjia.activity.detail.RecmdCarDetailActivity;
import com.vallerio.gongpingjia.activity.main.AboutActivity;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.main.BasicActivity;
import com.vallerio.gongpingjia.activity.main.ForgetPwdActivity;
import com.vallerio.gongpingjia.activity.main.HelpActivity;
import com.vallerio.gongpingjia.activity.main.LoadingActivity;
import com.vallerio.gongpingjia.activity.main.LoginActivity;
import com.vallerio.gongpingjia.activity.main.PwdNextActivity;
import com.vallerio.gongpingjia.activity.main.RecmdCarActivity;
import com.vallerio.gongpingjia.activity.main.RegisterActivity;
import com.vallerio.gongpingjia.activity.main.SplashActivity;
import com.vallerio.gongpingjia.activity.newmain.ConfirmActivity;
import com.vallerio.gongpingjia.activity.newmain.FeedBackActivity;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.activity.newmain.ModifyPasswdActivity;
import com.vallerio.gongpingjia.activity.newmain.SettingActivity;
import com.vallerio.gongpingjia.data.CityInfo;
import com.vallerio.gongpingjia.data.ProfileData;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.service.UpdateService;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.PreferenceUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.User;

/** The start and the account jobs, each run from the app's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * The account the server already knows; the password-change and reset tests assert that the
	 * server's copy moves away from PASSWORD.
	 */
	private static final String PHONE = "13800000000";
	private static final String PASSWORD = "123456";

	@Before
	public void startServer() {
		AppDriver.startServer();
	}

	@After
	public void stopServer() {
		AppDriver.stopServer();
	}

	private static Activity launchApp() {
		// Keeps the launch intent's action and category but forces SplashActivity as the target,
		// whatever the manifest lists first.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return AppDriver.launch(launcher.setClassName(app(), SplashActivity.class.getName()));
	}

	/** The next screen the app starts, letting replies land and app time pass; null after 10 s. */
	private static Intent started() {
		// A wall-clock limit. Each pass runs pending main-looper work, then moves app time 100 ms
		// forward so that posted delays, such as the splash's wait, run out.
		long deadline = System.currentTimeMillis() + 10000;
		// peek leaves the intent queued, and the get below takes it off, so the next call sees the
		// screen after this one; get returns null if nothing came within 10 s.
		while (shadowOf(app()).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
			AppDriver.settle(20);
			AppDriver.runFor(100);
		}
		return shadowOf(app()).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> expected) {
		Intent next = started();
		assertNotNull("no screen opened, expected " + expected.getSimpleName(), next);
		// Compares class names, so the wrong screen fails here with both names in the message.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return AppDriver.launch(next);
	}

	private static UserManager storedUser() {
		// Null when no user is saved, which the failure, logout and password-change tests assert.
		return new PreferenceUtils(app()).loadObject(UserManager.class);
	}

	private static User serverUser(String phone) {
		// Users are keyed by phone; null means that phone never registered.
		return AppDriver.server.state().users.get(phone);
	}

	/** Fresh install: splash, guide (skipped), then the login screen. */
	private static LoginActivity startToLogin() {
		launchApp();
		Activity guide = AppDriver.follow(6000);
		assertTrue(guide instanceof HelpActivity);
		// The tap fails the test if the guide shows no such button.
		assertTrue(AppDriver.tap(guide, "跳过"));
		return open(LoginActivity.class);
	}

	/**
	 * An empty phone or password is typed as is, to trigger the screen's own tips.
	 */
	private static void typeLogin(LoginActivity login, String phone, String password) {
		AppDriver.type(login, R.id.phone_txt, phone);
		AppDriver.type(login, R.id.pwd_txt, password);
		click(login, R.id.submitButton);
	}

	/** Starts the app and logs in on its login screen; returns the Home screen reached. */
	private static HomeActivity loginToHome() {
		typeLogin(startToLogin(), PHONE, PASSWORD);
		return open(HomeActivity.class);
	}

	private static SettingActivity settings(HomeActivity home) {
		click(home, R.id.setting_layout);
		return open(SettingActivity.class);
	}

	/** J2: a fresh install shows the splash, then the guide, then the login screen. */
	@Test
	public void firstStartShowsGuideThenLogin() {
		launchApp();
		Activity guide = AppDriver.follow(6000);
		assertTrue(guide instanceof HelpActivity);
		assertTrue(AppDriver.tap(guide, "跳过"));
		// The guide's next screen is expected within 1 s of the tap.
		Activity login = AppDriver.follow(1000);
		assertEquals(LoginActivity.class, login.getClass());
	}

	/** J1: the start-up data is fetched and saved, and the next start reads it back from the files. */
	@Test
	public void startupDataIsSavedAndReadBackAtNextStart() throws Exception {
		launchApp();
		// getReady turns true once all start-up data is in. Only then are the five files checked
		// to be written and non-empty.
		assertTrue(AppDriver.waitFor(() -> GPJApplication.getInstance().getReady()));
		File files = app().getFilesDir();
		for (String name : new String[] { "meta_data", "mobile_brands", "mobile_hot_brands", "mobile_models", "city" }) {
			assertTrue(name, new File(files, name).length() > 0);
		}

		// The next start, offline: a new Application over the same files reads all five back.
		AppDriver.settle(0);
		AppDriver.stopServer();
		// Calling Application.attach through reflection gives the new instance the same base
		// context, and so the same files directory, as the running app.
		GPJApplication next = new GPJApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, app().getBaseContext()));
		next.onCreate();
		// onCreate posts one task to the main looper, and getReady below is only true after it
		// runs.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(next.getReady());
		// Each of these values can only have come from the saved files, since the server is
		// stopped.
		assertTrue(next.getUpdateVersion().startsWith("2.0|"));
		assertEquals("/download/app.apk", next.getApiUrlFromMeta("android"));
		assertTrue(next.getCityData().mCityList.get(next.getCityData().mProvList.indexOf("江苏")).contains("苏州"));

		// The failed meta fetch shows its tip and holds up no later request.
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast("网络连接超时，请检查您的网络连接。")));
		AppDriver.startServer();
		// A one-element array, because the anonymous callback can only change an element of an
		// effectively final local.
		boolean[] answered = { false };
		new UserManager(app()).GetDealerData(new UserManager.OnGetDealerDataResponse() {
			@Override
			public void onGetDealerSuccess() {
				answered[0] = true;
			}

			@Override
			public void onGetDealerError(String errorMessage) {
			}
		});
		// The dealer request must still get its answer after the failed meta fetch.
		assertTrue(AppDriver.waitFor(() -> answered[0]));
	}

	/** J3 (and J2's later starts): with a stored user the start logs in by itself and opens Home. */
	@Test
	public void laterStartLogsInAutomaticallyAndSkipsGuide() {
		loginToHome();
		// Clearing every session means the next start must log in again, not reuse the old
		// session.
		String firstSession = AppDriver.server.state().sessions.keySet().iterator().next();
		AppDriver.server.state().sessions.clear();

		launchApp();
		HomeActivity home = open(HomeActivity.class);
		// Exactly one new session with a different key shows that the start made one fresh login.
		assertEquals(1, AppDriver.server.state().sessions.size());
		assertFalse(AppDriver.server.state().sessions.containsKey(firstSession));
		assertTrue(AppDriver.waitFor(() -> "王建国".equals(text(home, R.id.user_name_txt))));
	}

	/** J4: logging in opens Home with the user's name, dealer and counts. */
	@Test
	public void loginOpensHomeWithUserData() {
		HomeActivity home = loginToHome();
		assertEquals("王建国", text(home, R.id.user_name_txt));
		assertEquals("南京宁远汽车贸易有限公司", text(home, R.id.phoneTextView));
		assertEquals(PHONE, storedUser().getPhone());
		// The evaluation count arrives in a later reply, so it is waited for.
		assertTrue(AppDriver.waitFor(() -> "0".equals(text(home, R.id.eval_amount_txt))));
	}

	/**
	 * J4 rules: empty fields get the app's own tips, a wrong password the server's message, an
	 * unreachable server one network tip.
	 */
	@Test
	public void loginTipsForEmptyFieldsAndWrongPassword() {
		LoginActivity login = startToLogin();
		typeLogin(login, "", PASSWORD);
		assertEquals("请输入手机号码", tip());
		typeLogin(login, PHONE, "");
		assertEquals("请输入密码", tip());
		typeLogin(login, PHONE, "654321");
		waitTip("用户名或密码错误");
		// A refused login starts no screen and saves no user.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNull(storedUser());

		// Counts the toasts first, so the offline login can be shown to add exactly one tip.
		int shown = ShadowToast.shownToastCount();
		AppDriver.stopServer();
		typeLogin(login, PHONE, PASSWORD);
		waitTip("网络连接超时，请检查您的网络连接。");
		// Letting 300 ms more pass shows that no second tip follows the first one.
		AppDriver.settle(300);
		assertEquals("网络连接超时，请检查您的网络连接。", tip());
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	/** J5: find the dealer, get the SMS captcha, register, and be logged in on Home. */
	@Test
	public void registerFindsDealerThenLogsIn() {
		LoginActivity login = startToLogin();
		click(login, R.id.register_layout);
		ConfirmActivity confirm = open(ConfirmActivity.class);
		// Searching by city gives one dealer, and clicking that row opens Register with the phone
		// the server holds for that dealer.
		search(confirm, "苏州");
		ListView list = (ListView) confirm.findViewById(R.id.list_view);
		assertTrue(AppDriver.waitFor(() -> list.getVisibility() == View.VISIBLE));
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);

		RegisterActivity register = open(RegisterActivity.class);
		String phone = "13900000002";
		assertEquals(phone, text(register, R.id.phone_txt));
		// Register asks for the SMS captcha by itself when it opens; lastCaptcha reads back what
		// the server sent.
		assertTrue(AppDriver.waitFor(() -> AppDriver.server.lastCaptcha(phone) != null));
		AppDriver.type(register, R.id.pwd_txt, "abc123");
		AppDriver.type(register, R.id.captcha_txt, AppDriver.server.lastCaptcha(phone));
		click(register, R.id.submitButton);

		HomeActivity home = open(HomeActivity.class);
		assertEquals("刘洋", text(home, R.id.user_name_txt));
		// The server stores the password exactly as it was typed.
		assertEquals("abc123", serverUser(phone).password);
		assertEquals(phone, storedUser().getPhone());
	}

	/** Searches the dealers once their list, fetched as the screen opens, has arrived. */
	private static void search(ConfirmActivity confirm, String query) {
		// The dealer list is stored under DEALER_DATA once fetched, and searching before that
		// would search an empty list.
		assertTrue(AppDriver.waitFor(() -> Util.getPreferemenceString(app(), "DEALER_DATA", "DEALER_DATA").length() > 0));
		AppDriver.type(confirm, R.id.search_edit, query);
		// The search runs on the Enter key, not on each typed character.
		confirm.findViewById(R.id.search_edit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** J5 rules: an unknown dealer shows "not found"; a wrong captcha is refused by the server. */
	@Test
	public void registerRules() {
		LoginActivity login = startToLogin();
		click(login, R.id.register_layout);
		ConfirmActivity confirm = open(ConfirmActivity.class);
		search(confirm, "杭州");
		// An unknown city shows the not-found row and hides the list.
		assertTrue(AppDriver.waitFor(() -> confirm.findViewById(R.id.none_layout).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, confirm.findViewById(R.id.list_view).getVisibility());

		// The not-found row opens Register with no phone filled in, so one is typed and a captcha
		// is asked for by hand.
		click(confirm, R.id.none_layout);
		RegisterActivity register = open(RegisterActivity.class);
		String phone = "13700000007";
		AppDriver.type(register, R.id.phone_txt, phone);
		click(register, R.id.getcaptchaButton);
		waitTip("验证码已发送到您的手机中，请注意查收");
		AppDriver.type(register, R.id.pwd_txt, "abc123");
		// A captcha the server never sent, so the server refuses it.
		AppDriver.type(register, R.id.captcha_txt, "000000");
		click(register, R.id.submitButton);
		waitTip("验证码错误");
		assertNull(serverUser(phone));
		// After the refusal no user is created and the password field is cleared.
		assertEquals("", text(register, R.id.pwd_txt));
	}

	/** J6: a forgotten password is reset with an SMS captcha; the new one logs in. */
	@Test
	public void resetForgottenPasswordWithCaptcha() {
		LoginActivity login = startToLogin();
		click(login, R.id.forget_pwd_txt);
		ForgetPwdActivity forget = open(ForgetPwdActivity.class);
		AppDriver.type(forget, R.id.accountEditText, PHONE);
		click(forget, R.id.getcaptchaButton);
		assertTrue(AppDriver.waitFor(() -> AppDriver.server.lastCaptcha(PHONE) != null));
		AppDriver.type(forget, R.id.captchaEditText, AppDriver.server.lastCaptcha(PHONE));
		// The server checks the captcha before the next screen opens.
		click(forget, R.id.nextButton);

		PwdNextActivity next = open(PwdNextActivity.class);
		AppDriver.type(next, R.id.password1EditText, "abcdef");
		AppDriver.type(next, R.id.password2EditText, "abcdeg");
		click(next, R.id.okButton);
		// The two passwords differ only in the last character, and the screen refuses them before
		// sending anything.
		assertEquals("两次输入的密码不一致，请重新输入", tip());
		AppDriver.type(next, R.id.password1EditText, "abcdef");
		AppDriver.type(next, R.id.password2EditText, "abcdef");
		click(next, R.id.okButton);
		waitTip("密码修改成功");
		// A successful reset closes the screen, and the login screen opened earlier is used again
		// below.
		assertTrue(next.isFinishing());
		assertEquals("abcdef", serverUser(PHONE).password);

		typeLogin(login, PHONE, "abcdef");
		open(HomeActivity.class);
	}

	/**
	 * J7: change the password in the settings (one with symbols, a space and Chinese), then log in
	 * again with the new one; no password is logged.
	 */
	@Test
	public void changePasswordThenLogInAgain() {
		// Contains &, +, %, a space and non-ASCII characters, all of which must reach the server
		// unchanged, as checked below.
		String changed = "65&4+3%2 公平";
		HomeActivity home = loginToHome();
		SettingActivity settings = settings(home);
		click(settings, R.id.update_pwd_rlayout);
		ModifyPasswdActivity modify = open(ModifyPasswdActivity.class);
		AppDriver.type(modify, R.id.old_txt, "000000");
		AppDriver.type(modify, R.id.new_pwd_txt, changed);
		AppDriver.type(modify, R.id.confirm_new_pwd_txt, changed);
		click(modify, R.id.okButton);
		// A wrong old password is refused by the server, so its tip is waited for.
		waitTip("原密码错误");
		AppDriver.type(modify, R.id.old_txt, PASSWORD);
		AppDriver.type(modify, R.id.confirm_new_pwd_txt, "654320");
		click(modify, R.id.okButton);
		// A confirmation that does not match is refused on the screen, so the tip is shown at
		// once.
		assertEquals("新密码和确认密码不一致", tip());
		AppDriver.type(modify, R.id.confirm_new_pwd_txt, changed);
		click(modify, R.id.okButton);

		LoginActivity login = open(LoginActivity.class);
		assertEquals("密码修改成功，请重新登录", tip());
		assertEquals(changed, serverUser(PHONE).password);
		assertNull(storedUser());
		// Success finishes Home, Settings and the change screen, and drops the saved user, so only
		// the new login screen is left.
		assertTrue(home.isFinishing() && settings.isFinishing() && modify.isFinishing());
		typeLogin(login, PHONE, changed);
		open(HomeActivity.class);
		// Scans every log line, so a request that logs its body containing "password=" fails the
		// test.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, String.valueOf(item.msg).contains("password="));
		}
	}

	/** J8: logging out ends the session and forgets the user; the next start shows the login screen. */
	@Test
	public void logoutThenNextStartShowsLogin() {
		HomeActivity home = loginToHome();
		SettingActivity settings = settings(home);
		click(settings, R.id.loginOutButton);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// Logging out waits for a yes in the confirm dialog.
		confirm.findViewById(R.id.yes_btn).performClick();
		open(LoginActivity.class);
		// The server's session list is empty afterwards, so logging out also ends the session
		// there.
		assertTrue(AppDriver.server.state().sessions.isEmpty());
		assertNull(storedUser());
		assertTrue(home.isFinishing() && settings.isFinishing());

		launchApp();
		open(LoginActivity.class);
	}

	/** J8: a "not logged in" reply (the session ended on the server) sends the user to log in. */
	@Test
	public void notLoggedInReplySendsToLogin() {
		HomeActivity home = loginToHome();
		// Ending the session on the server only: the app still holds the user, so the next request
		// gets the not-logged-in reply.
		AppDriver.server.state().sessions.clear();
		click(home, R.id.avatar);
		open(BasicActivity.class);
		open(LoginActivity.class);
	}

	/** J9: feedback needs six characters, then reaches the server whole with the user's phone. */
	@Test
	public void feedbackIsSent() throws Exception {
		SettingActivity settings = settings(loginToHome());
		click(settings, R.id.feed_back_rlayout);
		FeedBackActivity feedback = open(FeedBackActivity.class);
		// Three characters, under the six-character minimum, so nothing is sent.
		AppDriver.type(feedback, R.id.feedbackEditText, "太慢了");
		click(feedback, R.id.submitButton);
		assertEquals("请输入至少6个字", tip());
		assertTrue(AppDriver.server.state().feedback.isEmpty());

		// The & and % in the text check that the content arrives whole and not split or changed by
		// encoding.
		AppDriver.type(feedback, R.id.feedbackEditText, "估值结果很准确&及时，100%满意");
		click(feedback, R.id.submitButton);
		waitTip("反馈成功，感谢您的支持");
		assertTrue(feedback.isFinishing());
		// The first feedback entry saved by the server; the source field marks it as sent from the
		// Android app.
		JSONObject sent = AppDriver.server.state().feedback.get(0);
		assertEquals("估值结果很准确&及时，100%满意", sent.getString("content"));
		assertEquals(PHONE, sent.getString("phone"));
		assertEquals("android", sent.getString("source"));
	}

	/** J10: pictures on/off, clear cache, refresh car data, about, and the update check. */
	@Test
	public void settingsWork() throws Exception {
		HomeActivity home = loginToHome();
		SettingActivity settings = settings(home);

		CheckBox noPic = (CheckBox) settings.findViewById(R.id.nopicCheckBox);
		assertFalse(noPic.isChecked());
		// Each click flips the flag at once, with no save step in between.
		noPic.performClick();
		assertFalse(GPJApplication.getInstance().isloadPic());
		noPic.performClick();
		assertTrue(GPJApplication.getInstance().isloadPic());

		// Creates a file in the volley folder under the cache directory, for the clean-cache item
		// to remove.
		File volley = new File(settings.getCacheDir(), "volley");
		volley.mkdirs();
		File cached = new File(volley, "cached-image");
		assertTrue(cached.createNewFile());
		click(settings, R.id.clean_cache_rlayout);
		assertFalse(cached.exists());
		assertEquals("缓存已清理", tip());

		File brands = new File(app().getFilesDir(), "mobile_brands");
		// Deleting the brands file means the refresh must write it again, as checked below.
		assertTrue(brands.delete());
		// As in a fresh process, where no tip has been shown yet.
		ReflectionHelpers.setStaticField(BaseActivity.class, "tipsToast", null);
		click(settings, R.id.update_car_info_rlayout);
		// Each poll also moves app time 500 ms forward, so delayed steps of the refresh can run.
		assertTrue(AppDriver.waitFor(() -> {
			AppDriver.runFor(500);
			return "更新成功".equals(tip());
		}));
		assertTrue(AppDriver.waitFor(() -> brands.length() > 0));
		// the refresh replaces the A-Z city lists loaded at the start
		assertEquals(1, Collections.frequency(CityInfo.getCityHashMap().get("S"), "苏州"));

		click(settings, R.id.about_rlayout);
		AboutActivity about = open(AboutActivity.class);
		// The version shown here comes from the installed package info.
		assertEquals("版本 1.0", text(about, R.id.about_version));

		// Clears the queue of started services, so the next one read is the one the update dialog
		// starts.
		while (shadowOf(app()).getNextStartedService() != null) {
			// the push service started at login
		}
		click(settings, R.id.check_update_rlayout);
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		// The version and the release notes come from the server's meta data, split at the |.
		assertEquals("发现新版本 2.0,请更新！", ((TextView) update.findViewById(R.id.title_txt)).getText().toString());
		assertTrue(((TextView) update.findViewById(R.id.message_txt)).getText().toString().startsWith("新版本说明\n估值结果更准确\n"));
		update.findViewById(R.id.yes_btn).performClick();
		AppDriver.settle(0);
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// The download path comes from the meta data, as in the start-up test.
		assertTrue(service.getStringExtra("url").endsWith("/download/app.apk"));
	}

	/** The title of the update dialog on show, or null. */
	private static String updateTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when there is no dialog or the latest one has been dismissed.
		TextView title = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.title_txt);
		return title == null ? null : title.getText().toString();
	}

	/** J10, J12: an offered 1.10 is newer than an installed 1.9, at Home's start and in the settings' check. */
	@Test
	public void updateOfferedForATwoDigitVersionPart() throws Exception {
		// The server offers 1.10 while the installed version is 1.9. Compared part by part as
		// numbers, 10 is greater than 9, so an update is offered; compared as whole strings,
		// "1.10" would sort before "1.9".
		AppDriver.server.state().array("meta").getJSONObject(0).put("extra_data", "1.10|新版本说明");
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9";
		HomeActivity home = loginToHome();
		assertEquals("发现新版本 1.10,请更新！", updateTitle());
		// Dismissed, so updateTitle can only see the dialog the settings check opens.
		ShadowDialog.getLatestDialog().dismiss();

		click(settings(home), R.id.check_update_rlayout);
		assertEquals("发现新版本 1.10,请更新！", updateTitle());
	}

	/** A picture provider whose rows have no file path column, as some gallery apps give. */
	public static class NoPathProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "car.jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** J11: the profile shows the server's data, saves an edit and uploads a new avatar. */
	@Test
	public void profileShowsUpdatesAndUploadsAvatar() throws Exception {
		HomeActivity home = loginToHome();
		click(home, R.id.avatar);
		BasicActivity basic = open(BasicActivity.class);
		// The profile loads after the screen opens, so the first field is waited for.
		assertTrue(AppDriver.waitFor(() -> "5000元".equals(text(basic, R.id.money_txt))));
		assertEquals("王建国", text(basic, R.id.name_txt));
		assertEquals("从事二手车评估8年，熟悉德系和日系车型。", text(basic, R.id.note_txt));
		assertEquals("出价、成交", text(basic, R.id.permissions_txt));

		// Clicked once before any edits, and its tip is not checked.
		click(basic, R.id.submit_btn);
		AppDriver.type(basic, R.id.name_txt, "王建");
		AppDriver.type(basic, R.id.note_txt, "");
		click(basic, R.id.submit_btn);
		// An empty experience field is refused on the screen before any request is sent.
		assertEquals("请输入从业经验", tip());
		AppDriver.type(basic, R.id.note_txt, "评估10年");
		click(basic, R.id.submit_btn);
		waitTip("更新个人资料成功");
		assertEquals("王建", serverUser(PHONE).name);
		assertEquals("评估10年", serverUser(PHONE).resume);
		assertEquals("王建", storedUser().getName());

		click(basic, R.id.avatar);
		ShadowDialog.getLatestDialog().findViewById(R.id.camera_layout).performClick();
		AppDriver.settle(0);
		Intent camera = shadowOf(app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app reads the photo from this file on external storage, so the test writes a 40×30
		// JPEG there before returning the camera result.
		File photo = new File(Environment.getExternalStorageDirectory(), "gpjloginimage.jpg");
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(basic).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The upload is done once the saved avatar key starts with avatar/, the phone and /. The
		// server stores the bytes under that same key.
		assertTrue(AppDriver.waitFor(() -> storedUser().getAvatar().startsWith("avatar/" + PHONE + "/")));
		byte[] uploaded = AppDriver.server.state().avatars.get(storedUser().getAvatar());
		assertTrue(uploaded.length > 0);
		assertEquals(storedUser().getAvatar(), serverUser(PHONE).avatar);

		// an album pick from a provider that gives no file path is refused with a tip
		click(basic, R.id.avatar);
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_layout).performClick();
		AppDriver.settle(0);
		Intent album = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// The content URI below resolves to NoPathProvider through this authority.
		Robolectric.setupContentProvider(NoPathProvider.class, "com.example.pictures");
		shadowOf(basic).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.pictures/1")));
		assertEquals("选择图片文件不正确", tip());
	}

	/** Answers the app's Geocoder with the address a test gives. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	/** J12: Home shows the counts and the new-cars badge, and saves the city found by location. */
	@Test
	@Config(shadows = CityGeocoder.class)
	public void homeDashboardShowsCountsBadgeAndLocatedCity() {
		// Each counter is worked out per user by the lambda the test gives.
		AppDriver.server.state().counter("bid_amount", u -> 7);
		AppDriver.server.state().counter("positive_amount", u -> 3);
		AppDriver.server.state().counter("new_re_cars_amount", u -> 5);
		// Permissions, an enabled GPS provider with a last known fix, and the geocoder's answer
		// are all set before Home opens, because Home reads them when it starts.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.3);
		here.setLongitude(120.6);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Address address = new Address(Locale.SIMPLIFIED_CHINESE);
		address.setLocality("苏州市");
		address.setAdminArea("江苏省");
		// The geocoder gives the names with their 市 and 省 suffixes, and the check at the end
		// expects them saved without.
		CityGeocoder.addresses = Collections.singletonList(address);

		HomeActivity home = loginToHome();
		assertTrue(AppDriver.waitFor(() -> "7".equals(text(home, R.id.bid_amount_txt))));
		assertEquals("3", text(home, R.id.positive_amount_txt));
		assertEquals("0", text(home, R.id.eval_amount_txt));
		TextView badge = (TextView) home.findViewById(R.id.recommend_count_btn);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("5", badge.getText().toString());
		assertTrue(AppDriver.waitFor(() -> {
			ProfileData p = new PreferenceUtils(app()).loadObject(ProfileData.class);
			return p != null && "苏州".equals(p.getCity()) && "江苏".equals(p.getProv());
		}));
		assertEquals("苏州", GPJApplication.getInstance().getCityData().mCurrentCity);
	}

	/** J12 rules: the badge is capped at 99 and hidden at 0. */
	@Test
	public void homeBadgeCapsAt99AndHidesAtZero() {
		// An array, so the lambda given to the server reads the value the test changes later.
		int[] amount = { 150 };
		AppDriver.server.state().counter("new_re_cars_amount", u -> amount[0]);
		HomeActivity home = loginToHome();
		TextView badge = (TextView) home.findViewById(R.id.recommend_count_btn);
		// 150 is over the cap, so the badge shows 99.
		assertTrue(AppDriver.waitFor(() -> "99".equals(badge.getText().toString())));
		assertEquals(View.VISIBLE, badge.getVisibility());
		amount[0] = 0;
		// Calling onResume makes Home ask for the counts again; with a count of 0 the badge is
		// hidden.
		home.onResume();
		assertTrue(AppDriver.waitFor(() -> badge.getVisibility() == View.GONE));
	}

	/**
	 * The extras the notification click carries into LoadingActivity: a JSON payload (t for the
	 * target kind, i for the id) and a long action type.
	 */
	private static Intent pushClick(String content) {
		return new Intent(app(), LoadingActivity.class)
				.putExtra("xg_custom_content", content)
				.putExtra("xg_action_type", 0L);
	}

	/**
	 * The click's task as the system lists it: on top of the running app's Home, or (base
	 * LoadingActivity) alone when the app isn't running.
	 */
	private static void clickTaskOver(Class<? extends Activity> base) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The click's own screen is always on top; only the base activity changes between the two
		// cases.
		task.topActivity = new ComponentName(app(), LoadingActivity.class);
		task.baseActivity = new ComponentName(app(), base);
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
	}

	/** J13: a notification click opens the car detail ("a") or the recommended list ("c"). */
	@Test
	public void pushClickOpensCarDetailOrList() {
		loginToHome();
		clickTaskOver(HomeActivity.class);
		// With Home as the task's base, the click opens the car detail directly, and the id from
		// the payload becomes car_id.
		AppDriver.launch(pushClick("{\"t\":\"a\",\"i\":\"42\"}"));
		Intent detail = started();
		assertEquals(RecmdCarDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("42", detail.getStringExtra("car_id"));

		AppDriver.launch(pushClick("{\"t\":\"c\",\"i\":\"1\"}"));
		// Kind c opens the recommended list.
		assertEquals(RecmdCarActivity.class.getName(), started().getComponent().getClassName());
	}

	/** J13: with the app not running, the click goes through the start and Home to the car detail or the list. */
	@Test
	public void pushClickStartsAppThenOpensCarDetail() {
		loginToHome();
		clickTaskOver(LoadingActivity.class);
		// Kind b also leads to the car detail, but only after the splash and Home screens, since
		// the app is not running.
		AppDriver.launch(pushClick("{\"t\":\"b\",\"i\":\"42\"}"));
		Intent splash = started();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		AppDriver.launch(splash);
		open(HomeActivity.class);
		Intent detail = started();
		assertEquals(RecmdCarDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("42", detail.getStringExtra("car_id"));

		AppDriver.launch(pushClick("{\"t\":\"c\",\"i\":\"1\"}"));
		// When the app is not running, the list click also goes through the splash and Home first.
		open(SplashActivity.class);
		open(HomeActivity.class);
		assertEquals(RecmdCarActivity.class.getName(), started().getComponent().getClassName());
	}
}
