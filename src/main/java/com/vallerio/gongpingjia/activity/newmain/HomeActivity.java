/*
 * Home dashboard for the signed-in user: onCreate binds the views, wires navigation, restores the
 * saved city and province, and starts a location lookup that may overwrite and persist them. It
 * then loads the home counts, styles the page, checks for an app update and forwards any pending
 * push notification to its target screen. mUserManager is reloaded from storage in both onCreate
 * and onResume, and every handler reads that instance, so the appraiser flag and profile fields
 * always come from the latest load. mCityData is the application-wide city object, so city changes
 * made here are visible to other screens. The back key needs two presses within two seconds to
 * exit.
 */
package com.vallerio.gongpingjia.activity.newmain;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.category.QuickSelectActivity;
import com.vallerio.gongpingjia.activity.detail.RecmdCarDetailActivity;
import com.vallerio.gongpingjia.activity.driverassistant.ToolsActivity;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.main.BasicActivity;
import com.vallerio.gongpingjia.activity.main.LoginActivity;
import com.vallerio.gongpingjia.activity.main.RecmdCarActivity;
import com.vallerio.gongpingjia.activity.main.RecmdCarCollectActivity;
import com.vallerio.gongpingjia.activity.main.RecmdCarHasActivity;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.data.ProfileData;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.service.UpdateService;
import com.vallerio.gongpingjia.util.ImageUtil;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.BaiduLocationUtils;
import com.vallerio.gongpingjia.utility.LocationDecoder;
import com.vallerio.gongpingjia.utility.PreferenceUtils;
import com.vallerio.gongpingjia.widget.UpdateAppDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
	/**
	 * Outer-class reference used as the Context inside anonymous listeners, where plain this would
	 * be the listener.
	 */
	private HomeActivity mySelf = this;

	// 再按一次退出程序
	private boolean exitFirstClk = true;
	/**
	 * Time of the last back press that showed the exit tip; a second press within 2000 ms of it
	 * exits.
	 */
	private Date exitTimeFlag = new Date();

	private RelativeLayout recommend_layout, my_car_layout, rec_price_layout; // 推荐车辆,我的车型，待出价车辆
	private RelativeLayout guzhi_layout; // 快速估值
	private TextView recommend_tips_txt, my_shop_tips_txt, has_recomd_tips_txt; // 推荐车辆提示语，我的车型提示语,待出价车辆提示语
	private TextView recommend_txt, has_recomd_txt, my_shop_txt;
	private TextView bid_amount_txt, eval_amount_txt, positive_amount_txt;
	private TextView user_name_txt, coinTextView;
	private LinearLayout setting_layout, tools_layout, collect_layout; // 系统设置,工具,我的收藏
	private Button recommend_count_btn, my_shop_count_btn;
	public TextView phoneTextView;

	private ImageView mHasImageView, mSubImageView, mMyCarsImageView,
			mRecmdCarsImageView, mAvatarImageView;

	private UserManager mUserManager = null;
	private PreferenceUtils mPreferenceUtils = null;
	private CityData mCityData;

	BaiduLocationUtils mBaiduLocationUtils = null;
	/**
	 * Defaults used only if the location callback supplies no name; the callback checks for empty
	 * values before the runnable runs, so both are normally replaced.
	 */
	private String currCityName = "北京";
	private String currProvName = "北京";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busi_home);
		initBase(mySelf);

		mUserManager = new UserManager(mySelf);
		// LoadUserInfo returns the manager to keep, which replaces the one just built; later code
		// assumes it is not null.
		mUserManager = mUserManager.LoadUserInfo();

		mPreferenceUtils = new PreferenceUtils(this);
		mCityData = ((GPJApplication) getApplication()).getCityData();

		// Registers this instance with the application singleton so other components can reach the
		// home screen.
		GPJApplication.getInstance().setHomeActivity(mySelf);

		recommend_layout = (RelativeLayout) findViewById(R.id.recommend_layout);
		my_car_layout = (RelativeLayout) findViewById(R.id.my_car_layout);
		rec_price_layout = (RelativeLayout) findViewById(R.id.rec_price_layout);
		guzhi_layout = (RelativeLayout) findViewById(R.id.guzhi_layout);

		bid_amount_txt = (TextView) findViewById(R.id.bid_amount_txt);
		eval_amount_txt = (TextView) findViewById(R.id.eval_amount_txt);
		positive_amount_txt = (TextView) findViewById(R.id.positive_amount_txt);

		recommend_tips_txt = (TextView) findViewById(R.id.recommend_tips_txt);
		my_shop_tips_txt = (TextView) findViewById(R.id.my_shop_tips_txt);

		has_recomd_txt = (TextView) findViewById(R.id.has_recomd_txt);
		has_recomd_tips_txt = (TextView) findViewById(R.id.has_recomd_tips_txt);

		recommend_txt = (TextView) findViewById(R.id.recommend_txt);
		my_shop_txt = (TextView) findViewById(R.id.my_shop_txt);

		user_name_txt = (TextView) findViewById(R.id.user_name_txt);
		phoneTextView = (TextView) findViewById(R.id.phoneTextView);

		mHasImageView = (ImageView) findViewById(R.id.hasImageView);
		mSubImageView = (ImageView) findViewById(R.id.rssImageView);
		mMyCarsImageView = (ImageView) findViewById(R.id.mycarsImageView);
		mRecmdCarsImageView = (ImageView) findViewById(R.id.recmdcarsImageView);
		mAvatarImageView = (ImageView) findViewById(R.id.avatar);
		coinTextView = (TextView) findViewById(R.id.coinTextView);

		setting_layout = (LinearLayout) findViewById(R.id.setting_layout);
		tools_layout = (LinearLayout) findViewById(R.id.tools_layout);
		collect_layout = (LinearLayout) findViewById(R.id.collect_layout);

		recommend_count_btn = (Button) findViewById(R.id.recommend_count_btn);
		my_shop_count_btn = (Button) findViewById(R.id.my_shop_count_btn);
		mAvatarImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an exact "y" opens the basic-info screen; any other value leaves the avatar
				// click doing nothing.
				if (mUserManager.getIsAppraiser().equals("y")) {
					Intent intent = new Intent();
					intent.setClass(mySelf, BasicActivity.class);
					startActivity(intent);
				}
			}
		});
		// Screen size is read only to be logged and has no effect on the layout.
		WindowManager wm = this.getWindowManager();

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Util.LogD("............width = " + width + ",,,,,,,,,height=" + height);

		recommend_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This entry and the next two stay open for every flag value except "n", so the
				// check is looser than the exact "y" used for the avatar.
				if (!mUserManager.getIsAppraiser().equals("n")) {
					Intent intent = new Intent(mySelf, RecmdCarActivity.class);
					Bundle bundle = new Bundle();
					// The recommended list is opened with "unread" false, while the quoted-cars
					// list below gets true.
					bundle.putBoolean("unread", false);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		my_car_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mUserManager.getIsAppraiser().equals("n")) {
					// The same collect screen is opened by collect_layout further down, which has
					// no appraiser check.
					startActivity(new Intent().setClass(mySelf,
							RecmdCarCollectActivity.class));
				}
			}
		});
		rec_price_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mUserManager.getIsAppraiser().equals("n")) {
					Intent intent = new Intent(mySelf,
							RecmdCarHasActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("unread", true);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		guzhi_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf,
						QuickSelectActivity.class));
			}
		});
		setting_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf,
						SettingActivity.class));
			}
		});
		tools_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf, ToolsActivity.class));
			}
		});
		collect_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf,
						RecmdCarCollectActivity.class));
			}
		});
		// 读取保存的城市 ，省份
		ProfileData savedProfile = mPreferenceUtils.loadObject(ProfileData.class);
		// With no saved profile, both values stay null and the application's existing city and
		// province are kept.
		String lastCity = savedProfile == null ? null : savedProfile.getCity();
		String lasrProv = savedProfile == null ? null : savedProfile.getProv();

		// Empty strings are ignored too, so a saved blank city cannot overwrite the current one.
		if (lastCity != null && lastCity.length() != 0) {
			mCityData.mCurrentCity = lastCity;
		}
		if (lasrProv != null && lasrProv.length() != 0) {
			mCityData.mCurrentProvince = lasrProv;
		}

		// Exceptions raised while creating the location helper or starting the request are only
		// logged, so the rest of onCreate still runs without a location.
		try {
			mBaiduLocationUtils = new BaiduLocationUtils(this);

			mBaiduLocationUtils.getLocationName(null,
					new BaiduLocationUtils.OnGetLocationJson() {
						@Override
						public void onGetJson(JSONObject locationJson) {

							String strCity = LocationDecoder
									.getCityFromJson(locationJson);
							String strProv = LocationDecoder
									.getProvinceFromJson(locationJson);

							// A city or province is applied only when the lookup returns both;
							// otherwise the saved or default values stay in place.
							if (!TextUtils.isEmpty(strCity)
									&& !TextUtils.isEmpty(strProv)) {

								// The runnable is run directly by run(), not posted, so its body
								// executes on whatever thread delivers the location callback.
								Runnable mRunnable = new Runnable() {
									@Override
									public void run() {

										if (strCity != null) {
											currCityName = strCity;
										}

										// 去掉城市名的“市”、“区”或“特别行政区”后缀
										if (currCityName
												.substring(
														currCityName
																.length() - 1)
												.equals("市")
												|| currCityName
														.substring(currCityName
																.length() - 1)
														.equals("区")) {
											// Strips one trailing character, e.g. "上海市" becomes
											// "上海" and "朝阳区" becomes "朝阳", so the name can match
											// the entries in the city list.
											currCityName = currCityName
													.substring(0,
															currCityName
																	.length() - 1);
										} else {
											if ((currCityName.length() - 5 > 0)
													&& currCityName.substring(
															currCityName
																	.length() - 5)
															.equals("特别行政区"))
												currCityName = currCityName
														.substring(
																0,
																currCityName
																		.length() - 5);
										}

										boolean isFound = false;
										// The name is checked against the list only when the
										// application reports it is ready; otherwise the stripped
										// name is kept unchecked.
										if (GPJApplication.getInstance()
												.getReady()
												&& mCityData != null) {
											// mCityList is a list of city groups; break leaves
											// only the inner loop, but isFound stays true, so
											// later groups cannot reset it.
											for (int i = 0; i < mCityData.mCityList
													.size(); i++) {
												for (int j = 0; j < mCityData.mCityList
														.get(i).size(); j++) {
													if (currCityName
															.equals(mCityData.mCityList
																	.get(i)
																	.get(j))) {
														isFound = true;
														break;
													}
												}
											}

											if (isFound) {
												currCityName = currCityName;
											} else {
												// A city not in the list becomes null, which blocks
												// the save step below and leaves mCityData
												// unchanged.
												currCityName = null;
											}

										}

										if (strProv != null) {
											currProvName = strProv;
										}

										// Removes a trailing "省", e.g. "广东省" becomes "广东"; names
										// without it are kept as given.
										if (currProvName.substring(
												currProvName.length() - 1)
												.equals("省")) {
											currProvName = currProvName
													.substring(
															0,
															currProvName
																	.length() - 1);
										}

										if (currCityName != null
												&& currProvName != null) {
											mCityData.mCurrentCity = currCityName;
											mCityData.mCurrentProvince = currProvName;
											// The profile is reloaded here rather than reusing
											// savedProfile, so the saved copy is whatever is
											// stored when the callback arrives.
											mPreferenceUtils = new PreferenceUtils(
													HomeActivity.this);
											ProfileData mProfileData = mPreferenceUtils
													.loadObject(ProfileData.class);
											if (mProfileData == null) {
												// With no stored profile a new one is created with
												// the flag set to true; an existing profile keeps
												// its other fields and gets only the city and
												// province replaced.
												mProfileData = new ProfileData(
														currCityName,
														currProvName, true);
											} else {
												mProfileData
														.setCity(currCityName);
												mProfileData
														.setProv(currProvName);
											}
											mPreferenceUtils
													.saveObject(mProfileData);
										}
									}
								};
								mRunnable.run();
							}

						}

					});
		} catch (Exception e) {
			Util.LogE("获取地址坐标异常：" + e.getMessage());
		}

		// loadUserInfo needs the mUserManager loaded above; initView styles the page from the same
		// manager before the update check may open a dialog over it.
		loadUserInfo();
		initView();
		updateApp();

		// 如果是push消息的话，直接跳转到车辆详情页面
		if (GPJApplication.getInstance().isPushMsgRecCarDetail()) {
			// The flag is cleared before navigating so a later creation of this activity does not
			// open the same car again.
			GPJApplication.getInstance().setPushMsgRecCarDetail(false);
			Intent intent = new Intent();
			intent.putExtra("car_id",
					GPJApplication.getInstance()
							.getPushMsgRecCarDetailCarId());

			intent.setClass(mySelf, RecmdCarDetailActivity.class);
			startActivity(intent);
		} else if (GPJApplication.getInstance().isPushMsgRecCarList()) {
			// 推荐车辆列表的push消息，跳转到推荐车辆列表
			GPJApplication.getInstance().setPushMsgRecCarList(false);
			startActivity(new Intent(mySelf, RecmdCarActivity.class));
		}
	}

	/**
	 * Styles the page from the appraiser flag: an exact "y" gets full-strength icons and dark
	 * text, while any other value, including null, dims the icons and greys the text.
	 */
	private void initView() {
		if (mUserManager != null) {
			final int grayColor = mySelf.getResources().getColor(
					R.color.default_lin_color);

			final int homeBlackColor = mySelf.getResources().getColor(
					R.color.home_black_color);

			final int homeGrayColor = mySelf.getResources().getColor(
					R.color.home_gray_color);

			if (mUserManager.getIsAppraiser() != null
					&& mUserManager.getIsAppraiser().equals("y")) {
				user_name_txt.setText(mUserManager.getName());
				phoneTextView.setText(mUserManager.getDealer_name());

				recommend_txt.setTextColor(homeBlackColor);
				my_shop_txt.setTextColor(homeBlackColor);
				has_recomd_txt.setTextColor(homeBlackColor);

				recommend_tips_txt.setTextColor(homeGrayColor);
				my_shop_tips_txt.setTextColor(homeGrayColor);
				has_recomd_tips_txt.setTextColor(homeGrayColor);

				coinTextView.setVisibility(View.VISIBLE);
				Util.LogD("avatar = " + mUserManager.getAvatar());
				if (mUserManager.getAvatar() != null
						&& !mUserManager.getAvatar().equals("")) {
					ImageUtil.setImageSource(mAvatarImageView,
							"http://cdn.app.example/"
									+ mUserManager.getAvatar());
				} else {
					mAvatarImageView.setBackgroundResource(R.drawable.icon_default);
				}

				// Alpha 255 is fully opaque; the non-appraiser branch uses 100 of 255, about 40
				// percent, to show the entries as inactive.
				mRecmdCarsImageView.getBackground().setAlpha(255);
				mMyCarsImageView.getBackground().setAlpha(255);
				mHasImageView.getBackground().setAlpha(255);

				int cars_amount = mUserManager.getCars_amount();
				int recmd_cars_amount = mUserManager.getRecmd_cars_amount();
				int coin = mUserManager.getGold_coin();
				mUserManager.setCars_amount(cars_amount);
				mUserManager.setRecmd_cars_amount(recmd_cars_amount);

				if (coin > 0) {
					coinTextView.setVisibility(View.VISIBLE);
				} else {
					coinTextView.setVisibility(View.GONE);
				}
				coinTextView.setText(coin + "");

			} else {
				mAvatarImageView.setImageResource(R.drawable.icon_default);

				mRecmdCarsImageView.getBackground().setAlpha(100);
				mMyCarsImageView.getBackground().setAlpha(100);
				mHasImageView.getBackground().setAlpha(100);

				recommend_txt.setTextColor(grayColor);
				my_shop_txt.setTextColor(grayColor);
				has_recomd_txt.setTextColor(grayColor);// 灰

				// 灰
				recommend_tips_txt.setTextColor(grayColor);
				my_shop_tips_txt.setTextColor(grayColor);
				has_recomd_tips_txt.setTextColor(grayColor);
				// Non-appraisers see the fixed "not yet recorded" text in place of a dealer name,
				// and their phone number in place of a name.
				phoneTextView.setText("车行信息暂未收录");
				user_name_txt.setText(mUserManager.getPhone());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a login the activity starts LoginActivity and finishes, but the code below still
		// runs for this call.
		if (!GPJApplication.getInstance().isLogin()) {
			startActivity(new Intent().setClass(mySelf, LoginActivity.class));
			finshActivity();
		}
		// The user data is reloaded on each resume, so name and avatar edits made on other screens
		// show on return; the colours set by initView are not refreshed here.
		mUserManager = new UserManager(mySelf);
		mUserManager = mUserManager.LoadUserInfo();

		if (mUserManager != null) {
			if (mUserManager.getIsAppraiser() != null
					&& mUserManager.getIsAppraiser().equals("y")) {
				user_name_txt.setText(mUserManager.getName());
			} else {
				user_name_txt.setText(mUserManager.getPhone());
			}

			if (mUserManager.getAvatar() != null
					&& !mUserManager.getAvatar().equals("")) {
				ImageUtil.setImageSource(mAvatarImageView,
						"http://cdn.app.example/"
								+ mUserManager.getAvatar());
			} else {
				mAvatarImageView.setBackgroundResource(R.drawable.icon_default);
			}
		}

		loadUserInfo();
		MobclickAgent.onResume(this);
	}

	/**
	 * 加载用户信息
	 */
	private void loadUserInfo() {
		// Fills the three counts and the new-recommendation badge from the server reply; the
		// result arrives through the callback, not as a return value.
		mUserManager.GetUserData(new UserManager.OnGetUserHomeDataResponse() {
					@Override
					public void onSuccess(JSONObject json) {
						try {
							bid_amount_txt.setText(json
									.getString("bid_amount"));
							eval_amount_txt.setText(json
									.getString("eval_amount"));
							positive_amount_txt.setText(json
									.getString("positive_amount"));

							// The badge shows only a positive count and caps it at 99: a value of
							// 150 shows "99", 5 shows "5", and 0 or an empty string hides the
							// badge.
							if (!json.getString("new_re_cars_amount").equals("")
									&& Integer.parseInt(json
											.getString("new_re_cars_amount")) > 0) {
								if (Integer.parseInt(json.getString(
										"new_re_cars_amount")) > 99) {
									recommend_count_btn.setText("99");
								} else {
									recommend_count_btn
											.setText(Integer.parseInt(json
													.getString(
															"new_re_cars_amount"))
													+ "");
								}
								recommend_count_btn.setVisibility(View.VISIBLE);
							} else {
								recommend_count_btn.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							// A missing key or a non-numeric count lands here and resets all three
							// counts to "0", even those already set, while the badge keeps its
							// previous visibility.
							bid_amount_txt.setText("0");
							eval_amount_txt.setText("0");
							positive_amount_txt.setText("0");
							Util.LogE("获取车商出价车数，评估车数，好评次数 异常 1：" + e.getMessage());
						}
					}

					@Override
					public void onError(String errorMessage) {
						Util.LogE("获取车商出价车数，评估车数，好评次数 异常 2：" + errorMessage);
						bid_amount_txt.setText("0");
						eval_amount_txt.setText("0");
						positive_amount_txt.setText("0");
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 获取应用版本号
	private String getAppVersion() {
		// Returns null when the package info cannot be read, which makes updateApp skip the check.
		String versionName = null;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception ex) {

		}
		return versionName;
	}

	/**
	 * Installed version name and the raw update string, filled on each updateApp call.
	 */
	private String mCurrentVersion;
	private String mUpdateVersion;

	public void updateApp() {
		mCurrentVersion = getAppVersion();
		mUpdateVersion = ((GPJApplication) getApplication()).getUpdateVersion();
		if (mUpdateVersion != null) {
			// The update string is read as a version, then description lines, joined by "|"; it
			// needs at least two parts, so "2.1|fix a" gives version "2.1" while a bare "2.1"
			// shows no dialog.
			String[] info = mUpdateVersion.split("\\|");
			String strVersion = null;
			if (info != null && info.length > 1) {
				strVersion = info[0];
			}
			if (mCurrentVersion != null && strVersion != null) {
				// Versions are compared part by part as numbers (Util.compareVersion). For example,
				// "1.10" ranks above "1.9", and "2.0" ranks above "1.9".
				if (Util.compareVersion(strVersion, mCurrentVersion) > 0) {
					// 比较版本大
					showUpdateDialog(mUpdateVersion);
				}
			}
		}
	}

	private void showUpdateDialog(String str) {
		String strVersion = "";
		String strInfo = "";

		// Everything after the first part becomes the dialog body, one line each: "2.1|fix a|fix
		// b" gives "fix a\nfix b\n".
		String[] info = str.split("\\|");
		if (info != null && info.length > 1) {
			strVersion = info[0];
			for (int i = 1; i < info.length; i++) {
				strInfo += (info[i] + "\n");
			}
		}
		UpdateAppDialog dialog = new UpdateAppDialog(this.mySelf, "发现新版本 "
				+ strVersion + ",请更新！",
				(info.length == 0 ? "" : strInfo)
						+ "\n如果更新失败，请至\nwww.app.example 下载更新", new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Only message code 1 from the dialog starts the download service; any
						// other code does nothing.
						if (msg.what == 1) {
							Intent intent = new Intent();
							intent.setClass(mySelf, UpdateService.class);
							// The download address is a fixed base followed by the value the
							// application reads from its metadata under "android".
							intent.putExtra(
									"url",
									"https://www.app.example"
											+ GPJApplication.getInstance()
													.getApiUrlFromMeta("android"));
							startService(intent);
						}
					}
				});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		Log.d(toString(), "OnKEY DOWN:" + keyCode);

		// 点击回退键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Date now = new Date();
			// A press starts a new two-second window when it is the first one or the last tip is
			// over 2000 ms old: presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500
			// ms show the tip twice.
			if (exitFirstClk == true
					|| now.getTime() - exitTimeFlag.getTime() > 2 * 1000) {
				showTips(2, "再按一次后退键退出程序");
				exitTimeFlag = now;
				exitFirstClk = false;
			} else {
				// System.exit ends the whole process, not just this activity.
				System.exit(0);
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter shows the same tip but does not record a time, so it does not arm the exit.
			showTips(2, "再按一次后退键退出程序");
		} else {
			// Other keys are passed to the superclass's onKeyUp, and its result is returned as the
			// outcome of this key press.
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	public void doLogin() {
		// The loading-login flag is set on the application before LoginActivity starts, so that
		// screen can read it when it opens.
		GPJApplication.getInstance().setLoadingLogin(true);
		startActivity(new Intent(this, LoginActivity.class));
	}

}
