/*
 * Handles the first step of password recovery: the user enters a phone number, asks for a captcha,
 * then sends phone and captcha for checking. Asking for a captcha locks the captcha button and
 * starts a 60-second countdown that shows the seconds left on it. A failed captcha request stops
 * the countdown and frees the button at once. A successful check passes phone and captcha to
 * PwdNextActivity and closes this screen, while a failed one clears the captcha field.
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
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.utility.Utils;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class ForgetPwdActivity extends BaseActivity {

	private Button		 mNextButton		= null;
	private Button		 mGetCaptchaButton	= null;
	private EditText	 mAccountEditText	= null;
	private EditText	 mCaptchaEditText	= null;
	private UserManager	 mUserManager		= null;
	/**
	 * Countdown built in onCreate for 60000 ms with 1000 ms ticks; while it runs it keeps the
	 * captcha button disabled and shows the seconds left on it.
	 */
	private TimeCount	 time				= null;
	/**
	 * Replaced by a new dialog on every accepted press of the next button; the retrieve callbacks
	 * dismiss whichever dialog the field holds when they run.
	 */
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);
		initBase(this);
		mNextButton = (Button) findViewById(R.id.nextButton);
		mGetCaptchaButton = (Button) findViewById(R.id.getcaptchaButton);
		mAccountEditText = (EditText) findViewById(R.id.accountEditText);
		mCaptchaEditText = (EditText) findViewById(R.id.captchaEditText);
		mUserManager = new UserManager(this);
		time = new TimeCount(60000, 1000);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgetPwdActivity.this.finshActivity();
			}
		});

		mAccountEditText.requestFocus();
		mGetCaptchaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Makes the captcha field editable by touch, moves focus to it and clears any
				// earlier code, all before the account is checked.
				mCaptchaEditText.setFocusable(true);
				mCaptchaEditText.setFocusableInTouchMode(true);
				mCaptchaEditText.requestFocus();
				mCaptchaEditText.setText("");
				String strAccount = mAccountEditText.getText().toString().trim();
				// An empty or all-space account starts no request and no countdown, so the button
				// stays usable.
				if (strAccount.equals("")) {
					mGetCaptchaButton.setEnabled(true);
					showTips(2, "请输入手机号");
				} else {
					// Disabling the button and starting the countdown before the request goes out
					// stops repeated presses from sending more requests while the first is
					// pending.
					mGetCaptchaButton.setEnabled(false);
					time.start();
					mUserManager.GetPwdCaptcha(strAccount, new UserManager.OnGetPwdCaptchaResponse() {

						@Override
						public void onGetPwdCaptchaSuccess() {
						}

						@Override
						public void onGetPwdCaptchaError(String errorMessage) {
							// A failed request stops the countdown at once and restores the button
							// and its first label, so the user can retry without waiting out the
							// 60 seconds.
							time.cancel();
							mGetCaptchaButton.setEnabled(true);
							mGetCaptchaButton.setText("获取验证码");
							showTips(2, errorMessage);
						}
					});
				}
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String strAccount = mAccountEditText.getText().toString();
				if (mAccountEditText.getText() == null || strAccount.isEmpty() || strAccount == null || strAccount.equals("")) {
					showTips(2, "请输入手机号码");
				} else {
					final String strCaptcha = mCaptchaEditText.getText().toString();
					if (mCaptchaEditText.getText() == null || strCaptcha.isEmpty() || strCaptcha == null || strCaptcha.equals("")) {
						showTips(2, "请输入验证码");
					} else {
						Utils.autoCloseKeyboard(ForgetPwdActivity.this, mNextButton);
						loadingDialog = new LoadingDialog(ForgetPwdActivity.this);
						loadingDialog.show();
						mUserManager.RetrievePsw(strAccount, strCaptcha, new UserManager.OnRetrievePswResponse() {

							@Override
							public void onRetrievePswSuccess() {
                                loadingDialog.dismiss();
								Intent intent = new Intent();
								// PwdNextActivity gets both values under the keys phone and
								// captcha, and this screen is closed so going back does not return
								// to it.
								intent.putExtra("phone", strAccount);
								intent.putExtra("captcha", strCaptcha);
								intent.setClass(ForgetPwdActivity.this, PwdNextActivity.class);
								startActivity(intent);
								ForgetPwdActivity.this.finshActivity();
							}

							@Override
							public void onRetrievePswError(String errorMessage) {
								// Clearing the captcha makes the user enter a code again before
								// pressing next.
								mCaptchaEditText.setText("");
                                loadingDialog.dismiss();
								showTips(4, errorMessage);
							}
						});
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an options menu with no items.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking is paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created in onCreate on the main thread, so its callbacks run there too and may touch the
	 * captcha button directly.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mGetCaptchaButton.setText("重新发送");
			mGetCaptchaButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			mGetCaptchaButton.setEnabled(false);
			mGetCaptchaButton.setText(millisUntilFinished / 1000 + "秒");
		}
	}

}
