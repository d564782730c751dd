/*
 * Runs the sign-up screen, where the user enters a phone number, a password and an SMS captcha.
 * Asking for a captcha disables its button and starts a 60-second TimeCount, which shows the
 * seconds left and re-enables the button at the end. Submitting checks each field and then calls
 * UserManager.Register. On success it calls login with the same phone and password, opens
 * HomeActivity and finishes. A phone number passed in the intent locks the phone field and starts
 * the countdown at once, and it also decides whether the login and confirm screens are closed
 * afterwards.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.utility.Utils;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class RegisterActivity extends BaseActivity {
	private Button mSubmitButton                    = null;
	private EditText phone_txt                      = null;
	private EditText pwd_txt                        = null;
	private EditText captcha_txt                    = null;
	private UserManager mUserManager                = null;
	/**
	 * Holds the "phone" intent extra and stays "" when the extra is absent; a non-empty value is
	 * checked again after login.
	 */
	private String phone                            = "";
	private Button getcaptchaButton                 = null;
	private TimeCount time                          = null;
	private LoadingDialog loadingDialog             = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initBase(RegisterActivity.this);
		
		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
		
		getcaptchaButton = (Button)findViewById(R.id.getcaptchaButton);
		mSubmitButton = (Button) findViewById(R.id.submitButton);
		phone_txt = (EditText) findViewById(R.id.phone_txt);
		pwd_txt = (EditText) findViewById(R.id.pwd_txt);
		captcha_txt = (EditText) findViewById(R.id.captcha_txt);
		mUserManager = new UserManager(this);
		// Runs 60000 ms with a 1000 ms tick; onTick divides by 1000, so 45300 ms left shows as
		// "45秒".
		time = new TimeCount(60000, 1000);
		
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("phone"))
		{
			phone = b.getString("phone");
		}
		
		phone_txt.setText(phone);
		// A supplied number cannot be edited, and the countdown starts without any captcha request
		// being made here.
		if(!phone.equals("")){
			phone_txt.setEnabled(false);
		}
		else{
			phone_txt.setEnabled(true);
		}
		if(!phone.equals(""))
		{
			getcaptchaButton.setEnabled(false);
			time.start();
		}
		
		getcaptchaButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				captcha_txt.setText("");
				captcha_txt.setFocusable(true);
				captcha_txt.setFocusableInTouchMode(true);
				captcha_txt.requestFocus();
				// An empty number after trimming leaves the button enabled and only shows a tip,
				// so no request is sent.
				final String strAccount = phone_txt.getText().toString().trim();
				if(strAccount.equals(""))
				{
					getcaptchaButton.setEnabled(true);
					showTips(2, "请输入手机号码");
				}else
				{
					// The button is disabled and the timer started before the request, so more
					// taps cannot send another request while the first is pending.
					getcaptchaButton.setEnabled(false);
					time.start();
					mUserManager.GetRegCaptcha(strAccount, new UserManager.OnGetRegCaptchaResponse() {
						
						@Override
						public void onGetRegCaptchaSuccess() {
							showTips(4, "验证码已发送到您的手机中，请注意查收");
						}
						
						@Override
						public void onGetRegCaptchaError(String errorMessage) {
							// On failure the countdown is stopped and the button is restored at
							// once, so the user can retry without waiting 60 seconds.
							time.cancel();
							getcaptchaButton.setEnabled(true);
							getcaptchaButton.setText("获取验证码");
							showTips(4, errorMessage);
						}
					});
				}
			}
		});
		
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String strAccount = phone_txt.getText().toString();
				if (phone_txt.getText() == null || strAccount.isEmpty() || strAccount == null || strAccount.equals(""))
				{
					showTips(2, "请输入手机号码");
					return;
				}
				final String strPassword = pwd_txt.getText().toString();
				if (pwd_txt.getText() == null || strPassword.isEmpty() || strPassword == null || strPassword.equals(""))
				{
					showTips(2, "请输入密码");
					return;
				}
				// Both bounds are inclusive: 5 characters is rejected, 6 and 20 pass, and 21 is
				// rejected.
				if (strPassword.length() < 6 || strPassword.length() > 20)
				{
					showTips(2,"");
					return;
				}
				
				String strCaptcha = captcha_txt.getText().toString();
				if (captcha_txt.getText() == null || strCaptcha.isEmpty() || strCaptcha == null || strCaptcha.equals(""))
				{
					showTips(2, "请输入验证码");
					return;
				}
				Utils.autoCloseKeyboard(RegisterActivity.this, getcaptchaButton);
				// The loading dialog is kept in a field so that each later callback can dismiss
				// it.
				loadingDialog = new LoadingDialog(RegisterActivity.this, "注册中...");
				loadingDialog.show();
				mUserManager.Register(strAccount, strPassword,strCaptcha ,new UserManager.OnRegistResponse() {
					public void onRegistSuccess() {
						loadingDialog.dismiss();
						// After registration succeeds, the field gets a second dialog that covers
						// the login step.
						loadingDialog = new LoadingDialog(RegisterActivity.this, "登陆中...");
						loadingDialog.show();
						Utils.autoCloseKeyboard(RegisterActivity.this, mSubmitButton);
						// Logs in with the credentials just registered; they are final so that the
						// nested callbacks can capture them.
						mUserManager.login(strAccount, strPassword,new UserManager.OnLoginResponse() {
							public void onLoginSuccess(UserManager user) {
								loadingDialog.dismiss();
								Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
								intent.putExtra("phone",user.getPhone());
								startActivity(intent);
								// Only when no phone came in the intent, this closes the login and
								// confirm activities held by GPJApplication, each one if it is
								// non-null.
								if(phone.equals("")){
								if(GPJApplication.getInstance().getLoginActivity() != null)
									GPJApplication.getInstance().getLoginActivity().close();
								if(GPJApplication.getInstance().getConfirmActivity() != null)
									GPJApplication.getInstance().getConfirmActivity().finish();
								}
								// Clears the application's loading-login flag, which
								// SplashActivity sets before it opens LoginActivity.
								GPJApplication.getInstance().setLoadingLogin(false);
								finshActivity();
							}
							public void onLoginError(String msg) {
								loadingDialog.dismiss();
								showTips(4, msg);
							}
						});
					}

					public void onRegistError(String errorMessage) {
						loadingDialog.dismiss();
						// A failed registration clears the captcha and the password but keeps the
						// phone number for the retry.
						captcha_txt.setText("");
						pwd_txt.setText("");
						showTips(4, errorMessage);
					}
				});
			}
		});

	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * A countdown bound to getcaptchaButton: each tick keeps the button disabled and shows the
	 * whole seconds left, and the finish re-enables it with a resend label.
	 */
	class TimeCount extends CountDownTimer {        
        public TimeCount(long millisInFuture, long countDownInterval) {   
            super(millisInFuture, countDownInterval);
        }
        
        @Override   
        public void onFinish() {
            getcaptchaButton.setText("重新发送");
            getcaptchaButton.setEnabled(true);
        }   
   
        @Override
        public void onTick(long millisUntilFinished){
            getcaptchaButton.setEnabled(false);
            getcaptchaButton.setText(millisUntilFinished / 1000 + "秒");
        }
     }
	

	@Override
	public void onPause() {
		super.onPause();
		// MobclickAgent pauses and resumes the analytics session in step with the activity
		// lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
