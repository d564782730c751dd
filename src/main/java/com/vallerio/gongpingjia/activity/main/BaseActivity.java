/*
 * Base class for the screens: initBase stores the activity that is later used for finishing,
 * starting for a result, toasts and analytics, and it locks the screen to portrait. Subclasses
 * must call initBase in onCreate before onResume runs, because onResume and onPause pass the
 * stored activity to MobclickAgent. showTips reuses one static TipsToast across all screens.
 */
package com.vallerio.gongpingjia.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.TipsToast;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity{
	/**
	 * Static, so every screen shares one toast; it is created with the first caller's context.
	 */
	private static TipsToast tipsToast; 
	private Activity ac;
	private BaseActivity mySelf = this;
	private TextView tips_title_txt;
	private RelativeLayout loading_layout;
	private ProgressBar loadingPb;
	public void initBase(Activity acitvity){
		ac = acitvity;
		// This stays null when the layout has no loading_pb, and showLoading and hideLoading then
		// do nothing.
		loadingPb = (ProgressBar)mySelf.findViewById(R.id.loading_pb);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	public void showLoading(){
		if(loadingPb != null){
			loadingPb.setVisibility(View.VISIBLE);
		}
		
	}
	public void hideLoading(){
		if(loadingPb != null){
			loadingPb.setVisibility(View.GONE);
		}
	}
	public void showSubmitLoading(String title){
		if(tips_title_txt != null && loading_layout != null){
			tips_title_txt.setText(title);
			loading_layout.setVisibility(View.VISIBLE);
		}
	}
	public void hideSubmitLoading(){
		if(loading_layout != null){
			loading_layout.setVisibility(View.GONE);
		}
	}
	/**
	 * This overload with a request code starts the screen for a result through the stored
	 * activity.
	 */
	public void startActivity(Intent intent,int requestCode){
		ac.startActivityForResult(intent, requestCode);
    }
	/**
	 * Finishes the stored activity and sets RESULT_CANCELED with an empty intent.
	 */
	public void finshActivity(){
		ac.finish();
		Intent intent = new Intent();
	    this.setResult(Activity.RESULT_CANCELED, intent);         
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(ac != null){
				ac.finish();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	public void showTips(int type,String msg){
		try{
			int resId;
			// Type 1 gives success, 2 warning and 3 smile, and any other value gives the error
			// icon; the subclasses pass 4 for errors.
			if(type == 1){
				resId = R.drawable.tips_success;
			}else if(type == 2){
				resId = R.drawable.tips_warning;
			}else if(type == 3){
				resId = R.drawable.tips_smile;
			}
			else{
				resId = R.drawable.tips_error;
			}
			if(tipsToast != null){
				// Below API 14 the shared toast is cancelled before being shown again; on newer
				// versions it is simply reused.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					tipsToast.cancel();
				}
			}else{
				if(ac == null){
					tipsToast = TipsToast.makeText(
			    			getApplication().getBaseContext(), msg, Toast.LENGTH_SHORT);
				}else{
					tipsToast = TipsToast.makeText(
							ac, msg, Toast.LENGTH_SHORT);
				}
			}
			// The icon and text are set after show on the shared instance, which also updates a
			// toast that is already showing.
			tipsToast.show();
			tipsToast.setIcon(resId);
			tipsToast.setText(msg);
		}catch(Exception e){
			Util.LogE("出价车源提示框异常："+e.getMessage());
		}
    }
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(ac);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(ac);
	}
	public void onDestory(){
		super.onDestroy();
	}
}
