/*
 * Collects a price, with a hint built from the evaluation price passed in. When yes_btn is tapped,
 * empty, non-numeric or non-positive text shows a Toast and leaves the dialog open. A valid price
 * goes to the caller's Handler as what 1, with the text under "price" in the Message data. no_btn
 * sends what 2, and either button then dismisses the dialog.
 */
package com.vallerio.gongpingjia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;

import java.math.BigDecimal;

public class MyCarDetailPriceDialog extends Dialog {
	private Button yes_layout;
	private Button no_layout;
	private MyCarDetailPriceDialog mySelf = this;
	private Handler messageHanlder;
	private String mEvalPrice;
	private EditText price_txt;
	private TextView tips_txt;
	Context context;

	public MyCarDetailPriceDialog(Context context,String evalPrice, Handler messageHanlder) {
		super(context, R.style.dialogs);
		this.context = context;
		this.messageHanlder = messageHanlder;
		this.mEvalPrice = evalPrice;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_car_detail_price_dialog);
		setCanceledOnTouchOutside(false);
		yes_layout = (Button) findViewById(R.id.yes_btn);
		no_layout = (Button) findViewById(R.id.no_btn);
		price_txt = (EditText) findViewById(R.id.price_txt);
		tips_txt = (TextView) findViewById(R.id.tips_txt);
		// evalPrice must be non-null because equals is called on it, and an empty string keeps the
		// layout's own hint. For "12.5" the hint reads 请输入价格，公平价估值￥12.5万.
		if(!mEvalPrice.equals("")){
			price_txt.setHint("请输入价格，公平价估值￥"+mEvalPrice+"万");
		}
		yes_layout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no Handler the input is not checked and the dialog simply closes.
				if (messageHanlder != null) {
					String mUserPrice = price_txt.getText().toString().trim();
					if(mUserPrice.equals("")){
						Toast.makeText(context, "价格不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						new BigDecimal(mUserPrice);
					} catch (NumberFormatException e) {
						// 如只输入一个小数点
						Toast.makeText(context, "价格格式不正确", Toast.LENGTH_SHORT).show();
						return;
					}
					// Rejects anything not above zero: "-3" and "0" fail, "0.01" passes.
					if((new BigDecimal(mUserPrice).compareTo(BigDecimal.ZERO))== -1 || (new BigDecimal(mUserPrice).compareTo(BigDecimal.ZERO)==0)){
						Toast.makeText(context, "价格必须大于0", Toast.LENGTH_SHORT).show();
						return;
					}
					else if(mUserPrice.indexOf("0") == 0 && Double.parseDouble(mUserPrice)<0){
						Toast.makeText(context, "价格格式不正确", Toast.LENGTH_SHORT).show();
					    return;
					}
					Bundle bundle = new Bundle();   
					// The string is forwarded as typed after trim, so "05" arrives as "05" rather
					// than as a parsed number.
					bundle.putString("price", mUserPrice);
					Message msg = new Message();    
					msg.what = 1;
					msg.setData(bundle);  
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
		
		// Replaces the false set after setContentView, so tapping outside dismisses without any
		// Message.
		mySelf.setCanceledOnTouchOutside(true);

	}
}
