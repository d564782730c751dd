/*
 * Shows the full-screen splash and tries an automatic login with the user info that UserManager
 * has saved. A successful login goes through loadHome. A failed login, or no saved user, goes
 * through loadLogin. Both wait 4000 ms on the handler before choosing a screen. The help screen
 * comes first on the first start; otherwise it is HomeActivity or LoginActivity, and then the
 * splash finishes. The activity registers itself with GPJApplication, and the splash image is
 * replaced when the download callback delivers a readable bitmap.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDownloadFile;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.FileUtils;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends BaseActivity implements  NetDownloadFile.OnNetDownloadFileListener{
	private ImageView mSplashImg                         = null;
	private NetDownloadFile mDownloadFile                = null;
	private SplashActivity mySelf                        = this;
	private final Handler mHandler                       = new Handler();
	private UserManager mUserManager                     = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		MobclickAgent.updateOnlineConfig(this);

		setContentView(R.layout.activity_splash_screen);
		GPJApplication.getInstance().setSplashActivity(this);
		mDownloadFile = new NetDownloadFile(this);
		
		Util.LogD("splashActivity app_guide_img = " + GPJApplication.getInstance().getApiUrlFromMeta("app_guide_img"));

		mSplashImg = (ImageView)findViewById(R.id.splash);
		mUserManager = new UserManager(this);
		// LoadUserInfo returns the instance to use from here on; null means no saved user, which
		// leads straight to loadLogin.
		mUserManager = mUserManager.LoadUserInfo();
		if (mUserManager !=null)
		{
			mUserManager.initUserManager(mySelf);
			// The saved phone and password are sent again, and the result picks the route.
			mUserManager.login(mUserManager.getPhone(), mUserManager.getPassword(), new UserManager.OnLoginResponse() {

				@Override
				public void onLoginSuccess(UserManager user) {
					loadHome();
				}
				
				@Override
				public void onLoginError(String msg) {
					loadLogin();					
				}
			});
		}
		else
		{
			loadLogin();
		}

	}
	
	public void loadHome()
	{
		// Returns the notification click result when the app was opened from a push. All three
		// branches below post the same delayed runnable.
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		if (click!= null)
		{
			String customContent = click.getCustomContent();
			if (customContent!= null && customContent.length() != 0)
			{
				mHandler.postDelayed(new Runnable() {
					public void run() {
						// The first start goes to HelpActivity instead of the home screen.
						if (Util.isFirstTimeStart(mySelf)) {
							startActivity(new Intent(SplashActivity.this, HelpActivity.class));
						} else {
							startActivity(new Intent(SplashActivity.this, HomeActivity.class));
						}

						// Finishing the splash keeps Back from returning to it.
						mySelf.finish();
					}
				}, 4000);
			}
			else
			{
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (Util.isFirstTimeStart(mySelf)) {
							startActivity(new Intent(SplashActivity.this, HelpActivity.class));
						} else {
							startActivity(new Intent(SplashActivity.this, HomeActivity.class));
						}
						mySelf.finish();
					}
				}, 4000);
			}
		}
		else
		{
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (Util.isFirstTimeStart(mySelf)) {
						startActivity(new Intent(SplashActivity.this, HelpActivity.class));
					} else {
						startActivity(new Intent(SplashActivity.this, HomeActivity.class));
					}
					mySelf.finish();
				}
			}, 4000);
		}
	}
	

	public void loadLogin()
	{
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		if (click!= null)
		{
			String customContent = click.getCustomContent();
			if (customContent!= null && customContent.length() != 0)
			{
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (Util.isFirstTimeStart(mySelf)) {
							startActivity(new Intent(SplashActivity.this, HelpActivity.class));
						} else {
							// The loading-login flag is set before LoginActivity opens;
							// RegisterActivity clears it after a successful login.
							GPJApplication.getInstance().setLoadingLogin(true);
							startActivity(new Intent(SplashActivity.this,
									LoginActivity.class));
						}

						mySelf.finish();
					}
				}, 4000);
			}
			else
			{
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (Util.isFirstTimeStart(mySelf)) {
							startActivity(new Intent(SplashActivity.this, HelpActivity.class));
						} else {
							GPJApplication.getInstance().setLoadingLogin(true);
							startActivity(new Intent(SplashActivity.this,
									LoginActivity.class));
						}
						mySelf.finish();
					}
				}, 4000);
			}
		}
		else
		{
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (Util.isFirstTimeStart(mySelf)) {
						startActivity(new Intent(SplashActivity.this, HelpActivity.class));
					} else {
						GPJApplication.getInstance().setLoadingLogin(true);
						startActivity(new Intent(SplashActivity.this,
								LoginActivity.class));
					}
					mySelf.finish();
				}
			}, 4000);
		}
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * A NetDownloadFile callback reads the saved file as a bitmap; when the read returns null, the
	 * current splash image stays.
	 */
	public void onDownloadUpdate(String path, String filename, String type, String id)
	{
		FileUtils fileUtils = new FileUtils();
		Bitmap bitmap = fileUtils.readFile2Bitmap(path, filename);
		if (bitmap != null)
		{
			mSplashImg.setImageBitmap(bitmap);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent resumes and pauses the analytics session together with this activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Sets the same loading-login flag and opens LoginActivity at once, with no delay and without
	 * finishing the splash.
	 */
	public void doLogin() {
		GPJApplication.getInstance().setLoadingLogin(true);
		startActivity(new Intent(SplashActivity.this,
				LoginActivity.class));
	}
}
