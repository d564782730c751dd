/*
 * Lets a logged-in user change their password. The submit handler checks the three fields locally
 * and then passes the trimmed values to UserManager.ModifyPsw along with a response callback. On
 * success, the callback shows a tip and clears the stored UserManager object from preferences. It
 * then registers push again, opens LoginActivity, and finishes the home and settings screens held
 * by GPJApplication, and then this one. On error, it only dismisses the loading dialog and shows
 * the returned message, so the user stays on this screen with the fields unchanged.
 */
package com.vallerio.gongpingjia.activity.newmain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.main.LoginActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.PreferenceUtils;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

public class ModifyPasswdActivity extends BaseActivity {

    /**
     * Lets the anonymous listeners below refer to the activity, because inside them `this` is the
     * listener.
     */
    private ModifyPasswdActivity mySelf = this;
    private Button mSubmitButton = null;
    private EditText old_txt = null, new_pwd_txt = null,
            confirm_new_pwd_txt = null;
    private UserManager mUserManager = null;
    private LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.busi_modifypasswd);
        mSubmitButton = (Button) findViewById(R.id.okButton);

        old_txt = (EditText) findViewById(R.id.old_txt);
        new_pwd_txt = (EditText) findViewById(R.id.new_pwd_txt);
        confirm_new_pwd_txt = (EditText) findViewById(R.id.confirm_new_pwd_txt);
        // Created before the listeners are attached, so the submit handler always finds a
        // UserManager when it runs.
        mUserManager = new UserManager(this);
        initBase(this);
        Button back_layout = (Button) findViewById(R.id.btn_back);
        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finshActivity();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checks run in order: empty old password, empty new password, then mismatch.
                // Only the first failure shows a tip. Both sides of the comparison are trimmed, so
                // "abc " and "abc" match. An empty confirmation with a non-empty new password
                // fails the mismatch check.
                if (old_txt.getText().toString().trim().equals("")) {
                    showTips(2, "旧密码不能为空");
                } else if (new_pwd_txt.getText().toString().trim().equals("")) {
                    showTips(2, "新密码不能为空");
                } else if (!confirm_new_pwd_txt.getText().toString().trim()
                        .equals(new_pwd_txt.getText().toString().trim())) {
                    showTips(2, "新密码和确认密码不一致");
                } else {
                    // A new dialog is made on each valid press and stored in the field. Both
                    // callbacks dismiss whatever the field holds when the response arrives.
                    loadingDialog = new LoadingDialog(mySelf, "修改密码...");
                    loadingDialog.show();

                    // The values are trimmed again here, so surrounding spaces are never sent. The
                    // confirmation is sent as well, even though it already equals the new
                    // password.
                    mUserManager.ModifyPsw(old_txt.getText().toString().trim(),
                            new_pwd_txt.getText().toString().trim(),
                            confirm_new_pwd_txt.getText().toString().trim(),
                            new UserManager.OnModifyPswResponse() {
                                @Override
                                public void onModifySuccess() {
                                    loadingDialog.dismiss();
                                    showTips(3, "密码修改成功，请重新登录");
                                    // Drop the stored user so the next start requires a fresh login
                                    PreferenceUtils mPreferenceUtils = new PreferenceUtils(
                                            mySelf);
                                    mPreferenceUtils
                                            .clearObject(UserManager.class);
                                    // Passes an empty account argument. The callbacks only log the
                                    // outcome, and the navigation below does not wait for them.
                                    XGPushManager.registerPush(mySelf, "",
                                            new XGIOperateCallback() {
                                                @Override
                                                public void onSuccess(Object data, int flag) {
                                                    Util.LogD("TPush 注册成功，设备token为：" + data);
                                                }

                                                @Override
                                                public void onFail(Object data, int errCode, String msg) {
                                                    Util.LogD("TPush 注册失败，错误码：" + errCode + ",错误信息：" + msg);
                                                }
                                            });
                                    // Login is started first. Then the home and settings screens
                                    // are finished if GPJApplication holds them (each may be
                                    // null), and this screen is finished last.
                                    startActivity(new Intent().setClass(mySelf,
                                            LoginActivity.class));
                                    if (GPJApplication.getInstance()
                                            .getHomeActivity() != null) {
                                        GPJApplication
                                                .getInstance()
                                                .getHomeActivity()
                                                .finish();
                                    }
                                    if (GPJApplication.getInstance()
                                            .getSettingActivity() != null) {
                                        GPJApplication
                                                .getInstance()
                                                .getSettingActivity()
                                                .finish();
                                    }
                                    mySelf.finish();
                                };

                                // Nothing is cleared on failure, so the user can edit the fields
                                // and submit again.
                                public void onModifyError(String errorMessage) {
                                    loadingDialog.dismiss();
                                    showTips(4, errorMessage);
                                };
                            });
                }
            }
        });
    }
}
