/*
 * Shows a title and message passed in at construction and reports the user's answer to the
 * caller's Handler. yes_btn sends what 1 and no_btn sends what 2, neither with data. Each button
 * dismisses the dialog after posting. A tap outside dismisses it with no Message at all, so the
 * receiver must allow for getting nothing.
 */
package com.vallerio.gongpingjia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;

/**
 * 自定义提示框，带取消和确认按钮
 */
public class UpdateAppDialog extends Dialog {

	private Button yes_layout;
	private Button no_layout;
	private UpdateAppDialog mySelf = this;
	private Handler messageHanlder;
	private TextView title_txt;
	private TextView message_txt;
	private String msg;
	private String title;
	Context context;

	public UpdateAppDialog(Context context, String title, String msg,
			Handler messageHanlder) {
		super(context, R.style.dialogs);
		this.context = context;
		this.messageHanlder = messageHanlder;
		this.msg = msg;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upate_app_dialog);
		setCanceledOnTouchOutside(false);
		yes_layout = (Button) findViewById(R.id.yes_btn);
		no_layout = (Button) findViewById(R.id.no_btn);
		title_txt = (TextView) findViewById(R.id.title_txt);
		// Both texts come only from the constructor, and onCreate runs once per dialog instance,
		// so later shows keep the same title and message.
		title_txt.setText(title);
		message_txt = (TextView) findViewById(R.id.message_txt);
		message_txt.setText(msg);
		yes_layout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a Handler the buttons just close the dialog.
				if (messageHanlder != null) {
					Message msg = new Message();
					msg.what = 1;
					messageHanlder.sendMessage(msg);
				}

				mySelf.dismiss();
			}
		});

		no_layout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (messageHanlder != null) {
					Message msg = new Message();
					msg.what = 2;
					messageHanlder.sendMessage(msg);
				}

				mySelf.dismiss();
			}
		});

		// Replaces the false set after setContentView, which is what lets an outside tap close the
		// dialog.
		mySelf.setCanceledOnTouchOutside(true);

	}
}
