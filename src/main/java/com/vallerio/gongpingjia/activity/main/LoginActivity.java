/*
 * Login screen: checks that a phone number and password were entered, then calls UserManager.login
 * behind a loading dialog. On success it opens HomeActivity with the user's phone and finishes; on
 * error it shows the returned message. A "phone" extra pre-fills the number field. Focusing either
 * input hides the logo, and tapping the banner restores it and closes the keyboard. Other controls
 * open password recovery, registration via ConfirmActivity, or the dialer. Back must be pressed
 * twice within two seconds to end the process.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.newmain.ConfirmActivity;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.utility.Utils;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class LoginActivity extends BaseActivity {
	/**
	 * Lets the anonymous listeners below refer to the activity.
	 */
	private LoginActivity mySelf = this;

	private Button mSubmitButton = null;

	private EditText phone_txt = null;
	private EditText pwd_txt = null;
	private TextView forget_pwd_txt = null;
	private RelativeLayout register_layout;
	private RelativeLayout call_phone_layout;
	private LoadingDialog loadingDialog;
	private UserManager mUserManager = null;
	private ImageView bg_logo;
	private RelativeLayout bannerLayout;
	/**
	 * Together with exitTimeFlag, holds the double-press state used by onKeyDown.
	 */
	private boolean exitFirstClk = true;
	private Date exitTimeFlag = new Date();
	/**
	 * Defaults to empty so the field is blank when no "phone" extra arrives.
	 */
	private String phone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		initBase(this);
		mSubmitButton = (Button)findViewById(R.id.submitButton);
		phone_txt = (EditText)findViewById(R.id.phone_txt);
		pwd_txt = (EditText)findViewById(R.id.pwd_txt);
		forget_pwd_txt = (TextView)findViewById(R.id.forget_pwd_txt);
		register_layout = (RelativeLayout)findViewById(R.id.register_layout);
		call_phone_layout = (RelativeLayout)findViewById(R.id.call_phone_layout);
		bg_logo = (ImageView)findViewById(R.id.bg_logo);
		bannerLayout = (RelativeLayout)findViewById(R.id.bannerLayout);
		
		bannerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 收起输入法
				Utils.autoCloseKeyboard(mySelf,bannerLayout);
				// Clearing focus matters: a field that keeps focus would not fire its focus
				// listener again, so the logo would stay visible on the next tap.
				bg_logo.setVisibility(View.VISIBLE);
				phone_txt.clearFocus();
				pwd_txt.clearFocus();
			}
		});
		
		// Starts with no field focused so the logo is visible until the user taps an input.
		phone_txt.clearFocus();
		pwd_txt.clearFocus();
		
		phone_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					bg_logo.setVisibility(View.GONE);
				}
			}
		});
		pwd_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					bg_logo.setVisibility(View.GONE);
				}
			}
		});
		
		mUserManager = new UserManager(this);
		GPJApplication.getInstance().setLoginActivity(mySelf);
		
		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
		
		Bundle b = getIntent().getExtras();
		// Only the "phone" key is read, and a missing bundle leaves the default.
		if (b != null) {
			if (b.containsKey("phone")) {
				this.phone = b.getString("phone");
			}
		}
		phone_txt.setText(this.phone);

		mSubmitButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String strAccount = phone_txt.getText().toString();
				String strPassword = pwd_txt.getText().toString();

				// The phone is checked first, so with both fields empty only the phone prompt
				// appears and no request is sent.
				if(phone_txt.getText()==null || strAccount.isEmpty() || strAccount==null || strAccount.equals(""))
				{
					showTips(2, "请输入手机号码");
					return ;
				}
				if(pwd_txt.getText()==null || strPassword.isEmpty() || strPassword==null || strPassword.equals(""))
				{
					showTips(2, "请输入密码");
					return ;
				}
				
				// A new dialog is made on each submit and kept in the field so both callbacks can
				// dismiss it.
				loadingDialog = new LoadingDialog(mySelf, "登录中...");
				loadingDialog.show();
				
				// The keyboard is closed before the request so the dialog is not covered.
				Utils.autoCloseKeyboard(mySelf,mSubmitButton);
				
				mUserManager.login(strAccount, strPassword, new UserManager.OnLoginResponse() {
					
					@Override
					public void onLoginSuccess(UserManager user) {
						loadingDialog.dismiss();
						Intent intent = new Intent(mySelf, HomeActivity.class);
						intent.putExtra("phone", user.getPhone());
						startActivity(intent);
						mySelf.finish();
						// Runs after the home screen is started and this one finished, clearing
						// the loading-login flag on the application.
						GPJApplication.getInstance().setLoadingLogin(false);
						
					}
					
					@Override
					public void onLoginError(String msg) {
						// The dialog is dismissed first, as on success, so the user can retry.
						loadingDialog.dismiss();
						showTips(4, msg);
						
					}
				});
			}

		});



		forget_pwd_txt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mySelf, ForgetPwdActivity.class);
				startActivity(intent);
			}
		});

		register_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mySelf, ConfirmActivity.class);
				startActivity(intent);
			}
		});

		call_phone_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the number in the dialer and places no call, so no
				// call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + "4000000000"));
				startActivity(intent);	
			}
		});

	}

	/**
	 * Lets code holding this instance close the screen.
	 */
	public void close(){
		mySelf.finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {    
			Date exitTimeNew = new Date();
			// Example: a first Back at t=0 shows the tip and records the time. A second Back at
			// t=1500 ms exits, while one at t=2500 ms counts as a new first press and restarts the
			// two-second window.
			if (exitFirstClk == false && (exitTimeNew.getTime()-exitTimeFlag.getTime()) <= 2000) {
				// HomeActivity is finished if registered before System.exit(0) ends the whole
				// process.
				if (null!=GPJApplication.getInstance().getHomeActivity()) {
					GPJApplication.getInstance().getHomeActivity().finish();
				}
				System.exit(0); 	
			}else{
				showTips(2,"再按一次后退键退出程序"); 
				exitTimeFlag=exitTimeNew;
				exitFirstClk = false;
			}
			// Back is always consumed here, so the superclass never handles it.
			result = true;
		}else if(keyCode==KeyEvent.KEYCODE_ENTER) {
			// Enter shows the same tip but leaves the exit timer and flag untouched.
			showTips(2,"再按一次后退键退出程序"); 
			result = true;
		}
		else{
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	} 
	
	@Override
	public void onPause() {
		super.onPause();		 
		// Pairs with MobclickAgent.onResume so each visit to this screen is counted as an
		// analytics session.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}	
}
