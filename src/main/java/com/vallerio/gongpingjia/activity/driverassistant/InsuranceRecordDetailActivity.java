/*
 * Shows each field of one insurance record map, received from InsuranceActivity under the "record"
 * extra, in its own TextView. onCreate reads the map, getViews looks up the views, and setTexts
 * fills them. setTexts must run after getViews because it writes through the fields that getViews
 * assigns.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;

import java.util.Map;

public class InsuranceRecordDetailActivity extends BaseActivity {

	private Button backImg;
	/**
	 * String map from the tapped list row. All values are text because InsuranceActivity stored
	 * them through JSONObject.getString.
	 */
	private Map<String, String> record;

	private TextView reportDate;
	private TextView startDate;
	private TextView operateDate;
	private TextView endDate;
	private TextView claimQueryNo;
	private TextView claimStatus;
	private TextView licenseNo;
	private TextView estimateLoss;
	private TextView sumPaid;
	private TextView cliamDate;
	private TextView endCaseDate;
	private TextView damageDate;
	private TextView companyCode;
	private TextView policyNo;
	private TextView riskType;
	private TextView driverName;
	private TextView IndemnityDuty;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_insurance_record_detail);
		initBase(this);

		Intent intent = this.getIntent();
		// The extra is the HashMap that InsuranceActivity put there as a Serializable, so the cast
		// to Map<String, String> holds for it. getExtras is used without a check, so the extras
		// must be present.
		record = (Map<String, String>) intent.getExtras().get("record");

		getViews();

		setTexts();

		backImg = (Button) this.findViewById(R.id.backImg);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back button behaves like the system back key: it finishes this screen and
				// returns to the list.
				onBackPressed();
			}

		});
	}

	private void getViews() {
		reportDate = (TextView) findViewById(R.id.report_date);
		startDate = (TextView) findViewById(R.id.start_date);
		operateDate = (TextView) findViewById(R.id.operate_date);
		endDate = (TextView) findViewById(R.id.end_date);
		claimQueryNo = (TextView) findViewById(R.id.claim_query_no);
		claimStatus = (TextView) findViewById(R.id.claim_status);
		licenseNo = (TextView) findViewById(R.id.license_no);
		estimateLoss = (TextView) findViewById(R.id.estimated_loss);
		sumPaid = (TextView) findViewById(R.id.sum_paid);
		cliamDate = (TextView) findViewById(R.id.claim_date);
		endCaseDate = (TextView) findViewById(R.id.end_case_date);
		damageDate = (TextView) findViewById(R.id.damage_date);
		companyCode = (TextView) findViewById(R.id.company_code);
		policyNo = (TextView) findViewById(R.id.policy_no);
		riskType = (TextView) findViewById(R.id.risk_type);
		driverName = (TextView) findViewById(R.id.driver_name);
		reportDate = (TextView) findViewById(R.id.report_date);
		IndemnityDuty = (TextView) findViewById(R.id.IndemnityDuty);
	}

	private void setTexts() {
		// Keys must match the JSON field names from the insurance response exactly. A key absent
		// from the map gives null from get, and setText(null) shows an empty view.
		reportDate.setText(record.get("ReportDate"));
		startDate.setText(record.get("StartDate"));
		operateDate.setText(record.get("OperateDate"));
		endDate.setText(record.get("EndDate"));
		claimQueryNo.setText(record.get("ClaimQueryNo"));
		claimStatus.setText(record.get("ClaimStatus"));
		licenseNo.setText(record.get("LicenseNo"));
		estimateLoss.setText(record.get("EstimateLoss"));
		sumPaid.setText(record.get("SumPaid"));
		cliamDate.setText(record.get("ClaimDate"));
		endCaseDate.setText(record.get("EndcaseDate"));
		damageDate.setText(record.get("DamageDate"));
		companyCode.setText(record.get("CompanyCode"));
		policyNo.setText(record.get("PolicyNo"));
		riskType.setText(record.get("RiskType"));
		driverName.setText(record.get("DriverName"));
		reportDate.setText(record.get("ReportDate"));
		IndemnityDuty.setText(record.get("IndemnityDuty"));
	}

}
