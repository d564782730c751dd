/*
 * Feeds a list view from a list of HashMaps, one row per map, reusing row views through a
 * ViewHolder kept in each view's tag. Each row shows the map's "title" text and up to three images
 * taken from its comma-separated "imgs" string. A click on the row's layout2 area starts an
 * activity with the row's "id" and "title" in a Bundle. Each map must hold non-null "title",
 * "imgs" and "id" values, since getView calls toString on all three.
 */
package com.vallerio.gongpingjia.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.util.ImageUtil;

import java.util.HashMap;
import java.util.List;

public class AllCarListAdapter extends BaseAdapter {

	private List<HashMap> data;

	private int listItemLayout;

	private Context mContext;

	public AllCarListAdapter(Context context, List data, int listItemLayout) {
		mContext = context;
		// The caller's list is kept by reference, so later changes to it show here once the list
		// view redraws.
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
		final HashMap map = data.get(position);
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so the findViewById lookups
		// run only once per inflated row.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = View.inflate(mContext, listItemLayout, null);
			holder = new ViewHolder();
			holder.layout2 = (LinearLayout) convertView
					.findViewById(R.id.layout2);
			holder.icon_subject_iv = (ImageView) convertView
					.findViewById(R.id.icon_subject_iv);
			holder.sub_title_txt = (TextView) convertView
					.findViewById(R.id.sub_title_txt);
			holder.sub_img1 = (ImageView) convertView
					.findViewById(R.id.subject_img1);
			holder.sub_img2 = (ImageView) convertView
					.findViewById(R.id.subject_img2);
			holder.sub_img3 = (ImageView) convertView
					.findViewById(R.id.subject_img3);
			// 设置控件集到convertView
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// All three images are made visible first because a recycled row may still have some
		// hidden from an earlier item with fewer images.
		holder.sub_img1.setVisibility(View.VISIBLE);
		holder.sub_img2.setVisibility(View.VISIBLE);
		holder.sub_img3.setVisibility(View.VISIBLE);

		holder.sub_title_txt.setText(map.get("title").toString());
		// Example: "a.jpg,b.jpg" splits into two parts, so the first two images are loaded and the
		// third is hidden.
		String[] array = map.get("imgs").toString().split(",");

		if (array.length > 0)
			ImageUtil.setImageSource(holder.sub_img1, array[0]);
		else
			holder.sub_img1.setVisibility(View.GONE);
		if (array.length > 1)
			ImageUtil.setImageSource(holder.sub_img2, array[1]);
		else
			holder.sub_img2.setVisibility(View.GONE);
		if (array.length > 2)
			ImageUtil.setImageSource(holder.sub_img3, array[2]);
		else
			holder.sub_img3.setVisibility(View.GONE);
		// Final so the anonymous listener can capture them; a new listener is set on every bind,
		// replacing the one left from the row's previous item.
		final String id = map.get("id").toString();
		final String title = map.get("title").toString();

		holder.layout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, null);
				Bundle bundle = new Bundle();
				bundle.putString("subjectId", id);
				bundle.putString("title", title);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Per-row cache of child views, stored as the row view's tag.
	 */
	class ViewHolder {
		public LinearLayout layout2;
		public ImageView icon_subject_iv;
		public ImageView sub_img1;
		public ImageView sub_img2;
		public ImageView sub_img3;
		public TextView sub_title_txt;
	}
}
