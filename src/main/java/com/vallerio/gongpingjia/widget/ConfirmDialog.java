/*
 * Shows a message with two buttons and reports the choice to the caller's Handler, then dismisses
 * itself. The Message has what 1 for yes_btn and what 2 for no_btn. The text and Handler are kept
 * from the constructor and bound to the views in onCreate, so both must be given before the dialog
 * is first shown.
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
 * 自定义确认提示框，带取消和确认按钮
 */
public class ConfirmDialog extends Dialog {

	private Button yes_layout;
	private Button no_layout;
	private ConfirmDialog mySelf = this;
	private Handler messageHanlder;
	private TextView tips_txt;
	private String msg;
	Context context;

	public ConfirmDialog(Context context, String msg, Handler messageHanlder) {
		super(context, R.style.dialogs);
		this.context = context;
		this.messageHanlder = messageHanlder;
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog);
		setCanceledOnTouchOutside(false);
		yes_layout = (Button) findViewById(R.id.yes_btn);
		no_layout = (Button) findViewById(R.id.no_btn);
		tips_txt = (TextView) findViewById(R.id.tips_txt);
		tips_txt.setText(msg);
		yes_layout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null Handler is allowed; the button then only closes the dialog.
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
		
		// This later call replaces the false set just after setContentView, so a tap outside
		// closes the dialog without sending any Message.
		mySelf.setCanceledOnTouchOutside(true);

	}
}
