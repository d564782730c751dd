/*
 * Collects feedback text and submits it along with the saved user's email and phone through
 * UserManager.FeedBack. A loading dialog stays up until the callback arrives. On success the
 * screen closes and a thank-you tip shows; on error the screen stays open with the message. Text
 * shorter than six characters is rejected without a request.
 */
package com.vallerio.gongpingjia.activity.newmain;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.widget.LoadingDialog;

public class FeedBackActivity extends BaseActivity
{
    private FeedBackActivity mySelf = this;
    private Button mSubmitButton = null;
    private EditText mFeedBackEditText = null;
    private UserManager mUserManager = null;
    private LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.busi_feedback);
        initBase(this);
        mSubmitButton = (Button) findViewById(R.id.submitButton);
        mFeedBackEditText = (EditText) findViewById(R.id.feedbackEditText);
        Button btn_back = (Button)findViewById(R.id.btn_back);
        mUserManager = new UserManager(this);
        
        btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
        
        // Loaded once when the screen is created; if it is null, the feedback is sent with null
        // email and phone.
        final UserManager savedUser = mUserManager.LoadUserInfo();
        mSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Counts characters; e.g. five characters shows the tip, six submits.
                if (mFeedBackEditText.getText().length() >= 6 && mFeedBackEditText.getText().toString().length() >= 6)
                {
                    // A new dialog for each submit; the callbacks dismiss the one stored in this
                    // field.
                    loadingDialog = new LoadingDialog(mySelf, "反馈中...");
                    loadingDialog.show();
                    String email = savedUser == null ? null : savedUser.getEmail();
                    String phone = savedUser == null ? null : savedUser.getPhone();
                    mUserManager.FeedBack(email, phone, mFeedBackEditText.getText().toString(), new UserManager.OnFeedBackResponse()
                    {
                        @Override
                        public void onFeedBackSuccess()
                        {
                        	            loadingDialog.dismiss();
                        	            finshActivity();
						   				showTips(3, "反馈成功，感谢您的支持");
                        }

                        @Override
                        public void onFeedBackError(String errorMessage)
                        {
                        			loadingDialog.dismiss();
						   				showTips(4, errorMessage);
                        }
                    });
                }
                else
                {
			   		showTips(2, "请输入至少6个字");
                }
            }
        });
    }
}
