/*
 * Feeds a ListView one TextView row per string. setData keeps the caller's list itself, not a
 * copy, and calls notifyDataSetChanged, after which getCount and getView read that list. getView
 * reuses recycled rows through a ViewHolder stored as the view tag, so findViewById runs only when
 * a row is first inflated.
 */
package com.vallerio.gongpingjia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of text per row: the traits of the car condition grade picked on the result screen.
 */
public class CheKuangBestAdapter extends BaseAdapter {

	private List<String> data = new ArrayList<String>();

	private Context mContext;

	public CheKuangBestAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Replaces all rows and redraws the list.
	 */
	public void setData(List<String> data) {
		// A null list becomes an empty one so getCount never dereferences null.
		this.data = data == null ? new ArrayList<String>() : data;
		notifyDataSetChanged();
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_chekuang_item, null);
			holder = new ViewHolder();
			holder.text_txt = (TextView) convertView.findViewById(R.id.chekuang_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text_txt.setText(data.get(position));
		return convertView;
	}

	class ViewHolder {
		public TextView text_txt;
	}
}
