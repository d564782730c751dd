/*
 * Runs the app's main screen: a sliding side menu whose choices either swap the fragment in the
 * main content area or start other activities, plus an action bar item that shows the current
 * city. On creation it sets up the menu and the home fragment, checks for an app update, retries
 * login from saved credentials if the session check fails, and restores the last saved city and
 * province. It then asks the location helper for the device's city and, if the name matches a
 * known city, saves it and shows it. The city and brand pickers are started for a result, and
 * their answers come back through onActivityResult into the shared CityData or the quick-select
 * fragment.
 */
package com.vallerio.gongpingjia.activity.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.category.CategoryActivity;
import com.vallerio.gongpingjia.activity.category.QuickSelectFragment;
import com.vallerio.gongpingjia.activity.detail.CarBuyActivity;
import com.vallerio.gongpingjia.activity.detail.CarDetailActivity;
import com.vallerio.gongpingjia.activity.detail.CarSourceFragment;
import com.vallerio.gongpingjia.activity.search.CityActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.data.ProfileData;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.service.UpdateService;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.BaiduLocationUtils;
import com.vallerio.gongpingjia.utility.LocationDecoder;
import com.vallerio.gongpingjia.utility.PreferenceUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener for its fragments: HomeFragment, QuickSelectFragment, MenuFragment and
 * CarSourceFragment call back here, and each callback becomes a menu selection, a fragment swap or
 * an activity launch.
 */
