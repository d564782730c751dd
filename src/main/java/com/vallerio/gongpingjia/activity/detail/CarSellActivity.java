/*
 * Shows the valued car described by the intent extras and checks that a contact and a phone are
 * filled in. It then posts them with the car's data through NetDataJson. A successful reply opens
 * DealerListActivity and closes this form; an error leaves the form open so it can be sent again.
 * The car's name is looked up by slug in the shared CategoryData, and the city is read from the
 * application's city data when the form is submitted.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.utility.CRequest;
import com.vallerio.gongpingjia.widget.LoadingDialog;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sell form opened from the valuation page. It shows the valued car and its price, asks for a
 * contact name and phone, sends the sell request and then opens DealerListActivity with the
 * dealers the server offers for this car.
 *
 * Extras (all String unless noted): brandSlug, modelSlug, model_detailSlug, year, month,
 * mile (km), condition (fair/good/excellent), price (float, in 10,000 yuan), source.
 */
public class CarSellActivity extends BaseActivity {
	private CarSellActivity mySelf = this;
	private Button backImg, submitButton;
	private TextView carNameTxt, carDateTxt, carMileTxt, carConditionTxt, carPriceTxt;
	private EditText contactEditText, phoneEditText;
	private LoadingDialog loadingDialog;

	private String mBrandSlug, mModelSlug, mModelDetailSlug, mYear, mMonth, mMile, mCondition, mSource;
	private float mPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_sell);
		initBase(mySelf);

		Intent it = getIntent();
		mBrandSlug = it.getStringExtra("brandSlug");
		mModelSlug = it.getStringExtra("modelSlug");
		mModelDetailSlug = it.getStringExtra("model_detailSlug");
		mYear = it.getStringExtra("year");
		mMonth = it.getStringExtra("month");
		mMile = it.getStringExtra("mile");
		mCondition = it.getStringExtra("condition");
		// Defaults to 0 when the extra is absent, which is shown as "估价：0.0万元".
		mPrice = it.getFloatExtra("price", 0f);
		mSource = it.getStringExtra("source");

		backImg = (Button) findViewById(R.id.backImg);
		submitButton = (Button) findViewById(R.id.submitButton);
		carNameTxt = (TextView) findViewById(R.id.sell_car_name);
		carDateTxt = (TextView) findViewById(R.id.sell_car_date);
		carMileTxt = (TextView) findViewById(R.id.sell_car_mile);
		carConditionTxt = (TextView) findViewById(R.id.sell_car_condition);
		carPriceTxt = (TextView) findViewById(R.id.sell_car_price);
		contactEditText = (EditText) findViewById(R.id.sell_contact);
		phoneEditText = (EditText) findViewById(R.id.sell_phone);

		CategoryData categoryData = GPJApplication.getInstance().getCategoryData();
		// Each name falls back to "" when not found, so an unknown brand and model shows a single
		// space.
		carNameTxt.setText(findName(categoryData.mBrandList, mBrandSlug) + " "
				+ findName(categoryData.mModelList, mModelSlug));
		carDateTxt.setText("上牌时间：" + mYear + "年" + mMonth + "月");
		carMileTxt.setText("行驶里程：" + mMile + "公里");
		carConditionTxt.setText("车况：" + conditionText(mCondition));
		// The float is concatenated as is; for example, 12.5 shows as "估价：12.5万元".
		carPriceTxt.setText("估价：" + mPrice + "万元");

		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/* 按 slug 找品牌或车型的中文名，找不到时为空 */
	private String findName(List<Map<String, String>> list, String slug) {
		if (slug != null) {
			for (Map<String, String> item : list) {
				if (slug.equals(item.get("slug"))) {
					return item.get("name");
				}
			}
		}
		return "";
	}

	/* 车况代码转中文，与估值页一致：未知的按较好显示 */
	private String conditionText(String condition) {
		if ("fair".equals(condition)) {
			return "一般";
		} else if ("excellent".equals(condition)) {
			return "优秀";
		}
		return "较好";
	}

	/**
	 * Sends the sell request. Its reply carries tc_id (the id of this sell contact) and the dealers
	 * array that DealerListActivity lists; the whole reply goes to it as "dealer_json".
	 */
	private void submit() {
		String contact = contactEditText.getText().toString().trim();
		String phone = phoneEditText.getText().toString().trim();
		// Both values are trimmed, so input made only of spaces counts as empty.
		if (contact.length() == 0) {
			showTips(2, "请输入联系人");
			return;
		}
		if (phone.length() == 0) {
			showTips(2, "请输入联系电话");
			return;
		}

		// The dialog is kept in a field so that both callbacks can dismiss it.
		loadingDialog = new LoadingDialog(mySelf, "正在提交....");
		loadingDialog.show();
		NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
			@Override
			public void onDataJsonUpdate(JSONObject json) {
				// Dismissed before parsing, so a malformed reply still closes the dialog.
				loadingDialog.dismiss();
				try {
					Intent intent = new Intent();
					// A reply without tc_id throws JSONException, which keeps the form open and
					// shows a tip.
					intent.putExtra("tc_id", json.getString("tc_id"));
					intent.putExtra("dealer_json", json.toString());
					intent.setClass(mySelf, DealerListActivity.class);
					startActivity(intent);
					// The request is sent; the form closes so it is not sent twice.
					finish();
				} catch (JSONException e) {
					showTips(4, "数据异常，请稍后重试。");
				}
			}

			@Override
			public void onDataJsonError(String errorMessage) {
				loadingDialog.dismiss();
				showTips(4, errorMessage);
			}
		});

		String url = "/mobile/sell-car/contact/";
		// Only contact and phone go through CRequest.encode; the slugs, dates, mileage, condition,
		// price, city and source are appended as they are.
		String params = "?brand=" + mBrandSlug + "&model=" + mModelSlug
				+ "&model_detail=" + mModelDetailSlug + "&year=" + mYear + "&month=" + mMonth
				+ "&mile=" + mMile + "&condition=" + mCondition + "&price=" + mPrice
				+ "&city=" + GPJApplication.getInstance().getCityData().mCurrentCity
				+ "&contact=" + CRequest.encode(contact) + "&phone=" + CRequest.encode(phone) + "&source=" + mSource;
		mNetDataJson.requestData(url + params, "post");
	}
}
