/*
 * Looks up vehicle insurance data by VIN and engine number and shows the result in two tabbed
 * lists. The values come either from intent extras passed at launch or from the search form.
 * getInsuranceInfo posts the query, then splits the returned records into claim records (non-empty
 * DriverName) and coverage periods (empty DriverName), each backing its own inner adapter. The
 * index field decides which list selectedLayout shows, and the tab click handlers change it.
 * Tapping a row sends that row's map to a detail screen. Text watchers keep vin and engine in step
 * with the input fields, so a form submission uses what was typed.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.widget.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceActivity extends BaseActivity {

	private Button backImg;
	/**
	 * Reference to this activity, used by selectedLayout and by the inner adapters to reach
	 * resources and the inflater service.
	 */
	private InsuranceActivity mySelf = this;

	private String licenceNo = "";
	private String vin = "";
	private String engine = "";
	private String vinLastSix = "";

	private LoadingDialog loadingDialog;

	private EditText vinView;

	private EditText engineView;

	private LinearLayout insur_layout;
	private LinearLayout risk_layout;

	private TextView tab_txt1;
	private TextView tab_txt2;

	private LinearLayout search_layout;

	private Button submit2;

	private InsuranceAdapter insurAdapter;
	private ListView recordView;

	/**
	 * Claim records from the last response. It is null until the first successful reply, and
	 * InsuranceAdapter reads this field directly in getCount and getView.
	 */
	private List<Map<String, String>> recordList;

	private ListView riskCoverView;
	private RiskCovrAdapter riskAdapter;
	/**
	 * Coverage-period records from the last response. It is filled alongside recordList and read
	 * directly by RiskCovrAdapter.
	 */
	private List<Map<String, String>> riskCoverList;

	private int queryType = 2;// 1:licenceNo ,2:vin
	private int index = 1;// 1:接车保险记录 2:保险覆盖时段

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_insurance);
		initBase(this);
		
		insur_layout  = (LinearLayout) this.findViewById(R.id.insur_layout);
		risk_layout   = (LinearLayout) this.findViewById(R.id.risk_layout);
		tab_txt1      = (TextView) this.findViewById(R.id.tab_txt1);
		tab_txt2      = (TextView) this.findViewById(R.id.tab_txt2);
		search_layout = (LinearLayout) this.findViewById(R.id.search_layout);
		vinView       = (EditText) findViewById(R.id.vin);
		engineView    = (EditText) findViewById(R.id.edit_engine);

		recordView    = (ListView) findViewById(R.id.insurance_record);
		riskCoverView = (ListView) findViewById(R.id.risk_cover);

		submit2 = (Button) findViewById(R.id.submit_2);

		backImg = (Button) this.findViewById(R.id.backImg);
		
		insur_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				index = 1;
				selectedLayout();
				// The adapter exists only after a response has been parsed, so a tab tap before
				// any query only toggles label colours and list visibility.
				if(insurAdapter != null){
					insurAdapter.notifyDataSetChanged();
				}
			}
			
		});
		
		risk_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				index = 2;
				selectedLayout();
				if(riskAdapter != null){
					riskAdapter.notifyDataSetChanged();
				}
			}
			
		});

		addTextListeners();
		setButtonListener();

		setItemListeners();
		
		//默认选中是
		selectedLayout();

		// If both vin and engine extras are present and non-empty, the form is skipped: the search
		// area is hidden and the query starts at once. If either is missing or empty, the user
		// fills the form instead.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("vin")) {
				vin = extras.getString("vin");
			}
			if (extras.containsKey("engine")) {
				engine = extras.getString("engine");
			}
			if (!vin.equals("") && !engine.equals("")) {
				search_layout.setVisibility(View.GONE);
				getInsuranceInfo();
			}
		}
	}
	
	/**
	 * Styles the two tab labels and toggles the two lists by index. A value of 1 highlights the
	 * first tab and shows recordView; any other value highlights the second tab and shows
	 * riskCoverView.
	 */
	public void selectedLayout(){
		int selectedColor = mySelf.getResources().getColor(R.color.default_price_color);
		int normalColor = mySelf.getResources().getColor(R.color.default_black_long_color);
		if(index == 1){
			tab_txt1.setTextColor(selectedColor);
			tab_txt2.setTextColor(normalColor);
			recordView.setVisibility(View.VISIBLE);
			riskCoverView.setVisibility(View.GONE);
		}else{
			tab_txt1.setTextColor(normalColor);
			tab_txt2.setTextColor(selectedColor);
			recordView.setVisibility(View.GONE);
			riskCoverView.setVisibility(View.VISIBLE);
		}
	}

	private void setItemListeners() {
		recordView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The row map is a HashMap built in getInsuranceInfo, so it can travel as a
				// Serializable extra under the "record" key that the detail screen reads.
				bundle.putSerializable("record", (Serializable) recordList
						.get(position));
				intent.putExtras(bundle);
				intent.setClass(InsuranceActivity.this,
						InsuranceRecordDetailActivity.class);
				startActivity(intent);
			}

		});

		riskCoverView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Row n of riskCoverView is element n of riskCoverList, because RiskCovrAdapter
				// draws rows from the list in order.
				bundle.putSerializable("record", (Serializable) riskCoverList
						.get(position));
				intent.putExtras(bundle);
				intent.setClass(InsuranceActivity.this,
						RisksCoverDetailActivity.class);
				startActivity(intent);
			}

		});
	}

	/*
	 * button事件监听
	 */
	private void setButtonListener() {
		submit2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks the trimmed field text, so input made only of whitespace counts as empty.
				// The request itself then uses the vin and engine fields that the watchers keep
				// updated.
				if (vinView.getText().toString().trim().equals("")) {
					showTips(2, "请输入车架号");
				} else if (engineView.getText().toString().trim().equals("")) {
					showTips(2, "请输入发动机号");
				} else {
					getInsuranceInfo();
				}
			}
		});

		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
	}

	/*
	 * 保险查询
	 */
	private void getInsuranceInfo() {
		// A new dialog is made for each request and dismissed in both the error and the success
		// callback.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		String url = "/mobile/insurance-query/";
		StringBuffer para = new StringBuffer();
		// 判断是哪种查询
		switch (queryType) {
		case 1:
			para.append("?query_type=").append("by_licenseno_VIN")
					.append("&license_no=")
					.append(licenceNo.toUpperCase())
					.append("&VIN_last_six=").append(vinLastSix.toUpperCase());
			break;
		case 2:
			para.append("?query_type=").append("by_VIN_engineno")
					.append("&VIN_last_six=")
					.append(vin.toUpperCase())
					.append("&engine_last_six_no=")
					.append(engine.toUpperCase());
			break;
		}

		NetDataJson mNetDataJson = new NetDataJson(
				new NetDataJson.OnNetDataJsonListener() {

					@Override
					public void onDataJsonError(String errorMessage) {
						loadingDialog.dismiss();
						showTips(4, errorMessage);
					}

					@Override
					public void onDataJsonUpdate(JSONObject json) {
						loadingDialog.dismiss();
						// Both lists are replaced on each response rather than appended to, so a
						// second query does not mix with earlier results.
						recordList = new ArrayList<Map<String, String>>();
						riskCoverList = new ArrayList<Map<String, String>>();
						try {
							JSONArray jsonArray = json.getJSONArray("records");
							Map<String, String> recordMap;

							JSONObject jsonRecord;
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonRecord = jsonArray.getJSONObject(i);

								recordMap = new HashMap<String, String>();
								// Every key of the record is copied. JSONObject.getString turns
								// non-string values such as numbers into their text form, so the
								// adapters and the detail screen can treat all fields as strings.
								Iterator<String> it = jsonRecord.keys();

								while (it.hasNext()) {
									String key = it.next();
									String value = jsonRecord.getString(key);
									recordMap.put(key, value);
								}
								// This is the split rule: a record whose DriverName is the empty
								// string is a coverage period, and any other record is a claim
								// record.
								if (recordMap.get("DriverName").equals("")) {
									riskCoverList.add(recordMap);
								} else {
									recordList.add(recordMap);
								}

							}
							// Fresh adapters are set after parsing so that both lists show the new
							// data, even though only one tab is visible.
							insurAdapter = new InsuranceAdapter();
							recordView.setAdapter(insurAdapter);

							riskAdapter = new RiskCovrAdapter();
							riskCoverView.setAdapter(riskAdapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		// Sent as a POST, with the parameters carried in the query string of the path.
		mNetDataJson.requestData((url + para.toString()), "post");
	}

	/*
	 * textChangedListeners
	 */
	private void addTextListeners() {
		vinView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// vin is updated on every change, while engine below is updated in
				// afterTextChanged. In both cases the field holds the full current text.
				vin = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		engineView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				engine = s.toString();
			}
		});
	}

	/*
	 * 接车保险记录列表
	 */
	class InsuranceAdapter extends BaseAdapter {

		/**
		 * Fetched lazily from the activity on the first getView call.
		 */
		private LayoutInflater mLayoutInflater;
		ViewHolder holder;
		private Map<String, String> recordMap;

		@Override
		public int getCount() {
			// getCount reads the outer list, so this adapter must only be set after recordList has
			// been created.
			return recordList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId returns 0; the click handlers index recordList
			// directly by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (mLayoutInflater == null) {
				mLayoutInflater = (LayoutInflater) mySelf
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// A row is inflated only when no recycled view is offered. Recycled rows carry their
			// ViewHolder in the tag, so the findViewById lookups run once per row view.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.list_insurance_record, null);

				holder = new ViewHolder();
				holder.infoView = (TextView) convertView
						.findViewById(R.id.info);
				holder.status = (TextView) convertView
						.findViewById(R.id.status);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			recordMap = recordList.get(position);
			// Builds the info line from risk type, driver name and paid sum, adding the sum only
			// when it is non-empty. Example: RiskType "A", DriverName "B" and SumPaid "1200" give
			// "A  B  ￥1200"; with SumPaid "" the line is "A  B".
			holder.infoView.setText(recordMap.get("RiskType") + "  "
					+ recordMap.get("DriverName")
					+ (recordMap.get("SumPaid").equals("") ? "" : "  ￥"
							+ recordMap.get("SumPaid")));
			holder.status.setText(recordMap.get("ClaimStatus"));
			holder.timeView.setText(recordMap.get("ReportDate"));

			return convertView;
		}

		class ViewHolder {
			TextView infoView;
			TextView status;
			TextView timeView;
		}
	}

	/*
	 * 保险覆盖时段列表
	 */
	class RiskCovrAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		ViewHolder holder;
		private Map<String, String> riskCoverMap;

		@Override
		public int getCount() {
			// Mirrors InsuranceAdapter, but over riskCoverList and with a two-field row layout.
			return riskCoverList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (mLayoutInflater == null) {
				mLayoutInflater = (LayoutInflater) mySelf
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.list_risk_cover_record, null);

				holder = new ViewHolder();
				holder.infoView = (TextView) convertView
						.findViewById(R.id.info);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			riskCoverMap = riskCoverList.get(position);
			// Shows the coverage window as start and end joined by " 至 ". Example: StartDate "S"
			// and EndDate "E" give "S 至 E". Rows here have an empty DriverName, so only the risk
			// type appears as info.
			holder.timeView.setText(riskCoverMap.get("StartDate") + " 至 "
					+ riskCoverMap.get("EndDate"));
			holder.infoView.setText(riskCoverMap.get("RiskType"));

			return convertView;
		}

		class ViewHolder {
			TextView infoView;
			TextView timeView;
		}
	}

}