public class MainActivity extends SlidingFragmentActivity implements
		QuickSelectFragment.OnQuickSelectListener, MenuFragment.OnMenuCheckedListener,
		HomeFragment.OnHomeFragmentInteractionListener,
		CarSourceFragment.OnCarSourceListener
{

	/**
	 * Request codes that onActivityResult uses to tell the city picker's answer from the brand
	 * picker's.
	 */
	private final int REQUEST_CITY = 0;
	private final int REQUEST_BRAND = 1;
	/**
	 * Static, so one double-press exit window is shared by every instance of this activity;
	 * ExitRunnable clears it after the delay.
	 */
	private static boolean isExit = false;
	private static MenuItem cityItem;
	Handler mHandler;

	private int mCurrentFragmentId = R.id.menu_home;
	private ActionBar actionBar;
	private MenuFragment mMenuFragment;
	private QuickSelectFragment mQuickSelectFragment;
	private SettingFragment mSettingFragment;
	public String mUpdateUrl;
	private UserFragment mUserFragment;
	private boolean backtoHome;
	/**
	 * The fragment now placed in R.id.main_content; switchContent updates it on each replace.
	 */
	private Fragment mContent;
	/**
	 * Sent to CityActivity as the needProvince extra; onMenuChecked sets it false for valuation
	 * and true for buying.
	 */
	private boolean mNeedProvince;
	private String mCurrentVersion, mUpdateVersion;
	private CategoryData mCategoryData;
	private CityData mCityData;
	BaiduLocationUtils mBaiduLocationUtils = null;
	/**
	 * Defaults used when a location result has no city or province; they also keep the last
	 * resolved names between callbacks.
	 */
	private String currCityName = "北京";
    private String currProvName = "北京";
    private UserManager mUserManager = null;
    private PreferenceUtils mPreferenceUtils = null;

    private HomeFragment mHomeFragment = null;
	public static MenuItem getCityItem() {
		return cityItem;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	
		backtoHome = true;
		mHandler = new Handler();
		mPreferenceUtils = new PreferenceUtils(MainActivity.this);		
		// Above Gingerbread the thread policy is replaced with permitAll, so disk and network
		// calls on the main thread are not flagged.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// These are the instances the application object holds, so a city written into mCityData
		// here is the same object the application keeps.
		mCategoryData = ((GPJApplication) getApplication()).getCategoryData();
		mCityData = ((GPJApplication) getApplication()).getCityData();

		mHomeFragment = new HomeFragment();
		
		// 设置SlidingMenu
		setBehindContentView(R.layout.frame_menu);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		mMenuFragment = new MenuFragment();
		fragmentTransaction.replace(R.id.menu, mMenuFragment);
		// At launch the home fragment fills main_content and MenuFragment fills the menu frame,
		// both in one transaction.
		mContent = mHomeFragment;
		fragmentTransaction.replace(R.id.main_content, mContent);
		fragmentTransaction.commit();
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidth(50);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenuOffset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		actionBar = getSherlock().getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.gongneng1);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#FF00A1E9")));
		
		// The action bar slides along with the content; its home button toggles the menu in
		// onOptionsItemSelected.
		setSlidingActionBarEnabled(true);
		// The update check runs before the login and location work, so an update dialog appears at
		// startup when one is due.
		updateApp();

		mUserManager = new UserManager(this);
		mUserManager.CheckLogin(new UserManager.OnCheckLoginResponse() {
			@Override
			public void onCheckLoginSuccess() {

			}

			@Override
			public void onCheckLoginError(String errorMessage) {
	               // When the session check fails, the saved user info is reloaded; a null result
	               // means nothing is saved, so no retry login is made.
	               mUserManager = mUserManager.LoadUserInfo();
	               if(mUserManager != null){
	            	   mUserManager.initUserManager(MainActivity.this);
	            	   mUserManager.login(mUserManager.getPhone(), mUserManager.getPassword(), new UserManager.OnLoginResponse() {
						
						@Override
						public void onLoginSuccess(UserManager user) {
							
						}
						
						@Override
						public void onLoginError(String msg) {
							Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
						}
					});
	               }
			}

		});
        // 获取最新城市
		ProfileData savedProfile = mPreferenceUtils.loadObject(ProfileData.class);
		// The last saved city and province are restored before location arrives, so the menu title
		// has a value even if location never resolves; null or empty values leave CityData as it
		// was.
		String lastCity = savedProfile == null ? null : savedProfile.getCity();
		String lasrProv  = savedProfile == null ? null : savedProfile.getProv();
		
		if(lastCity != null && lastCity.length() != 0) {
			mCityData.mCurrentCity = lastCity;
		}
		
		if(lasrProv != null && lasrProv.length() != 0) {
			mCityData.mCurrentProvince = lasrProv;
		}
		
		// 定位城市
		mBaiduLocationUtils = new BaiduLocationUtils(MainActivity.this);
		// The callback trims the returned names, checks the city against the known list and, on a
		// match, stores and shows it.
		mBaiduLocationUtils.getLocationName(null,
				new BaiduLocationUtils.OnGetLocationJson() {

					@Override
					public void onGetJson(JSONObject locationJson) {
						final String strCity = LocationDecoder
								.getCityFromJson(locationJson);
						final String strProv = LocationDecoder
								.getProvinceFromJson(locationJson);
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								if (strCity != null) {
									currCityName = strCity;
								}
								// A trailing one-character city or district suffix is dropped,
								// else a five-character special-region suffix, so the name can
								// match entries of mCityList; only one suffix is removed per call.
								if (currCityName.substring(
										currCityName.length() - 1).equals("市")
										|| currCityName.substring(currCityName
												.length() - 1).equals("区")) {
									currCityName = currCityName.substring(0,
											currCityName.length() - 1);
								} else if (currCityName.length() >= 5
										&& currCityName.substring(
										currCityName.length() - 5).equals(
										"特别行政区")) {
									currCityName = currCityName.substring(0,
											currCityName.length() - 5);
								}
								// The check runs only when app data is ready; a name found in no
								// group of mCityList becomes null, which skips saving below, while
								// with data not ready the name is kept unchecked.
								boolean isFound = false;
								if (GPJApplication.getInstance().getReady()
										&& mCityData != null) {
									for (int i = 0; i < mCityData.mCityList
											.size(); i++) {
										for (int j = 0; j < mCityData.mCityList
												.get(i).size(); j++) {
											if (currCityName.equals(mCityData.mCityList
													.get(i).get(j))) {
												isFound = true;
												break;
											}
										}
									}
									currCityName = isFound ? currCityName : null;
								}

								if (strProv != null) {
									currProvName = strProv;
								}
								// The province gets the same trimming: a one-character province
								// suffix, else the five-character special-region suffix.
								if (currProvName.substring(
										currProvName.length() - 1).equals("省")) {
									currProvName = currProvName.substring(0,
											currProvName.length() - 1);
								} else if (currProvName.length() >= 5
										&& currProvName.substring(
										currProvName.length() - 5).equals(
										"特别行政区")) {
									currProvName = currProvName.substring(0,
											currProvName.length() - 5);
								}
								
								// Only a full city and province pair updates CityData and the
								// saved ProfileData; a new ProfileData is made when none was
								// stored yet.
								if (currCityName != null && currProvName != null){
									mCityData.mCurrentCity = currCityName;
									mCityData.mCurrentProvince = currProvName;
									mPreferenceUtils = new PreferenceUtils(MainActivity.this);
									ProfileData mProfileData = mPreferenceUtils.loadObject(ProfileData.class);
									if (mProfileData == null) {
										mProfileData = new ProfileData(currCityName, currProvName, true);
									}else{
										mProfileData.setCity(currCityName);
										mProfileData.setProv(currProvName);
									}
									mPreferenceUtils.saveObject(mProfileData);
								}

								// cityItem is only set in onPrepareOptionsMenu, so this needs
								// the options menu to have been prepared before the location
								// arrives.
								cityItem.setTitle(mCityData.mCurrentCity);
							}

						};
						// The runnable runs at once on the callback's thread; it is not posted
						// through mHandler.
						runnable.run();
					}
				});

		// 处理启动参数中的customContent
		Bundle bundle = getIntent().getExtras();
		// A push payload may arrive as a JSON string in the customContent extra; when its activity
		// field is new_car_source, the recommended-cars screen opens over this one.
		if (bundle != null) {
			try {
				if (new JSONObject(bundle.getString("customContent")).getString(
						"activity").equals("new_car_source"))
					startActivity(new Intent().setClass(this,
							RecmdCarActivity.class));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// For the city item, result stays false while app data is not ready, so the tap does
		// nothing.
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			result = true;
			break;
		case R.id.action_city:
			if (GPJApplication.getInstance().getReady()) {
				Intent intent = new Intent();
				// mNeedProvince reflects the last section chosen in the side menu, so the picker
				// asks for a province only after the buy entry.
				intent.putExtra("needProvince", mNeedProvince);
				intent.setClass(this, CityActivity.class);
				startActivityForResult(intent, REQUEST_CITY);
				result = super.onOptionsItemSelected(item);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This is refreshed on every prepare, and a static field keeps it reachable through
		// getCityItem().
		cityItem = menu.findItem(R.id.action_city);
		menu.findItem(R.id.action_city).setTitle(mCityData.mCurrentCity);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBaiduLocationUtils != null){
			mBaiduLocationUtils.desClient();
		} 
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CITY:
			switch (resultCode) {
			case RESULT_OK:
				String city = data.getExtras().getString(
						"city");
				// A missing city extra leaves the current city unchanged.
				if (city != null) {
					mCityData.mCurrentCity = city;
					// Invalidating the menu reruns onPrepareOptionsMenu, which sets the new city
					// as the item title.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						invalidateOptionsMenu();
				}
				break;
			case RESULT_CANCELED:
				break;
			}
			break;

		case REQUEST_BRAND:
			switch (resultCode) {
			case RESULT_OK:
				Bundle bundle = data.getExtras();
				backtoHome = false;
				// The bundle is forwarded to the quick-select fragment, which exists once the
				// valuation item has been chosen; its onBrandSelect is what starts this request.
				mQuickSelectFragment.onBrandSelceted(bundle);
				break;
			}
			break;
		default:
			switch (resultCode) {
			}
		}
	}

	private String getAppVersion() {
		String versionName = null;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// Any lookup failure gives null, which makes updateApp skip the version check.
		return versionName;
	}

	public void updateApp() {
		// 获得当前版本
		mCurrentVersion = getAppVersion();
		mUpdateVersion = ((GPJApplication) getApplication()).getUpdateVersion();
		if (mUpdateVersion != null) {
			// 格式为1.0|更新内容1|更新内容2|更新内容3
			String info[] = mUpdateVersion.split("\\|");
			String strVersion = null;
			// A value with no '|' splits into one part, so strVersion stays null and no dialog is
			// shown.
			if (info != null && info.length > 1)
				strVersion = info[0];
			// Versions are compared part by part as numbers (Util.compareVersion), e.g. "1.10"
			// counts as newer than "1.2".
			if (mCurrentVersion != null && strVersion != null
					&& Util.compareVersion(strVersion, mCurrentVersion) > 0)
				showUpdateDialog(mUpdateVersion);
		}

	}

	private void showUpdateDialog(String updateInfo) {
		String[] info = updateInfo.split("\\|");
		String strVersion = "";
		String strInfo = "";
		if (info != null && info.length > 1) {
			strVersion = info[0];
			// Each note after the version becomes one line; with the example above the text is
			// "fix A\nfix B\n".
			for (int i = 1; i < info.length; i++)
				strInfo += info[i] + "\n";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("发现新版本 " + strVersion);
		builder.setMessage((info.length == 0 ? "" : strInfo)
				+ "\n如果更新失败，请至\nwww.carvalue.example 下载更新");
		builder.setPositiveButton("立即更新",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, UpdateService.class);
						// The download address is the site base joined with the path that
						// getApiUrlFromMeta returns for "android"; UpdateService receives it as
						// the url extra.
						intent.putExtra("url", "https://www.carvalue.example"
								+ GPJApplication.getInstance()
										.getApiUrlFromMeta("android"));
						MainActivity.this.startService(intent);
					}
				});
		builder.setNegativeButton("以后再说",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// homefragment 跳转
	@Override
	public void onHomePricePressed() {
		// Home buttons don't swap fragments themselves; they check a menu item, and the menu
		// fragment's callback does the work.
		mMenuFragment.setCheckedItem(R.id.menu_kbb);
	}

	@Override
	public void onHomeBuyPressed() {
		mMenuFragment.setCheckedItem(R.id.menu_buy);
	}

	@Override
	public void onHomeSellPressed() {
		// Confirming the dialog sends the user to the valuation section, the same as the price
		// button.
		new AlertDialog.Builder(this)
				.setMessage("尊敬的客户，好车评将为您免费估值买车。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mMenuFragment.setCheckedItem(R.id.menu_kbb);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	@Override
	public void onHomeFavoritePressed() {
		mMenuFragment.setCheckedItem(R.id.menu_favorite);
	}

	@Override
	public void onHomeRssPressed() {
		mMenuFragment.setCheckedItem(R.id.menu_rss);
	}

	// CarSourceFragment
	@Override
	public void onCarSourceSelected(String id) {
		Intent intent = new Intent();
		intent.setClass(this, CarDetailActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	// quickFragment
	@Override
	public void onBrandSelect() {
		// The category picker needs the application's data, so until it is ready a toast is shown
		// instead.
		if (!((GPJApplication) getApplication()).getReady())
			Toast.makeText(getApplicationContext(), "数据加载中。", Toast.LENGTH_SHORT)
					.show();
		else {
			Intent intent = new Intent();
			intent.setClass(this, CategoryActivity.class);
			startActivityForResult(intent, REQUEST_BRAND);
		}
	}

	// MenuFragment
	@Override
	public void onMenuChecked(int menuItemId) {
		// The city title is refreshed on every menu choice, which needs cityItem to be set by an
		// earlier menu prepare.
		cityItem.setTitle(mCityData.mCurrentCity);
		switch (menuItemId) {
		case R.id.menu_home:
			actionBar.setTitle("好车评");
			mHomeFragment = new HomeFragment();
			this.switchContent(mHomeFragment);
			break;
		case R.id.menu_kbb:
			actionBar.setTitle("估值");
			mQuickSelectFragment = new QuickSelectFragment();
			this.switchContent(mQuickSelectFragment);
	        mNeedProvince = false;
			break;
		case R.id.menu_buy:

			Intent intent = new Intent();
			intent.setClass(this, CarBuyActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			mNeedProvince = true;
			// Buy, favorites and subscriptions open separate activities, so the checked item is
			// set back to home afterwards.
			mMenuFragment.setCheckedItem(R.id.menu_home);
			break;
		case R.id.menu_person:
			actionBar.setTitle("个人中心");
			mUserFragment = new UserFragment();
			this.switchContent(mUserFragment);
			break;
		case R.id.menu_favorite:
			if (GPJApplication.getInstance().isLogin()) {
				startActivity(new Intent().setClass(this, UserFavActivity.class));
				this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			} else {
				Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
				startActivity(new Intent().setClass(this, LoginActivity.class));
				this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
			mMenuFragment.setCheckedItem(R.id.menu_home);
			break;

		case R.id.menu_rss:
			if (GPJApplication.getInstance().isLogin()) {
				startActivity(new Intent().setClass(this, UserSubActivity.class));
				this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			} else {
				Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
				startActivity(new Intent().setClass(this, LoginActivity.class));
				this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
			mMenuFragment.setCheckedItem(R.id.menu_home);
			break;

		case R.id.menu_setting:
			actionBar.setTitle("设 置");
			mSettingFragment = new SettingFragment();
			this.switchContent(mSettingFragment);
			break;
		}
		// Stored even for items that only launch an activity.
		mCurrentFragmentId = menuItemId;
	}

	public void switchContent(Fragment fragment) {
		mContent = fragment;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
		// Closing the sliding menu makes the new fragment visible right away.
		getSlidingMenu().showContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// The first back press starts a two-second window and shows a hint; a second press
			// inside that window finishes and ends the process.
			if (!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(new ExitRunnable(), 2000);
			} else {
				finish();
				System.exit(0);
			}
			return false;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
    /**
     * Static nested class, so the posted runnable does not hold a reference to the activity; it
     * only resets the shared flag.
     */
    public static class ExitRunnable implements Runnable {

		@Override
		public void run() {
			isExit = false;
		}
    	
    	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics agent gets a resume here and a matching pause in onPause, keeping its
		// session timing paired with the activity lifecycle.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
