/*
 * Displays the given text with yes_btn and no_btn and reports the tap to the caller's Handler
 * before dismissing. The Message has what 1 or 2 and carries no data. The Message is queued on the
 * Handler rather than handled in place, so the receiver runs after the click returns.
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
public class TipsDialog extends Dialog {

	private Button yes_layout;
	private Button no_layout;
	private TipsDialog mySelf = this;
	private Handler messageHanlder;
	private TextView tips_txt;
	private String msg;
	Context context;

	public TipsDialog(Context context, String msg, Handler messageHanlder) {
		super(context, R.style.dialogs);
		this.context = context;
		this.messageHanlder = messageHanlder;
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips_dialog);
		setCanceledOnTouchOutside(false);
		yes_layout = (Button) findViewById(R.id.yes_btn);
		no_layout = (Button) findViewById(R.id.no_btn);
		tips_txt = (TextView) findViewById(R.id.tips_txt);
		// The constructor's text is bound here, so it takes effect on first show.
		tips_txt.setText(msg);
		yes_layout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
				// A null Handler makes either button a plain close.
				if (messageHanlder != null) {
					Message msg = new Message();
					msg.what = 2;
					messageHanlder.sendMessage(msg);
				}

				mySelf.dismiss();
			}
		});

		// Wins over the earlier false, so tapping outside dismisses silently with no what code
		// sent.
		mySelf.setCanceledOnTouchOutside(true);

	}
}
