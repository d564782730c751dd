/*
 * Settings screen that wires each row to an action: password change, clearing the Volley disk
 * cache, feedback, update check, reloading car data, about, tools, and logout. It registers itself
 * with GPJApplication so a successful password change elsewhere can finish it. The car-data
 * refresh sends up to four NetDataJson requests, all reporting to this activity's onDataJsonUpdate
 * or onDataJsonError. Each response is sorted by its top-level keys, loaded into CategoryData,
 * CityData and CityInfo, and written to a file under the app root path. The update check compares
 * the installed versionName with the pipe-separated update string from GPJApplication and, when
 * that is newer, starts UpdateService.
 */
package com.vallerio.gongpingjia.activity.newmain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.DiskBasedCache;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.driverassistant.ToolsActivity;
import com.vallerio.gongpingjia.activity.main.AboutActivity;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.main.LoginActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.data.CityInfo;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.service.UpdateService;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.FileUtils;
import com.vallerio.gongpingjia.utility.PreferenceUtils;
import com.vallerio.gongpingjia.widget.ConfirmDialog;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.vallerio.gongpingjia.widget.UpdateAppDialog;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements
        NetDataJson.OnNetDataJsonListener {

    private SettingActivity mySelf = this;
    private CheckBox mCheckBox = null;
    private UserManager mUserManager = null;
    private LoadingDialog loadingDialog = null;

    private RelativeLayout update_pwd_rlayout, clean_cache_rlayout,
            feed_back_rlayout, check_update_rlayout, about_rlayout;
	private RelativeLayout update_car_info_rlayout;
	private String mUpdateVersion, mCurrentVersion;
    private Button loginOutButton, tools_btn;
	
	/**
	 * These data holders receive parsed arrays in onDataJsonUpdate. A non-null JSONArray field
	 * below means that data set has already been received by this activity instance, which
	 * updateCarInfo uses to skip it.
	 */
	private final CategoryData mCategoryData = new CategoryData();
	private final CityData mCityData = new CityData();
	private final CityInfo mCityInfo = new CityInfo();
	private JSONArray mBrandJson = null;
	private JSONArray mModelJson = null;
	private JSONArray mCityJson = null;
	private JSONArray mHotBrandJson = null;
	private NetDataJson mNetBrandData, mNetModelData, mNetCityData,
			mNetHotBrandData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busi_setting);
        initBase(this);
		// Stores this instance so ModifyPasswdActivity can finish it after a password change.
		GPJApplication.getInstance().setSettingActivity(this);

        Button back_layout = (Button) findViewById(R.id.btn_back);
        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finshActivity();
            }
        });
		
        mCheckBox = (CheckBox) findViewById(R.id.nopicCheckBox);
		loginOutButton = (Button) findViewById(R.id.loginOutButton);
		tools_btn = (Button) findViewById(R.id.tools_btn);
		
        update_pwd_rlayout = (RelativeLayout) findViewById(R.id.update_pwd_rlayout);
		clean_cache_rlayout = (RelativeLayout) findViewById(R.id.clean_cache_rlayout);
		feed_back_rlayout = (RelativeLayout) findViewById(R.id.feed_back_rlayout);
		check_update_rlayout = (RelativeLayout) findViewById(R.id.check_update_rlayout);
		update_car_info_rlayout = (RelativeLayout) findViewById(R.id.update_car_info_rlayout);
		about_rlayout = (RelativeLayout) findViewById(R.id.about_rlayout);
		
		// Checked means "no pictures", so the stored flag is the inverse
		mCheckBox.setChecked(!GPJApplication.getInstance().isloadPic());
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GPJApplication.getInstance().setisloadPic(!isChecked);
			}
		});
		
		update_pwd_rlayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf, ModifyPasswdActivity.class));
			}
		});

		clean_cache_rlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a DiskBasedCache over the "volley" subfolder of the app cache directory
				// and clears it on the calling UI thread before showing the tip.
				DiskBasedCache diskBasedCache = new DiskBasedCache(new File(
						mySelf.getCacheDir(), "volley"));
				diskBasedCache.clear();
				showTips(3, "缓存已清理");
			}
		});

		feed_back_rlayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf,FeedBackActivity.class));
			}
		});

		check_update_rlayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateApp();
			}
		});

		update_car_info_rlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateCarInfo();
			}
		});
		
		about_rlayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf, AboutActivity.class));
				mySelf.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});

        // Assigned before any click can happen; the logout handler reads this field at click time.
        mUserManager = new UserManager(mySelf);

		loginOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ConfirmDialog reports the choice through this Handler. Only message code 1
				// starts the logout; any other code does nothing.
				ConfirmDialog dialog = new ConfirmDialog(mySelf,
						"确定退出该账号吗？", new Handler() {
							public void handleMessage(Message msg) {
								if (msg.what == 1) {
									loadingDialog = new LoadingDialog(mySelf,
											"退出账号...");
									loadingDialog.show();
									mUserManager
											.Logout(new UserManager.OnLogoutResponse() {
										@Override
										public void onLogoutSuccess() {
											loadingDialog.dismiss();
											// On success, the stored user is removed, login is
											// opened, push is unregistered (its callbacks only
											// log), the home screen is finished if present, and
											// then this screen is finished.
											PreferenceUtils mPreferenceUtils = new PreferenceUtils(mySelf);
											mPreferenceUtils.clearObject(UserManager.class);
											startActivity(new Intent().setClass(mySelf, LoginActivity.class));
											XGPushManager.unregisterPush(mySelf, new XGIOperateCallback() {
													public void onFail(Object data, int errCode, String msg) {
														Util.LogD("TPush 取消注册失败，错误码：" + errCode + ",错误信息：" + msg);
													}

													public void onSuccess(Object data, int flag) {
														Util.LogD("TPush 取消注册成功，设备token为：" + data);
													}
												});
											if (GPJApplication.getInstance().getHomeActivity() != null) {
												GPJApplication.getInstance().getHomeActivity().finish();
											}
											mySelf.finish();
										}

										@Override
										public void onLogoutError(String errorMessage) {
											loadingDialog.dismiss();
											showTips(4, errorMessage);
										}
									});
								}
							}
						});
				dialog.show();
			}
		});
		
		tools_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf, ToolsActivity.class));
			}
		});
    }

	/**
	 * If all four arrays are present, it only shows a tip. Otherwise it creates four NetDataJson
	 * objects but requests only the missing sets. For example, with brand and city already loaded,
	 * only model and hot-brand are fetched, and two responses arrive, each dismissing the shared
	 * dialog. A set that failed earlier stays null, so pressing again retries just that set.
	 */
	public void updateCarInfo() {
		if (mBrandJson != null && mModelJson != null && mCityJson != null
				&& mHotBrandJson != null) {
			showTips(3, "已经是最新的数据了~");
		} else {
			loadingDialog = new LoadingDialog(mySelf, "更新中....");
			loadingDialog.show();

			// All four report to this activity, so responses are told apart by their JSON keys,
			// not by which object sent them.
			mNetBrandData = new NetDataJson(this);
			mNetModelData = new NetDataJson(this);
			mNetCityData = new NetDataJson(this);
			mNetHotBrandData = new NetDataJson(this);

			// Only fetch the data sets that have not been loaded yet
			if (mBrandJson == null) {
				mNetBrandData.requestData("/mobile/category/brand-data/");
			}
			if (mModelJson == null) {
				mNetModelData.requestData("/mobile/category/model-data/");
			}
			if (mCityJson == null) {
				mNetCityData.requestData("/mobile/city-data/");
			}
			if (mHotBrandJson == null) {
				mNetHotBrandData.requestData("/mobile/category/hot-brand/");
			}
		}
	}
	
	public void updateApp() {
		// getAppVersion returns null if the lookup throws, which sends control to the "latest
		// version" branch below.
		mCurrentVersion = getAppVersion();
		mUpdateVersion = GPJApplication.getInstance().getUpdateVersion();
		if (mUpdateVersion == null) {
			showTips(4, "网络异常");
			return;
		} else {
			// Update info is "version|line1|line2|..."
			String[] info = mUpdateVersion.split("\\|");
			String strVersion = null;
			if (info != null && info.length > 1) {
				strVersion = info[0];
			}
			if (mCurrentVersion != null && strVersion != null) {
				// Only a positive result from Util.compareVersion(update, current) opens the
				// update dialog. Zero or negative shows the up-to-date tip.
				if (Util.compareVersion(strVersion, mCurrentVersion) > 0) {
					showUpdateDialog(mUpdateVersion);
				} else {
					showTips(3, "已经是最新版本");
					return;
				}
			} else {
				showTips(3, "已经是最新版本");
				return;
			}
		}
	}
	
	/**
	 * Any exception from the package lookup is caught and yields null.
	 */
	private String getAppVersion() {
		String versionName = null;
		try {
			versionName = mySelf.getPackageManager().getPackageInfo(mySelf.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
	
	private void showUpdateDialog(String updateInfo) {
		// Every part after the version becomes its own line. "2.1.0|fix a|fix b" gives strInfo
		// "fix a\nfix b\n". updateApp only calls this when there are at least two parts.
		String[] info = updateInfo.split("\\|");
		String strVersion = "";
		String strInfo = "";
		if (info != null && info.length > 1) {
			strVersion = info[0];
			for (int i = 1; i < info.length; i++) {
				strInfo += info[i] + "\n";
			}
		}
		UpdateAppDialog dialog = new UpdateAppDialog(mySelf, 
				"发现新版本 " + strVersion + ",请更新！", 
				strInfo
				+ "\n如果更新失败，请至\nwww.usedcarprice.example 下载更新", 
				new Handler() {
			public void handleMessage(Message msg) {
				// Code 1 starts UpdateService with a "url" extra. The URL is a fixed host prefix
				// plus the path GPJApplication reads from metadata under "android".
				if (msg.what == 1) {
					Intent intent = new Intent();
					intent.setClass(mySelf, UpdateService.class);
					intent.putExtra("url", "http://www.usedcarprice.example" + GPJApplication.getInstance().getApiUrlFromMeta("android"));
					startService(intent);
				}
			}
		});
		dialog.show();
	}
	
	@Override
	public void onDataJsonError(String errorMessage) {
		// An error from any pending request dismisses the shared dialog and shows its message. The
		// other requests may still complete afterwards.
		loadingDialog.dismiss();
		showTips(4, errorMessage);
	}
	
	@Override
	public void onDataJsonUpdate(final JSONObject json) {
		// Results are applied after a fixed 3 second delay, on the main thread (tips need it)
		Runnable task = new Runnable() {
			@Override
			public void run() {
				loadingDialog.dismiss();
				if (json != null) {
					// One response may carry several keys, and each is handled on its own. If a
					// value is not an array, getJSONArray throws and neither the field nor the
					// file is updated for that key.
					if (json.has("brand")) {
						try {
							mBrandJson = json.getJSONArray("brand");
							if (mBrandJson != null) {
							    mCategoryData.LoadBrandData(mBrandJson);
							}
							FileUtils file = new FileUtils();
		        			file.write2SDFromBytes(GPJApplication.
		        					getInstance().getRootPath(), 
		        					"mobile_brands", mBrandJson.toString().getBytes());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (json.has("hot_brand")) {
						try {
							mHotBrandJson = json.getJSONArray("hot_brand");
							if (mHotBrandJson != null) {
							    mCategoryData.LoadHotBrandData(mHotBrandJson);
							}
							FileUtils file = new FileUtils();
		        			file.write2SDFromBytes(GPJApplication.
		        					getInstance().getRootPath(), 
		        					"mobile_hot_brands", mHotBrandJson.toString().getBytes());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (json.has("model")) {
						try {
							mModelJson = json.getJSONArray("model");
							if (mModelJson != null) {
							    mCategoryData.LoadModelData(mModelJson);
							}
							FileUtils file = new FileUtils();
		        			file.write2SDFromBytes(GPJApplication.
		        					getInstance().getRootPath(), 
		        					"mobile_models", mModelJson.toString().getBytes());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Cities go into both CityData and CityInfo, and the array is saved under the
					// file name "city".
					if (json.has("cities")) {
						try {
							mCityJson = json.getJSONArray("cities");
							if (mCityJson != null) {
								mCityData.LoadCityData(mCityJson);
								mCityInfo.LoadCityData(mCityJson);
							}
							FileUtils file = new FileUtils();
		        			file.write2SDFromBytes(GPJApplication.
		        					getInstance().getRootPath(), 
		        					"city", mCityJson.toString().getBytes());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Shown for any non-null response, even one carrying none of the four keys.
					showTips(3, "更新成功");
				}
			}
		};
		// The Handler binds to the looper of the thread running this callback, and each response
		// schedules its own task.
		new Handler().postDelayed(task, 3000);
	}
}
