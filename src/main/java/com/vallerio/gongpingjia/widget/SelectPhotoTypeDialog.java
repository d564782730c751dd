/*
 * Offers two tappable rows, reports the pick to the caller's Handler, then dismisses. Both rows
 * send a Message with what 1 and differ only by the "type" string in its data: "1" for
 * camera_layout and "2" for photo_layout. The receiver must therefore read the Bundle rather than
 * what.
 */
package com.vallerio.gongpingjia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.vallerio.gongpingjia.R;

/**
 * 自定义获取图片类型选择框，可选拍照或相册
 */
public class SelectPhotoTypeDialog extends Dialog {

	public static String count = "";
	private RelativeLayout photo_layout;
	private RelativeLayout camera_layout;
	private SelectPhotoTypeDialog mySelf = this;
	private Handler messageHanlder;
	Context context;

	public SelectPhotoTypeDialog(Context context, Handler messageHanlder) {
		super(context, R.style.dialogs);
		this.context = context;
		this.messageHanlder = messageHanlder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_photo_type_dialog);
		setCanceledOnTouchOutside(false);
		camera_layout = (RelativeLayout) findViewById(R.id.camera_layout);
		photo_layout = (RelativeLayout) findViewById(R.id.photo_layout);
		camera_layout
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With a null Handler the tap only closes the dialog.
						if (messageHanlder != null) {
							Bundle bundle = new Bundle();
							bundle.putString("type", "1");
							Message msg = new Message();
							msg.what = 1;
							msg.setData(bundle);
							messageHanlder.sendMessage(msg);
						}
						mySelf.dismiss();
					}
				});

		photo_layout
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (messageHanlder != null) {
							Bundle bundle = new Bundle();
							bundle.putString("type", "2");
							Message msg = new Message();
							msg.what = 1;
							msg.setData(bundle);
							messageHanlder.sendMessage(msg);
						}
						mySelf.dismiss();
					}
				});
		// This overrides the earlier false, so tapping outside closes the dialog and the receiver
		// gets no Message in that case.
		mySelf.setCanceledOnTouchOutside(true);

	}
}
