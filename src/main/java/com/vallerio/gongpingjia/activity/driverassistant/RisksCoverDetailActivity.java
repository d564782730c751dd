/*
 * Displays the details of one insurance record passed in the starting intent as a map of strings
 * under the "record" key. onCreate reads the map, then getViews finds the text views and setTexts
 * copies the StartDate, OperateDate, EndDate, LicenseNo, CompanyCode, PolicyNo and RiskType values
 * into them.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;

import java.util.Map;

public class RisksCoverDetailActivity extends BaseActivity {

	private Button backImg;
	private Map<String, String> record = null;
	private TextView startDate;
	private TextView operateDate;
	private TextView endDate;
	private TextView licenseNo;
	private TextView companyCode;
	private TextView policyNo;
	private TextView riskType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_risks_cover_detail);
		initBase(this);

		Intent intent = getIntent();
		// The extra is cast without a check to a map of strings.
		record = (Map<String, String>) intent.getExtras().get("record");
		getViews();
		// getViews must run first, since setTexts writes into the views it finds.
		setTexts();
		backImg = (Button) findViewById(R.id.backImg);
		backImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
	}

	private void getViews() {
		startDate = (TextView) findViewById(R.id.start_date);
		operateDate = (TextView) findViewById(R.id.operate_date);
		endDate = (TextView) findViewById(R.id.end_date);
		licenseNo = (TextView) findViewById(R.id.license_no);
		companyCode = (TextView) findViewById(R.id.company_code);
		policyNo = (TextView) findViewById(R.id.policy_no);
		riskType = (TextView) findViewById(R.id.risk_type);
	}

	private void setTexts() {
		// A key absent from the map yields null, which leaves that field without text.
		startDate.setText(record.get("StartDate"));
		operateDate.setText(record.get("OperateDate"));
		endDate.setText(record.get("EndDate"));
		licenseNo.setText(record.get("LicenseNo"));
		companyCode.setText(record.get("CompanyCode"));
		policyNo.setText(record.get("PolicyNo"));
		riskType.setText(record.get("RiskType"));
	}

}
