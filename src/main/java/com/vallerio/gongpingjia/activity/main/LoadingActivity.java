/*
 * Shows a semi-transparent loading screen and, each time it resumes, checks whether it was opened
 * by tapping a push notification. The notification's custom content is parsed as JSON with keys
 * "t" and "i": types "a" and "b" lead to RecmdCarDetailActivity with "i" passed as "car_id", and
 * type "c" leads to RecmdCarActivity. If isRunning finds another task of this package, the target
 * screen is started directly. Otherwise flags are stored on GPJApplication and SplashActivity is
 * started so a normal launch can act on them. Either redirect finishes this screen.
 */
package com.vallerio.gongpingjia.activity.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.detail.RecmdCarDetailActivity;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {
	private LoadingActivity mySelf = this;
	private RelativeLayout loading_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_main);
		// Stores this instance on the application singleton as soon as it is created.
		GPJApplication.getInstance().setLoadingActivity(mySelf);
		this.loading_layout = (RelativeLayout)findViewById(R.id.loading_layout);
		// Alpha 200 out of 255 leaves the background about 78% opaque, so what lies behind it
		// shows through faintly.
		this.loading_layout.getBackground().setAlpha(200);
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Replaces the stored intent so a later getIntent() sees the newest launch when this
		// instance is reused rather than recreated.
		setIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();	 
		// Paired with onActivityStarted in onResume, so every resume and pause is reported to the
		// push library.
		XGPushManager.onActivityStoped(this);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		// A non-null result carries the clicked notification, and its custom content is the JSON
		// string handled below.
		XGPushClickedResult message=XGPushManager.onActivityStarted(this);
		if (null!=message) {
			String custmString = message.getCustomContent();
			if (null!=custmString && custmString.length()!=0) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(custmString);
					// Both keys must be present and non-null, otherwise nothing happens and the
					// loading screen stays up.
					if (jsonObj.isNull("t") || jsonObj.isNull("i")) {

					}else{
						String jsonType= jsonObj.getString("t");
						String jsonId  = jsonObj.getString("i");	
						if (jsonType.equals("a") || jsonType.equals("b")) {
							// Example: {"t":"a","i":"123"} with action type 0 opens the detail
							// page for car "123". An empty id or another action type does nothing.
							if (message.getActionType()==0L && !jsonId.equals("")) {
								//跳转到 车辆详情页面
								if (isRunning(this.mySelf)) { 
									Intent intent = new Intent();
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("car_id",jsonId);
									intent.setClass(mySelf,RecmdCarDetailActivity.class);
									this.mySelf.startActivity(intent);
									// Finishing removes the loading screen so it does not remain
									// behind the opened page.
									this.mySelf.finish();
								}else{
									// The flag and car id ride on the application singleton across
									// the splash launch, because this intent carries no extras.
									GPJApplication.getInstance().setPushMsgRecCarDetail(true);
									GPJApplication.getInstance().setPushMsgRecCarDetailCarId(jsonId);
									Intent intent = new Intent(this.mySelf,SplashActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									this.mySelf.startActivity(intent);
									this.mySelf.finish();
								}
							}
						}else if(jsonType.equals("c")){
							// Type "c" also requires a non-empty id, even though the list screen
							// is given no id.
							if (message.getActionType()==0L && !jsonId.equals("")) {
								//跳转到 推荐车辆列表
								if (isRunning(this.mySelf)) { 
									Intent intent = new Intent();
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setClass(mySelf,RecmdCarActivity.class);
									this.mySelf.startActivity(intent);
									this.mySelf.finish();
								}else{
									GPJApplication.getInstance().setPushMsgRecCarList(true);
									Intent intent = new Intent(this.mySelf,SplashActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									this.mySelf.startActivity(intent);
									this.mySelf.finish();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		// Runs on every resume, whether or not a notification was handled.
		MobclickAgent.onResume(this);
	}

	/**
	 * Checks at most 100 tasks. Returns true as soon as one has this package as its top or base
	 * activity, not counting the task this screen started alone (its base is this screen).
	 */
	private boolean isRunning(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);

		boolean isAppRunning = false;
		// Must match the app's package name, or no task ever matches and every redirect goes
		// through SplashActivity.
		final String MY_PKG_NAME = "com.vallerio.gongpingjia";
		for (ActivityManager.RunningTaskInfo info : list) {
			if ((info.topActivity.getPackageName().equals(MY_PKG_NAME) || info.baseActivity.getPackageName().equals(MY_PKG_NAME))
					&& !info.baseActivity.getClassName().equals(LoadingActivity.class.getName())) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		if (keyCode == KeyEvent.KEYCODE_BACK) {    
			// Back returns false without being passed to the superclass.
			return false; 
		}
		else{
			return super.onKeyUp(keyCode, event);
		}
	} 

	public void goLoading(){
		// Unlike the push redirects, this adds no NEW_TASK flag and does not finish this screen.
		Intent intent = new Intent(mySelf, SplashActivity.class);
		startActivity(intent);	
	}
}
