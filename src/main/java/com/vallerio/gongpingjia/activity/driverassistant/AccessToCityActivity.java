/*
 * Shows the access standard for a chosen city. On start it takes the current city from CityInfo
 * and fetches data at once, unless that city is empty. The user can pick another city through
 * CityListActivity, or re-run the fetch with the query button. The city field is shared state:
 * onActivityResult overwrites it, and each loadInfo call reads it to build the request. Results
 * come back through the NetDataJson listener, which closes the loading dialog and fills the result
 * views.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.search.CityListActivity;
import com.vallerio.gongpingjia.data.CityInfo;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToCityActivity extends BaseActivity {

		/**
		 * Holds this activity so that it can be handed to initBase.
		 */
		private AccessToCityActivity mySelf = this;
		/**
		 * Request code passed when CityListActivity is started for a result.
		 */
		private static final int REQUEST_CITY = 0;
		private String city;
		private LinearLayout city_layout;
		private Button query, backImg;
		private LinearLayout resultLayout;
		private TextView cityView, dvmView, emissionView, detialView,cityPick;
		private LoadingDialog loadingDialog;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_access_to_city);
		initBase(mySelf);
		
		cityPick=(TextView) findViewById(R.id.city_pick);
		cityPick.setText(CityInfo.getCurrentCity());
		city=CityInfo.getCurrentCity();
		
		query = (Button) findViewById(R.id.query);
		resultLayout = (LinearLayout) findViewById(R.id.result_layout);
		cityView = (TextView) findViewById(R.id.city);
		dvmView = (TextView) findViewById(R.id.dvm);
		emissionView=(TextView) findViewById(R.id.emisson_standard);
		detialView=(TextView) findViewById(R.id.standard_details);
		city_layout = (LinearLayout) findViewById(R.id.city_layout);
		
		// If the current city is empty, no request is sent on start, and the result views stay as
		// the layout defines them until a query succeeds.
		if(!city.equals("")){
			loadInfo();
		}
		
		setQueryListener();
		setCityPickListener();
		
		backImg = (Button) findViewById(R.id.backImg);
		backImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
	}
	
	private void setCityPickListener() {
		city_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AccessToCityActivity.this, CityListActivity.class);
				// The picked city comes back in onActivityResult under the "city" extra.
				startActivityForResult(intent, REQUEST_CITY);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK changes the city, so a cancelled pick keeps the previous city and label.
		switch (resultCode) {
		case RESULT_OK:
			// Picking a city only updates the field and the label; nothing is fetched until the
			// next tap on the query button.
			city = data.getExtras().getString("city");
			cityPick.setText(city);
			break;

		default:
			break;
		}
	}
	
	private void setQueryListener() {
		query.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadInfo();
			}
		});
	}
	
	/**
	 * Builds a relative path with the city as a query parameter, "/mobile/access-standard/" +
	 * "?city=" + city, then shows a new loading dialog and starts the request. The listener closes
	 * that dialog on both the error path and the success path.
	 */
	public void loadInfo() {

		String url = "/mobile/access-standard/";
		String para = "?city=" + city;
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		// 获取网络数据
		NetDataJson mNetDataJson = new NetDataJson(
				new NetDataJson.OnNetDataJsonListener() {
					@Override
					public void onDataJsonError(String errorMessage) {
						loadingDialog.dismiss();
						showTips(4, errorMessage);
					}

					@Override
					public void onDataJsonUpdate(JSONObject json) {
						try {
							loadingDialog.dismiss();
							// The result block is made visible before any field is parsed. Every
							// value is read from the nested "standard" object, and a missing key
							// throws JSONException, which is only printed.
							resultLayout.setVisibility(View.VISIBLE);
							JSONObject standard=json.getJSONObject("standard");
							cityView.setText(standard.getString("city"));
							dvmView.setText(standard.getString("DVM"));
							detialView.setText(standard.getString("standard_details"));
							emissionView.setText(standard.getString("emission_standard"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		mNetDataJson.requestData(url + para);
	}
}
