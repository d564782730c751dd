/*
 * Lets the user find a city by name and returns the chosen province and city to the calling
 * activity. Tapping the search button runs CityData.search on the trimmed query, while each edit
 * of the text field runs CityData.autocomplete instead. Both paths refuse a query that is exactly
 * a province name, replace mResultSet and tell the adapter to redraw. The inner adapter reads
 * mResultSet directly, so the list shows whatever list the last accepted query stored. Tapping a
 * row sends its province and city back with RESULT_OK and closes the screen.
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
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.data.CityInfo;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CitySearchActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private LoadingDialog loadingDialog;

	private SearchResultListAdapter mAdapter;

	private AbsListView mListView;

	private EditText mEdtQuery;

	private Button mBtnSearch;

	private CityData mCityData;

	/**
	 * Replaced as a whole by each accepted query rather than edited in place; it starts empty in
	 * onCreate.
	 */
	private List<CityData.CitySearchResult> mResultSet;
	/**
	 * Lets the anonymous listeners below pass the activity as a context; inside them, this would
	 * name the listener instead.
	 */
	private CitySearchActivity mySelf = this;

	private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String query = mEdtQuery.getText().toString().trim();

			// An empty or all-space query does nothing, so the previous results stay on screen.
			if (!query.equals("")) {
				// The dialog is dismissed on both exits below: the province refusal and the
				// finished search.
				loadingDialog=new LoadingDialog(mySelf);
				loadingDialog.show();
				// A province name is not a valid query; ask for a city name instead
				for (String prov : CityInfo.getProvNames()) {
					// Only a whole province name is refused; a piece of one (such as "州" of
					// 贵州) may still be part of a city name.
					if (prov.equals(query)) {
						showTips(4,"请输入城市名称");
						loadingDialog.dismiss();
						return;
					}
				}
				mResultSet = mCityData.search(query);
				loadingDialog.dismiss();
				// A tip is shown when nothing matches, but the adapter is still refreshed so the
				// old rows are cleared.
				if (mResultSet.size() <= 0) {
					showTips(4,"未找到相应数据");
				}
				mAdapter.notifyDataSetChanged();
			}


		}
	};
	private TextWatcher mQueryChangedLitener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, deletions included, so each keystroke starts a fresh
			// autocomplete with its own loading dialog; clearing the field skips all of it.
			String query = mEdtQuery.getText().toString().trim();
			if (!query.equals("")) {
				loadingDialog=new LoadingDialog(mySelf);
				loadingDialog.show();
				// A province name is not a valid query; ask for a city name instead
				for (String prov : CityInfo.getProvNames()) {
					if (prov.equals(query)) {
						showTips(4,"请输入城市名称");
						loadingDialog.dismiss();
						return;
					}
				}
					mResultSet = mCityData.autocomplete(query);
				loadingDialog.dismiss();
					if (mResultSet.size() <= 0) {
						showTips(4,"未找到相应数据");
					}
					mAdapter.notifyDataSetChanged();
			}


		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		initBase(this);
		mCityData = ((GPJApplication) getApplication()).getCityData();
		mResultSet = new ArrayList<CityData.CitySearchResult>();
		mAdapter = new SearchResultListAdapter(getLayoutInflater());
		// searchTxt is the same view later held as mEdtQuery, so this sets the hint on the query
		// field itself.
		TextView searchTxt = (TextView) findViewById(R.id.searchTxt);
		searchTxt.setHint("请输入搜索城市名称");
		mListView = (AbsListView) findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mEdtQuery = (EditText) findViewById(R.id.searchTxt);
		mBtnSearch = (Button) findViewById(R.id.searchBtn);

		mBtnSearch.setOnClickListener(mBtnOnClickListener);
		mEdtQuery.addTextChangedListener(mQueryChangedLitener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}


	public class SearchResultListAdapter extends BaseAdapter {
		public LayoutInflater mInflater;

		public SearchResultListAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			// Reads the outer field on each call, so after a listener swaps in a new list,
			// notifyDataSetChanged is enough to show it.
			return mResultSet.size();
		}

		@Override
		public Object getItem(int position) {
			// No item or id is offered; onItemClick indexes mResultSet by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResultViewHolder holder = null;

			// A row view is inflated only when none is passed in for reuse, and its holder is kept
			// in the view tag so the lookup is skipped on reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_search_item, null);
				holder = new SearchResultViewHolder();
				holder.resultText = (TextView) convertView.findViewById(R.id.modelText);
				convertView.setTag(holder);
			} else {
				holder = (SearchResultViewHolder) convertView.getTag();
			}

			holder.resultText.setText(mResultSet.get(position).mCityName);

			return convertView;
		}

		public final class SearchResultViewHolder {
			public TextView resultText;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The caller receives the "prov" and "city" extras of the tapped row together with
		// RESULT_OK.
		Intent data = new Intent(this, CityActivity.class);
		data.putExtra("prov", mResultSet.get(position).mProvName);
		data.putExtra("city", mResultSet.get(position).mCityName);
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
