/*
 * Shows one car's violation query result: a summary of count, points, fine and number of unhandled
 * items, followed by a list of individual records. The LicenceRecordData arrives serialized under
 * the "LicenceRecordData" key from LicenceActivity. Its record list, a list of string maps, is
 * handed to the inner RecordAdapter, which binds each map to one row layout.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.data.LicenceRecordData;

import java.util.List;
import java.util.Map;

public class LicenceResultActivity extends BaseActivity {

	private ListView recordListView;
	private TextView plateView;
	private TextView countView;
	private TextView fenView;
	private TextView forfeitView;
	private TextView unDealtView;
	private LicenceRecordData recordData;
	private Button backImg;
	private LicenceResultActivity mySelf = this;
	private RecordAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_licence_result);
		initBase(mySelf);

		backImg = (Button) findViewById(R.id.backImg);
		backImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});

		Intent intent = this.getIntent();
		// getExtras is used without a null check, so this screen expects to be started with the
		// record extra present.
		recordData = (LicenceRecordData) intent.getExtras().getSerializable(
				"LicenceRecordData");

		plateView = (TextView) findViewById(R.id.plate_number);
		countView = (TextView) findViewById(R.id.record_count);
		fenView = (TextView) findViewById(R.id.fen_view);
		forfeitView = (TextView) findViewById(R.id.forfeit_view);
		unDealtView = (TextView) findViewById(R.id.undelt_count);
		// Each numeric summary value is turned into text with String.valueOf before it is
		// displayed.
		plateView.setText(recordData.getPlateNumber());
		countView.setText(String.valueOf(recordData.getCount()));
		fenView.setText(String.valueOf(recordData.getFen()));
		forfeitView.setText(String.valueOf(recordData.getForfeit()));
		unDealtView.setText(String.valueOf(recordData.getUnDealt()));


		recordListView = (ListView) findViewById(R.id.list_record);
		adapter = new RecordAdapter(mySelf,
				recordData.getRecordList());
		recordListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
	}

	/**
	 * Wraps the records list it is given and keeps that reference, so changes to the list appear
	 * after notifyDataSetChanged.
	 */
	class RecordAdapter extends BaseAdapter {
		private Context context;
		private List<Map<String, String>> records;

		public RecordAdapter(Context context, List<Map<String, String>> recs) {
			super();
			this.context = context;
			this.records = recs;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are not looked up by position here; getItem returns null and getItemId returns
			// 0 for every row.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> record = records.get(position);
			ViewHolder holder;
			// Inflates a new row only when no recycled view is offered, caching the child views in
			// a ViewHolder tag so that later reuses skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_licence_result, null);
				holder = new ViewHolder();
				holder.actionView = (TextView) convertView
						.findViewById(R.id.action);
				holder.areaView = (TextView) convertView.findViewById(R.id.area);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				holder.fenView = (TextView) convertView.findViewById(R.id.fen);
				holder.moneyView = (TextView) convertView
						.findViewById(R.id.money);
				holder.chuliView = (ImageView) convertView
						.findViewById(R.id.chuli);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Row text comes from the map keys act, area, date, fen and money; a missing key
			// leaves that view with null text.
			holder.actionView.setText(record.get("act"));
			holder.areaView.setText(record.get("area"));
			holder.dateView.setText(record.get("date"));
			holder.fenView.setText(record.get("fen"));
			holder.moneyView.setText(record.get("money"));
			// Only the exact value 未处理 shows the undealt icon, and any other value shows the dealt
			// one. The chuli key must be present, because equals is called on its value.
			if (record.get("chuli").equals("未处理")) {
				holder.chuliView
						.setImageResource(R.drawable.license_record_status_undealt);
			} else {
				holder.chuliView
						.setImageResource(R.drawable.license_record_status_dealt);
			}
			return convertView;
		}

		/**
		 * Holds a row's child views between reuses of the same convertView.
		 */
		public final class ViewHolder {
			TextView actionView;
			TextView areaView;
			TextView dateView;
			TextView fenView;
			TextView moneyView;
			ImageView chuliView;
		}

	}

}
