/*
 * Binds dealer maps to checkbox rows and tracks the checked rows in the static isSelected map,
 * keyed by row position. initData resets every position to false, DealerListActivity flips entries
 * through getIsSelected, and getView and getDealers read them back. Because the map is static, all
 * instances share it, and any later initData clears the checks of an earlier list.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checkable dealer rows of DealerListActivity. The checked state is kept by position in a static
 * map, because row views are recycled and DealerListActivity writes the map on item clicks.
 */
public class DealerAdapter extends BaseAdapter {

	/**
	 * Keys run from 0 to mData.size()-1, so the map must be rebuilt whenever the list changes, as
	 * initData does.
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();

	private LayoutInflater mInflater;

	public DealerAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	/**
	 * Each map holds company_name, phone, address, dealer_id and amount. Every row starts
	 * unchecked.
	 */
	public void initData(List<Map<String, String>> data) {
		// The caller's list is kept by reference.
		mData = data;
		isSelected.clear();
		for (int i = 0; i < mData.size(); i++) {
			isSelected.put(i, false);
		}
		notifyDataSetChanged();
	}

	/**
	 * The dealer_ids of the checked rows joined with commas, or "" when none is checked.
	 */
	public String getDealers() {
		StringBuilder dealers = new StringBuilder();
		for (int i = 0; i < mData.size(); i++) {
			Boolean checked = isSelected.get(i);
			// Positions without an entry count as unchecked.
			if (checked != null && checked) {
				// Commas go only between ids. For example, checked rows 0 and 2 with dealer_ids 11
				// and 35 give "11,35".
				if (dealers.length() > 0) {
					dealers.append(",");
				}
				dealers.append(mData.get(i).get("dealer_id"));
			}
		}
		return dealers.toString();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_dealer_item, null);
			holder = new ViewHolder();
			holder.cBox = (CheckBox) convertView.findViewById(R.id.dealer_check);
			holder.company_name = (TextView) convertView.findViewById(R.id.dealer_company_name);
			holder.phone = (TextView) convertView.findViewById(R.id.dealer_phone);
			holder.address = (TextView) convertView.findViewById(R.id.dealer_address);
			holder.amount = (TextView) convertView.findViewById(R.id.dealer_amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> dealer = mData.get(position);
		holder.company_name.setText(dealer.get("company_name"));
		holder.phone.setText("电话：" + dealer.get("phone"));
		holder.address.setText("地址：" + dealer.get("address"));
		holder.amount.setText("在售车源：" + dealer.get("amount") + "辆");
		Boolean checked = isSelected.get(position);
		// Set on every bind, because a recycled row's checkbox still holds the state of the row it
		// showed before.
		holder.cBox.setChecked(checked != null && checked);
		return convertView;
	}

	public static class ViewHolder {
		public CheckBox cBox;
		public TextView company_name;
		public TextView phone;
		public TextView address;
		public TextView amount;
	}
}
