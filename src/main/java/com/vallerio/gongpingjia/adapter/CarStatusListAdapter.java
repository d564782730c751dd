/*
 * Shows a list of strings as rows, splitting each entry on "-" into a status (first part) and a
 * title (second part), with row views reused through a ViewHolder kept in the tag.
 */
package com.vallerio.gongpingjia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;

import java.util.List;

public class CarStatusListAdapter extends BaseAdapter {

	private List<String> data;

	private int listItemLayout;

	private Context mContext;

	public CarStatusListAdapter(Context context, List<String> data, int listItemLayout) {
		mContext = context;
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
		String entry = data.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = View.inflate(mContext, listItemLayout, null);
			holder = new ViewHolder();
			holder.title_txt = (TextView) convertView
					.findViewById(R.id.title_txt);
			holder.status_txt = (TextView) convertView
					.findViewById(R.id.status_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Example: "done-Model A" sets status "done" and title "Model A"; parts after the second
		// are ignored. With no "-", only the status is set, so a recycled row keeps the title of
		// its previous item.
		String[] items = entry.split("-");
		if (items.length > 0)
			holder.status_txt.setText(items[0]);

		if (items.length > 1)
			holder.title_txt.setText(items[1]);

		return convertView;
	}

	class ViewHolder {
		public TextView title_txt;
		private TextView status_txt;
	}
}
