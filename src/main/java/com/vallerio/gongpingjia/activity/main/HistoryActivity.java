/*
 * Lists the price lookups stored under loglist in the application's history object, lets the user
 * mark entries and delete them, and opens PriceActivity for a tapped entry. onCreate reads the
 * list and builds a selection array of the same length. The edit, delete and cancel buttons switch
 * mModeSelect and rebuild that array, and each ends with notifyDataSetChanged so the adapter
 * redraws from the shared fields. The adapter reads rows straight from mHistroyList by position
 * and shows marks from mIsSelected only in select mode. Deletions are written back into the
 * history object itself.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.price.PriceActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.utility.FileUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private CarHistoryListAdapter	mAdapter;
	private ListView				mListViewCarHistory;
	private CategoryData			mCategoryData;
	/**
	 * The object the application returns from getHistory; deletion writes the shortened list and
	 * its count into it.
	 */
	private JSONObject				mUserHistory;
	/** Empty while the application's history (or its loglist) can't be read. */
	private JSONArray				mHistroyList	= new JSONArray();
	private Button					mBackImg;
	private RelativeLayout			mEdtLayout;
	private Button					mBtnEdit;
	private Button					mBtnDelete;
	private Button					mBtnCancel;
	/**
	 * True while taps mark rows for deletion instead of opening them.
	 */
	private boolean					mModeSelect		= false;
	/**
	 * One flag per entry of mHistroyList, indexed by list position; entering edit mode or
	 * replacing the list rebuilds it to the current length with all flags false.
	 */
	private boolean[]				mIsSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_history);
		this.mCategoryData = ((GPJApplication) this.getApplication()).getCategoryData();
		this.mUserHistory = ((GPJApplication) this.getApplication()).getHistory();
		
		if (this.mUserHistory != null) {
			try {
				// Only the loglist array is read here; if the key is missing, the JSONException
				// leaves the list empty and the flags unbuilt.
				this.mHistroyList = this.mUserHistory.getJSONArray("loglist");
				mIsSelected = new boolean[mHistroyList.length()];
				for(int i=0;i<mIsSelected.length;i++)
				{
					mIsSelected[i] = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mListViewCarHistory = (ListView) findViewById(R.id.carHistoryListView);
		mAdapter = new CarHistoryListAdapter(getLayoutInflater());
		mListViewCarHistory.setAdapter(mAdapter);
		mListViewCarHistory.setOnItemClickListener(this);
		
		mEdtLayout = (RelativeLayout) findViewById(R.id.editLayout);
		mEdtLayout.setVisibility(View.GONE);
		mBtnEdit = (Button) findViewById(R.id.btnEdit);
		mBtnDelete = (Button) findViewById(R.id.edit_delete);
		mBtnCancel = (Button)findViewById(R.id.edit_cancel);
		mBtnEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Entering select mode always starts with nothing marked, even if flags were left
				// from a cancelled session.
				mModeSelect = true;
				mEdtLayout.setVisibility(View.VISIBLE);
				mIsSelected = new boolean[mHistroyList.length()];
				for(int i=0;i<mIsSelected.length;i++)
				{
					mIsSelected[i] = false;
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// keep only the entries that are not selected
				JSONArray list = new JSONArray();
				// count is both the next free index in the new array and, at the end, the number
				// of entries kept. Example: with three entries flagged false, true, false, entries
				// 0 and 2 land at indices 0 and 1 and count ends at 2.
				int count =0;
				for(int i = 0;i<mHistroyList.length();i++)
				{
					if(mIsSelected[i] == false)
					{
						try {
							list.put(count, mHistroyList.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						count++;
					}
				}
				try {
					mHistroyList = list;
					if (mUserHistory != null) {
						// The stored count is updated together with the list so the two stay in
						// step.
						mUserHistory.put("count", count);
						mUserHistory.put("loglist", mHistroyList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The flags are rebuilt for the shorter list, since the old indexes no longer
				// match its entries.
				mIsSelected = new boolean[mHistroyList.length()];
				for(int i=0;i<mIsSelected.length;i++)
				{
					mIsSelected[i] = false;
				}
				mModeSelect = false;
				mEdtLayout.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel leaves the entries and flags untouched and only hides the marks and the
				// edit bar.
				mModeSelect = false;
				mEdtLayout.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		});
	
		mBackImg = (Button) findViewById(R.id.backImg);
		mBackImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HistoryActivity.this.onBackPressed();
			}
		});
	}

	/**
	 * Sets RESULT_OK with an intent naming MainActivity before super.onBackPressed finishes the
	 * activity, since a result set after finishing is not delivered.
	 */
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mModeSelect == true){
			// Toggling the flag at the tapped position and redrawing flips that row's mark.
			mIsSelected[position] = !mIsSelected[position];
			mAdapter.notifyDataSetChanged();
		}
		else{
			Intent intent = new Intent();	
			try {
				// Each history entry holds the fields PriceActivity is started with;
				// modelThumbnail is also passed under logo_img. A missing key stops filling at
				// that key, and PriceActivity still starts with the extras put so far.
				intent.putExtra("brandSlug", this.mHistroyList.getJSONObject(position).getString("brandSlug"));
				intent.putExtra("brandName", mHistroyList.getJSONObject(position).getString("brandName"));
				intent.putExtra("modelSlug", this.mHistroyList.getJSONObject(position).getString("modelSlug"));
				intent.putExtra("modelName", this.mHistroyList.getJSONObject(position).getString("modelName"));
				intent.putExtra("modelThumbnail", this.mHistroyList.getJSONObject(position).getString("modelThumbnail"));
				intent.putExtra("logo_img", this.mHistroyList.getJSONObject(position).getString("modelThumbnail"));
				intent.putExtra("modelDetailSlug", this.mHistroyList.getJSONObject(position).getString("modelDetailSlug"));
				intent.putExtra("modelDetailName", this.mHistroyList.getJSONObject(position).getString("modelDetailName"));
				intent.putExtra("year",this.mHistroyList.getJSONObject(position).getString("year"));
				intent.putExtra("month",this.mHistroyList.getJSONObject(position).getString("month"));
				intent.putExtra("mile",this.mHistroyList.getJSONObject(position).getString("mile"));
				intent.putExtra("intent",this.mHistroyList.getJSONObject(position).getString("intent"));
				intent.putExtra("jsonData",this.mHistroyList.getJSONObject(position).getString("jsonData"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.setClass(HistoryActivity.this, PriceActivity.class);
			startActivity(intent);
		}
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public class CarHistoryListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public CarHistoryListAdapter(LayoutInflater inflater) {
			this.mInflater = inflater;
		}

		@Override
		public int getCount() {
			// The row count follows mHistroyList, so after a deletion the list shows the new
			// length.
			return mHistroyList.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are found by their position in mHistroyList, so no item object or id is given.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CarHistoryViewHolder holder;
			// Rows are inflated once and then reused; the holder kept in the tag saves repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_car_history_item, null);
				
				holder = new CarHistoryViewHolder();
				holder.carImage = (ImageView)convertView.findViewById(R.id.carImage);
				holder.carSelect = (ImageView)convertView.findViewById(R.id.carSelect);
				holder.carTitle = (TextView)convertView.findViewById(R.id.carTitle);
				holder.carPrice = (TextView)convertView.findViewById(R.id.carPrice);
				holder.carMile = (TextView)convertView.findViewById(R.id.carMile);
				holder.carYear = (TextView)convertView.findViewById(R.id.carYear);
				holder.carTime = (TextView)convertView.findViewById(R.id.carTime);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (CarHistoryViewHolder)convertView.getTag();
			}
			if(mModeSelect == true){
				holder.carSelect.setVisibility(View.VISIBLE);
				// In select mode an unmarked row has its image cleared rather than the view
				// hidden, so the space for the mark stays in place.
				if(mIsSelected[position])
				{
					holder.carSelect.setImageResource(R.drawable.select);
				}
				else
				{
					holder.carSelect.setImageBitmap(null);
				}
			}
			else
			{
				holder.carSelect.setVisibility(View.GONE);
			}
			try {
				// The title joins model name and detail name with a space; mile and year get their
				// unit suffixes.
				String strTitle = mHistroyList.getJSONObject(position).getString("modelName")+" "+mHistroyList.getJSONObject(position).getString("modelDetailName");
				holder.carTitle.setText(strTitle);
				holder.carPrice.setText(mHistroyList.getJSONObject(position).getString("price"));
				holder.carMile.setText(mHistroyList.getJSONObject(position).getString("mile")+"公里");
				holder.carYear.setText(mHistroyList.getJSONObject(position).getString("year")+"上牌");
				holder.carTime.setText(mHistroyList.getJSONObject(position).getString("time"));
				
				
				// A recycled row may still show the picture of the entry it showed before.
				holder.carImage.setImageBitmap(null);
				String imagename = mHistroyList.getJSONObject(position).getString("modelThumbnail");
				// getString gives the text null for a JSON null value, so that text is treated as
				// no picture.
				if(null != imagename && !imagename.equals("null"))
				{
					FileUtils file = new FileUtils();
					// The picture is read by thumbnail name from the logo folder under the
					// application's root path; a file that can't be read leaves the image empty.
					Bitmap image = file.readFile2Bitmap(GPJApplication.getInstance().getRootPath()+"/logo/", imagename);
					if(image != null)
					{
						holder.carImage.setImageBitmap(image);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		/**
		 * Holds the row views found once at inflation so getView can refill them directly.
		 */
		public final class CarHistoryViewHolder {
			public ImageView carImage;
			public ImageView carSelect;
			public TextView carTitle;
			public TextView carPrice;
			public TextView carYear;
			public TextView carMile;
			public TextView carTime;
		}
		
	}
}
