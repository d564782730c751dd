/*
 * Lists ConfirmActivity.DealerData items, one row per dealer showing its name and phone, inflating
 * the given row layout once per row view and reusing it through a ViewHolder kept in the view's
 * tag.
 */
package com.vallerio.gongpingjia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.newmain.ConfirmActivity;

import java.util.List;

public class ConfirmListAdapter extends BaseAdapter {

	private List<ConfirmActivity.DealerData> data;

	private int listItemLayout;

	private Context mContext;

	public ConfirmListAdapter(Context c, List<ConfirmActivity.DealerData> data, int listItemLayout) {
		mContext = c;
		this.data = data;
		this.listItemLayout = listItemLayout;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ConfirmActivity.DealerData dealer = data.get(position);
		ViewHolder holder;
		// Only a fresh row needs inflating and its two TextViews looked up; a recycled convertView
		// already carries them in its tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = View.inflate(mContext, listItemLayout, null);
			holder = new ViewHolder();
			holder.title_txt = (TextView) convertView
					.findViewById(R.id.title_txt);
			holder.phone_txt = (TextView) convertView
					.findViewById(R.id.phone_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both fields are set on every bind, so a recycled row never keeps the previous dealer's
		// text.
		holder.title_txt.setText(dealer.name);
		holder.phone_txt.setText(dealer.phone);

		return convertView;
	}

	class ViewHolder {
		public TextView title_txt;
		public TextView phone_txt;
	}
}
