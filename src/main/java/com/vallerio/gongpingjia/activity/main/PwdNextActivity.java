/*
 * Collects a new password twice and sends it to UserManager.ResetPsw, together with the phone
 * number and captcha passed in the starting intent's extras. The submit handler checks the input
 * in order: both fields filled, then length, then match. Only after all three pass does it show a
 * loading dialog and make the request. The callback dismisses the dialog and then either closes
 * the screen or shows the error text.
 */
package com.vallerio.gongpingjia.activity.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class PwdNextActivity extends BaseActivity {

	private Button mSubmitButton = null; // 确认按钮
	private EditText mPassword1EditText = null; // 密码输入框
	private EditText mPassword2EditText = null; // 重复密码输入框	
	private UserManager mUserManager = null; // 用户管理类	
	private String phone = null; // 要找回用户的手机号
	private String captcha = null; // 验证码
	
	private LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwdnext);
		initBase(this);		

		// 获取界面中各组件的实例
		mSubmitButton = (Button)findViewById(R.id.okButton);
		mPassword1EditText = (EditText)findViewById(R.id.password1EditText);
		mPassword2EditText = (EditText)findViewById(R.id.password2EditText);
		//获取上个界面传入的数据
		mUserManager = new UserManager(this); // 用户登录信息管理类
		Bundle bundle = getIntent().getExtras();
		// The extras are read once here and kept for the reset request; nothing on this screen
		// changes them.
		phone = bundle.getString("phone");
		captcha = bundle.getString("captcha");
		
		//返回
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finshActivity();
				
			}
		});
		
		
		// 确认按钮监听
		mSubmitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {		
				String strPassword1 = mPassword1EditText.getText().toString();
				String strPassword2 = mPassword2EditText.getText().toString();
				if ((mPassword1EditText.getText() == null) ||
						strPassword1.isEmpty() || 
						(strPassword1 == null) ||
						strPassword1.equals("") ||
						(mPassword2EditText.getText() == null) ||
						strPassword2.isEmpty() || 
						(strPassword2 == null) ||
						strPassword2.equals(""))
				{
					showTips(2,
							"请输入密码");
				}
				else if ((strPassword1.length() < 6) ||
						(strPassword1.length() > 20))
				{
					// The bounds are inclusive: 5 or 21 characters are refused, while 6 and 20
					// pass. Only the first field's length is checked, and the match test below
					// covers the second.
					showTips(2,
							"密码长度应在6-20之间，请重新输入");
					mPassword1EditText.setText("");
					mPassword2EditText.setText("");
				}
				else if (!strPassword1.equals(strPassword2))
				{
					showTips(2,
							"两次输入的密码不一致，请重新输入");
					// Both fields are emptied after a length or match error, so the user retypes
					// both.
					mPassword1EditText.setText("");
					mPassword2EditText.setText("");				
				}
				else
				{
					// 调用用户管理类中的重置密码接口
					loadingDialog = new LoadingDialog(PwdNextActivity.this,"提交请求...");
					loadingDialog.show();
					// Both entries go to the server even though they are already known to be equal
					// here.
					mUserManager.ResetPsw(phone, captcha, strPassword1,strPassword2,
							new UserManager.OnResetPswResponse()
					{
						@Override
						public void onResetPswSuccess() {
							loadingDialog.dismiss();
							showTips(2, "密码修改成功");

							// After success, finish closes this screen. On error the screen stays
							// open with the typed input kept.
							finish();
						}

						@Override
						public void onResetPswError(String errorMessage) {
							loadingDialog.dismiss();
							showTips(2, errorMessage);
						}					
					});
				}			
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the options menu empty.
		return true;
	}


	@Override
	public void onResume() {
		// This call is paired with the one in onPause, so each visit to this page is counted from
		// resume to pause.
		super.onResume();
		// 友盟的页面统计
		MobclickAgent.onResume(this);
	}
	 
	@Override
	public void onPause() {
		super.onPause();
		// 友盟的页面统计
		MobclickAgent.onPause(this);
	}
}
