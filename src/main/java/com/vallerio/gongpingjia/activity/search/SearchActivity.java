/*
 * Lets the user search brands and models and returns the chosen entry to the calling activity. The
 * search button runs CategoryData.search on the raw query. Each edit of the text field triggers
 * two watchers, first CategoryData.autocomplete and then CategoryData.search, and each of them
 * replaces mResultSet and refreshes the adapter. The inner adapter shows either a brand name or a
 * model name per row, chosen by mIsBrand. A tap returns that row's brand details, plus its model
 * details for a model row, with RESULT_OK.
 */
package com.vallerio.gongpingjia.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private SearchResultListAdapter mAdapter;

	private AbsListView mListView;

	private EditText mEdtQuery;

	private Button mBtnSearch;

	private CategoryData mCategoryData;

	/**
	 * Swapped for a new list on each non-empty query; it starts empty in onCreate.
	 */
	private List<CategoryData.SearchResult> mResultSet;

	private final View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The query is not trimmed here, so leading or trailing spaces reach search() as
			// typed.
			String query = mEdtQuery.getText().toString();
			// An empty query leaves mResultSet as it was, though the adapter is still refreshed.
			if (query != null && query.length() != 0) {
				mResultSet = mCategoryData.search(query);
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	private final TextWatcher mQueryChangedLitener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String query = mEdtQuery.getText().toString();
			if (query != null && query.length() != 0) {
				mResultSet = mCategoryData.autocomplete(query);
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);

		initBase(this);

		mCategoryData = ((GPJApplication) getApplication()).getCategoryData();
		mResultSet = new ArrayList<CategoryData.SearchResult>();
		mAdapter = new SearchResultListAdapter(getLayoutInflater());
		mListView = (AbsListView) findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mEdtQuery = (EditText) findViewById(R.id.searchTxt);
		mBtnSearch = (Button) findViewById(R.id.searchBtn);

		mBtnSearch.setOnClickListener(mBtnOnClickListener);
		mEdtQuery.addTextChangedListener(mQueryChangedLitener);

		// Added after mQueryChangedLitener, so on each edit this watcher runs second, and its
		// search() result is the list left in mResultSet and shown.
		mEdtQuery.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String query = s.toString();
				if (query != null && query.length() != 0) {
					mResultSet = mCategoryData.search(query);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource, so the menu has no items.
		return true;
	}


	public class SearchResultListAdapter extends BaseAdapter {
		public LayoutInflater mInflater;

		public SearchResultListAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			// Reads the outer field on every call, so a swapped-in list shows after
			// notifyDataSetChanged.
			return mResultSet.size();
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
			SearchResultViewHolder holder = null;

			// A row view is inflated only when none is passed in for reuse, and its holder is
			// cached in the view tag for later calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_search_item, null);
				holder = new SearchResultViewHolder();
				holder.resultText = (TextView) convertView.findViewById(R.id.modelText);
				convertView.setTag(holder);
			} else {
				holder = (SearchResultViewHolder) convertView.getTag();
			}

			// The same flag decides which extras onItemClick returns for this row.
			if (mResultSet.get(position).mIsBrand) {
				holder.resultText.setText(mResultSet.get(position).mBrandName);
			} else {
				holder.resultText.setText(mResultSet.get(position).mModelName);
			}

			return convertView;
		}

		public final class SearchResultViewHolder {
			public TextView resultText;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The intent names no target; it only carries the result extras back to the caller.
		Intent data = new Intent();
		data.putExtra("isbrand", mResultSet.get(position).mIsBrand);
		data.putExtra("brandSlug", mResultSet.get(position).mBrandSlug);
		data.putExtra("brandName", mResultSet.get(position).mBrandName);

		// Model extras are present only when "isbrand" is false; a brand row returns just the
		// flag, brand slug and brand name.
		if (!mResultSet.get(position).mIsBrand) {
			data.putExtra("modelSlug", mResultSet.get(position).mModelSlug);
			data.putExtra("modelName", mResultSet.get(position).mModelName);
			data.putExtra("modelThumbnail", mResultSet.get(position).mModelThumbnail);
		}

		setResult(RESULT_OK, data);
		finish();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call below so the analytics library can track when
		// this screen is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
