/*
 * Lets the user enter a plate number, engine number and city, then asks the server for traffic
 * violation records for that car and opens LicenceResultActivity with them. On creation the form
 * is first filled from the newest saved query in the local ORMLite table, then overwritten by any
 * city, plate and engine values passed in the starting intent, which also triggers an immediate
 * query. The text and focus listeners keep the plateNumber and engineNumber fields in step with
 * the edit boxes. Each submitted query is stored back into the history table, so it pre-fills the
 * form next time.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.search.CityListActivity;
import com.vallerio.gongpingjia.data.CityInfo;
import com.vallerio.gongpingjia.data.DataHelper;
import com.vallerio.gongpingjia.data.LicenceQueryHistoryData;
import com.vallerio.gongpingjia.data.LicenceRecordData;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.network.NetDataJson.OnNetDataJsonListener;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class LicenceActivity extends BaseActivity {

	private Button backImg;
	private LinearLayout city_layout;
	private Button submit;
	private EditText platNumView;
	private EditText engiNumView;
	private TextView cityChoice;
	private TextView provForShort;
	private LoadingDialog loadingDialog;

	private final static int REQUEST_CITY = 0x00;// 选择城市的请求码
	private LicenceActivity mySelf = this;
	/**
	 * These defaults show until the history table or intent extras replace them; city is sent as
	 * the cityname parameter and provNameForShort is saved with each history entry.
	 */
	private String city = "南京";
	private String plateNumber = null;
	private String engineNumber = null;
	private String provNameForShort = "苏";

	private List<LicenceQueryHistoryData> queryList = null;
	/**
	 * Obtained from the ORMLite helper in initHistory; the helper is released again in onDestory.
	 */
	private Dao<LicenceQueryHistoryData, String> queryDao = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_licence);
		initBase(this);

		initView();
		setListeners();
		// initHistory must run after initView because it writes into the views, and before the
		// extras block so that passed-in values take priority over the saved history.
		initHistory();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("city") && extras.containsKey("plateNumber")
					&& extras.containsKey("engineNumber")) {
				provNameForShort = extras.getString("prov_short");
				city = extras.getString("city");
				cityChoice.setText(extras.getString("city"));
				provForShort.setText(provNameForShort);
				// Setting the plate text fires the text watcher, so the plateNumber field is
				// already uppercased when the response handler later reads it.
				platNumView.setText(extras.getString("plateNumber").toUpperCase());
				engiNumView.setText(extras.getString("engineNumber").toUpperCase());
				getLicenceInfo(extras.getString("city"), extras.getString("plateNumber"),
						extras.getString("engineNumber"));
			}
		}

	}

	private void initView() {
		cityChoice = (TextView) findViewById(R.id.choose_city);
		cityChoice.setText(city);
		provForShort = (TextView) findViewById(R.id.prov_for_short);
		platNumView = (EditText) findViewById(R.id.edit_plat);
		engiNumView = (EditText) findViewById(R.id.edit_engine);
		submit = (Button) findViewById(R.id.button_submit);
		city_layout = (LinearLayout) findViewById(R.id.city_layout);

	}

	private void initHistory() {
		queryDao = OpenHelperManager.getHelper(this, DataHelper.class)
				.getLicenceQueryDao();
		try {
			// On failure the exception is printed and queryList stays null, so the form keeps its
			// defaults.
			queryList = queryDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The last element returned by queryForAll is taken as the entry to restore, and all four
		// values come from it.
		if (queryList != null && queryList.size() >= 1) {
			LicenceQueryHistoryData historyData = queryList
					.get(queryList.size() - 1);
			platNumView.setText(historyData.getPlateNumber());
			engiNumView.setText(historyData.getEngineNumber());
			city = historyData.getCity();
			provNameForShort = historyData.getProvNameForShort();
			cityChoice.setText(city);
			provForShort.setText(provNameForShort);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK result is handled as a city pick, so the returned extras must hold "city"
		// and "prov".
		switch (resultCode) {
		case RESULT_OK:// 城市
			city = data.getExtras().getString("city");
			cityChoice.setText(city);
			String prov = data.getExtras().getString("prov");
			// The short province name is taken from the position one before the full name's index;
			// for example, a full name at index 5 gives the short name at index 4.
			provNameForShort = CityInfo.getProvForShort().get(
					CityInfo.getProvNamesFull().indexOf(prov) - 1);
			provForShort.setText(provNameForShort);
			break;
		default:
			break;
		}
	}

	private void setListeners() {

		city_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LicenceActivity.this, CityListActivity.class);
				startActivityForResult(intent, REQUEST_CITY);
			}
		});

		// Keeps plateNumber uppercased on every keystroke without changing the text in the box
		// itself.
		platNumView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				plateNumber = platNumView.getText().toString().toUpperCase();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		platNumView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				plateNumber = platNumView.getText().toString().toUpperCase();
				platNumView.setText(plateNumber);
			}
		});

		engiNumView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Unlike the plate, the engine number is stored as typed here; it is uppercased
				// only on submit.
				engineNumber = engiNumView.getText().toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		engiNumView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				engineNumber = engiNumView.getText().toString();
				engiNumView.setText(engineNumber);
			}
		});

		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input stops here with a tip, and nothing is sent or
				// saved.
				if (platNumView.getText().toString().trim().equals("")) {
					showTips(2, "请输入车牌号");
				} else if (engiNumView.getText().toString().trim().equals("")) {
					showTips(2, "请输入发动机号");
				} else {
					plateNumber = platNumView.getText().toString()
							.toUpperCase();
					platNumView.setText(plateNumber);
					engineNumber = engiNumView.getText().toString()
							.toUpperCase();
					engiNumView.setText(engineNumber);
					// The request is started before the history row is written; a failed save is
					// only logged and does not affect the query.
					getLicenceInfo(city, plateNumber, engineNumber);
					try {
						queryDao.createOrUpdate(new LicenceQueryHistoryData(
								plateNumber, engineNumber, city,
								provNameForShort));
					} catch (SQLException e) {
						Util.LogE(e.getMessage());
					}
				}
			}
		});

		backImg = (Button) findViewById(R.id.backImg);
		backImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LicenceActivity.this.onBackPressed();
			}
		});

	}

	private void getLicenceInfo(String city, String licencePlate,
			String engineNumber) {
		loadingDialog = new LoadingDialog(LicenceActivity.this);
		loadingDialog.show();

		String url = "/mobile/violation-query/";
		StringBuffer para = new StringBuffer();
		// The plate sent is the province prefix shown in provForShort followed by the uppercased
		// plate; for example, prefix 苏 and plate a12345 give 苏A12345.
		para.append("?cityname=").append(city).append("&license_plate_num=")
				.append(provForShort.getText() + licencePlate.toUpperCase())
				.append("&engine_no=").append(engineNumber.toUpperCase());

		NetDataJson mNetDataJson = new NetDataJson(
				new OnNetDataJsonListener() {

					@Override
					public void onDataJsonUpdate(JSONObject json) {
						loadingDialog.dismiss();
						try {
							// A count of zero or less shows a congratulation tip and skips the
							// result screen. If reading count throws, the error is logged and the
							// result screen still opens.
							if(json.getInt("count") <= 0){
								showTips(3, "恭喜，您没有任何违章记录");
								return;
							}
						} catch (Exception e) {
							Util.LogE("异常：" + e);
						}
						// Uses the plateNumber field rather than the licencePlate argument; both
						// the text watcher and the submit handler keep that field uppercased.
						LicenceRecordData recordData = new LicenceRecordData(
								provForShort.getText() + plateNumber, json);
						Intent intent = new Intent();
						intent.setClass(mySelf, LicenceResultActivity.class);
						Bundle extras = new Bundle();
						extras.putSerializable("LicenceRecordData", recordData);
						intent.putExtras(extras);
						startActivity(intent);
					}

					@Override
					public void onDataJsonError(String errorMessage) {
						loadingDialog.dismiss();
						showTips(4, errorMessage);
					}
				});
		// The parameters travel in the URL string even though the request is made with "post".
		mNetDataJson.requestData(url + para, "post");
	}

	@Override
	public void onDestory() {
		super.onDestory();
		// Pairs with the getHelper call in initHistory.
		OpenHelperManager.releaseHelper();
	}

}
