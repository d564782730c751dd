/*
 * Asks for a price and checks the trimmed text when yes_btn is tapped. Empty, non-numeric or
 * non-positive input shows a Toast and keeps the dialog open. A valid price goes to the caller's
 * Handler as what 1, with the string under the "price" key of the Message data. no_btn sends what
 * 2 with no data, and both paths dismiss afterward.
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

public class DealPriceDialog extends Dialog {
	private Button yes_layout;
	private Button no_layout;
	private DealPriceDialog mySelf = this;
	private Handler messageHanlder;
	private String mEvalPrice;
	private EditText price_txt;
	private TextView tips_txt;
	Context context;

	public DealPriceDialog(Context context,String evalPrice, Handler messageHanlder) {
		super(context, R.style.dialogs);
		this.context = context;
		this.messageHanlder = messageHanlder;
		this.mEvalPrice = evalPrice;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_price_dialog);
		setCanceledOnTouchOutside(false);
		yes_layout = (Button) findViewById(R.id.yes_btn);
		no_layout = (Button) findViewById(R.id.no_btn);
		price_txt = (EditText) findViewById(R.id.price_txt);
		tips_txt = (TextView) findViewById(R.id.tips_txt);
		yes_layout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a Handler no check runs and the button just dismisses.
				if (messageHanlder != null) {
					String mUserPrice = price_txt.getText().toString().trim();
					if(mUserPrice.equals("")){
						Toast.makeText(context, "价格不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					// Text that is no number, such as a lone ".", gets the format tip.
					try {
						new BigDecimal(mUserPrice);
					} catch (NumberFormatException e) {
						Toast.makeText(context, "价格格式不正确", Toast.LENGTH_SHORT).show();
						return;
					}
					// Comparing against zero rejects both "-5" and "0.00" here, while "0.5"
					// passes.
					if((new BigDecimal(mUserPrice).compareTo(BigDecimal.ZERO))== -1 || (new BigDecimal(mUserPrice).compareTo(BigDecimal.ZERO) ==0 )){
						Toast.makeText(context, "价格必须大于0", Toast.LENGTH_SHORT).show();
						return;
					}
					else if(mUserPrice.indexOf("0") == 0 && Double.parseDouble(mUserPrice)<0){
						Toast.makeText(context, "价格格式不正确", Toast.LENGTH_SHORT).show();
						return;
					}
					Bundle bundle = new Bundle();   
					// The trimmed text is sent as typed, not normalised: "012" and "1e3" both pass
					// the checks and arrive as "012" and "1e3".
					bundle.putString("price", mUserPrice);
					Message msg = new Message();    
					msg.what = 1;
					msg.setData(bundle);  
					messageHanlder.sendMessage(msg);
				}

				// Reached only after a valid send or with no Handler, since each failed check
				// returns first.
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
		
		// Overrides the earlier false, so tapping outside closes the dialog and sends nothing.
		mySelf.setCanceledOnTouchOutside(true);

	}
}
