/*
 * Runs a three-level picker over the application's CategoryData: onCreate reads the two extras and
 * shows brands, and each level change rebuilds the flat row list mRows, which CategoryAdapter
 * draws as headers and items. A tap goes through onItemClick to the handler for the current
 * mLevel. That handler either goes down a level (showModels, or loadDetails then showDetails) or
 * ends the activity through returnResult. A search result re-enters the same handlers, and goBack
 * walks back up using the remembered mBrand, so mLevel, mBrand and mModel must always match what
 * mRows shows.
 */
package com.vallerio.gongpingjia.activity.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.search.SearchActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.global.GPJApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks brand, then model, then detail model, and returns them with RESULT_OK.
 *
 * Extras in: isNotNeedModel (boolean: return after the brand), isNotNeedDetail (boolean: return
 * after the model). With either one the "不限" entries are offered: "不限品牌" returns no extra at
 * all and "不限车型" returns the brand only.
 * Extras out (String): brandName, brandSlug, and when a model was picked modelName, modelSlug,
 * modelThumbnail, and when a detail model was picked modelDetailName, modelDetailSlug,
 * modelDetailYear.
 *
 * Brands, hot brands, models and detail models come from the application's CategoryData: the
 * detail models of a model are the entries whose parent is the model.
 */
public class CategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Request code for SearchActivity; onActivityResult ignores results with any other code.
	 */
	private static final int REQUEST_SEARCH = 1;
	/**
	 * Marks the "不限" entries inside the brand and model lists. They are shown only when
	 * showUnlimited is true, and picking one ends the pick early.
	 */
	private static final String UNLIMITED_SLUG = "ulimtd_slug";

	/**
	 * The value of mLevel decides which handler a tap goes to and which level goBack shows.
	 */
	private static final int LEVEL_BRAND = 0;
	private static final int LEVEL_MODEL = 1;
	private static final int LEVEL_DETAIL = 2;

	private CategoryActivity mySelf = this;
	private CategoryData mCategoryData;
	/**
	 * Both flags default to false, which gives a full three-level pick with no "不限" entries.
	 * isNotNeedModel is checked at the brand level and isNotNeedDetail at the model level.
	 */
	private boolean isNotNeedModel;
	private boolean isNotNeedDetail;

	private Button backImg, searchButton;
	private TextView titleTxt;
	private ListView mListView;
	private CategoryAdapter mAdapter;

	private int mLevel = LEVEL_BRAND;
	/**
	 * Rebuilt from scratch by every show method and read by the adapter. A row's index here equals
	 * its ListView position, so onItemClick can index it directly.
	 */
	private final List<CategoryRow> mRows = new ArrayList<CategoryRow>();
	/**
	 * Set by showModels and reset to null on the brand level. showDetails, onModelPicked and
	 * goBack from the detail level all read it, so it must be set before any of them runs.
	 */
	private Map<String, String> mBrand;
	/**
	 * Set by showDetails and passed to returnResult when a detail model is tapped.
	 */
	private Map<String, String> mModel;

	/* 列表的一行：分组标题或可选的品牌/车型/款式 */
	private static class CategoryRow {
		/**
		 * A row with item == null is a header. The adapter's isEnabled and getView, and the early
		 * return in onItemClick, all rely on that rule.
		 */
		String header;
		String sub;
		Map<String, String> item;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_category);
		initBase(mySelf);

		isNotNeedModel = getIntent().getBooleanExtra("isNotNeedModel", false);
		isNotNeedDetail = getIntent().getBooleanExtra("isNotNeedDetail", false);
		mCategoryData = GPJApplication.getInstance().getCategoryData();

		backImg = (Button) findViewById(R.id.backImg);
		searchButton = (Button) findViewById(R.id.search_button);
		titleTxt = (TextView) findViewById(R.id.title_txt);
		mListView = (ListView) findViewById(R.id.category_list);

		mAdapter = new CategoryAdapter(getLayoutInflater());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mySelf, SearchActivity.class);
				startActivityForResult(intent, REQUEST_SEARCH);
			}
		});

		showBrands();
	}

	/* 只为只选品牌或车型的调用方提供"不限" */
	private boolean showUnlimited() {
		return isNotNeedModel || isNotNeedDetail;
	}

	private void addHeader(String text) {
		CategoryRow row = new CategoryRow();
		row.header = text;
		mRows.add(row);
	}

	private void addItem(Map<String, String> item, String sub) {
		CategoryRow row = new CategoryRow();
		row.item = item;
		row.sub = sub;
		mRows.add(row);
	}

	/**
	 * Hot brands first, then all brands grouped under their first letter.
	 */
	private void showBrands() {
		// Clears the earlier picks so that a later back or result cannot use a brand from another
		// branch.
		mLevel = LEVEL_BRAND;
		mBrand = null;
		mModel = null;
		titleTxt.setText("选择品牌");
		mRows.clear();

		// The hot section holds the "不限" brand (when allowed) followed by the hot brands. The rest
		// of the list follows under letter headers.
		addHeader("热门品牌");
		List<Map<String, String>> brands = new ArrayList<Map<String, String>>();
		for (Map<String, String> brand : mCategoryData.mBrandList) {
			// The "不限" brand is taken out of the letter groups in every case; it is only placed in
			// the hot section when showUnlimited allows it.
			if (UNLIMITED_SLUG.equals(brand.get("slug"))) {
				if (showUnlimited()) {
					addItem(brand, null);
				}
			} else {
				brands.add(brand);
			}
		}
		for (Map<String, String> brand : mCategoryData.mHotBrandList) {
			addItem(brand, null);
		}

		// A stable sort keeps the server's order inside each letter.
		Collections.sort(brands, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				return String.valueOf(a.get("first_letter")).compareTo(String.valueOf(b.get("first_letter")));
			}
		});
		// Because letter starts as null, the first brand always opens a header. For example, first
		// letters A, A, B give header A with two rows, then header B with one row.
		String letter = null;
		for (Map<String, String> brand : brands) {
			if (!brand.get("first_letter").equals(letter)) {
				letter = brand.get("first_letter");
				addHeader(letter);
			}
			addItem(brand, null);
		}
		refreshList();
	}

	private void showModels(Map<String, String> brand) {
		mLevel = LEVEL_MODEL;
		mBrand = brand;
		mModel = null;
		titleTxt.setText(brand.get("name"));
		mRows.clear();

		addHeader(brand.get("name") + " 车型");
		// Models are looked up by the brand's slug.
		for (Map<String, String> model : mCategoryData.getModelsByBrand(brand.get("slug"))) {
			// Ordinary models are always kept; the "不限" model is kept only when showUnlimited is
			// true.
			if (!UNLIMITED_SLUG.equals(model.get("slug")) || showUnlimited()) {
				addItem(model, null);
			}
		}
		refreshList();
	}

	/** The detail models of a model are the models whose parent is that model. */
	private void loadDetails(final Map<String, String> model) {
		List<Map<String, String>> details = new ArrayList<Map<String, String>>();
		// The same lookup, keyed by the model's slug, yields the detail models. "不限" entries are
		// always dropped here because the detail level has no "不限" handling.
		for (Map<String, String> detail : mCategoryData.getModelsByBrand(model.get("slug"))) {
			if (!UNLIMITED_SLUG.equals(detail.get("slug"))) {
				details.add(detail);
			}
		}
		showDetails(model, details);
	}

	/** A detail model's year: the model year its name starts with ("2015款 ..."), else "". */
	private static String yearOf(Map<String, String> detail) {
		String name = detail.get("name");
		// For example, "2015款 1.6L" gives "2015" and "经典版" gives "". Only a leading four-digit run
		// counts.
		return name.matches("^\\d{4}.*") ? name.substring(0, 4) : "";
	}

	private void showDetails(Map<String, String> model, List<Map<String, String>> details) {
		mLevel = LEVEL_DETAIL;
		mModel = model;
		titleTxt.setText(model.get("name"));
		mRows.clear();

		// This dereferences mBrand, so showModels must have run earlier in the same pick.
		addHeader(mBrand.get("name") + " " + model.get("name"));
		if (details.isEmpty()) {
			// An empty list shows a second, untappable header, so the only way on is back.
			addHeader("暂无车款");
		}
		for (Map<String, String> detail : details) {
			addItem(detail, null);
		}
		refreshList();
	}

	private void refreshList() {
		mAdapter.notifyDataSetChanged();
		// Scrolls to the top, since the old scroll position belongs to a different list.
		mListView.setSelection(0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, String> item = mRows.get(position).item;
		// Headers are also disabled by isEnabled; this return covers any tap that still reaches
		// here.
		if (item == null) {
			return;
		}
		switch (mLevel) {
		case LEVEL_BRAND:
			onBrandPicked(item);
			break;
		case LEVEL_MODEL:
			onModelPicked(item);
			break;
		case LEVEL_DETAIL:
			// At the detail level the brand and model are already known from the earlier levels.
			returnResult(mBrand, mModel, item);
			break;
		}
	}

	private void onBrandPicked(Map<String, String> brand) {
		// "不限品牌" ends the pick with no extras at all.
		if (UNLIMITED_SLUG.equals(brand.get("slug"))) {
			returnResult(null, null, null);
		} else if (isNotNeedModel) {
			returnResult(brand, null, null);
		} else {
			showModels(brand);
		}
	}

	private void onModelPicked(Map<String, String> model) {
		// "不限车型" returns the brand only.
		if (UNLIMITED_SLUG.equals(model.get("slug"))) {
			returnResult(mBrand, null, null);
		} else if (isNotNeedDetail) {
			returnResult(mBrand, model, null);
		} else {
			loadDetails(model);
		}
	}

	/**
	 * Finishes with RESULT_OK; null levels add no extras. The thumbnail is the detail model's
	 * own when it has one, else the model's.
	 */
	private void returnResult(Map<String, String> brand, Map<String, String> model, Map<String, String> detail) {
		// Callers read the extras on every RESULT_OK; 不限品牌 returns them empty.
		Intent data = new Intent().putExtras(new Bundle());
		if (brand != null) {
			data.putExtra("brandName", brand.get("name"));
			data.putExtra("brandSlug", brand.get("slug"));
		}
		if (model != null) {
			data.putExtra("modelName", model.get("name"));
			data.putExtra("modelSlug", model.get("slug"));
			// The model's thumbnail is put first; a usable detail thumbnail below replaces it.
			data.putExtra("modelThumbnail", model.get("thumbnail"));
		}
		if (detail != null) {
			data.putExtra("modelDetailName", detail.get("name"));
			data.putExtra("modelDetailSlug", detail.get("slug"));
			data.putExtra("modelDetailYear", yearOf(detail));
			String thumbnail = detail.get("thumbnail");
			// The detail thumbnail replaces the model's only when it is non-empty and not the text
			// "null"; otherwise the model's stays.
			if (thumbnail.length() > 0 && !thumbnail.equals("null")) {
				data.putExtra("modelThumbnail", thumbnail);
			}
		}
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * SearchActivity returns isbrand, brandSlug, brandName and, for a model, modelSlug, modelName
	 * and modelThumbnail; the pick goes on as if it had been tapped in the lists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SEARCH || resultCode != RESULT_OK || data == null) {
			return;
		}
		// This map holds only the name and slug, which are the keys that showModels and
		// returnResult read.
		Map<String, String> brand = new HashMap<String, String>();
		brand.put("name", data.getStringExtra("brandName"));
		brand.put("slug", data.getStringExtra("brandSlug"));
		// A caller that needs no model always gets a brand-only result, even when the search
		// returned a model.
		if (data.getBooleanExtra("isbrand", false) || isNotNeedModel) {
			onBrandPicked(brand);
		} else {
			Map<String, String> model = new HashMap<String, String>();
			model.put("name", data.getStringExtra("modelName"));
			model.put("slug", data.getStringExtra("modelSlug"));
			model.put("thumbnail", data.getStringExtra("modelThumbnail"));
			// showModels must come first because it sets mBrand and mLevel, which onModelPicked
			// and showDetails read. With isNotNeedDetail the activity then finishes at once.
			showModels(brand);
			onModelPicked(model);
		}
	}

	/* 返回上一级；在品牌列表时关闭 */
	private void goBack() {
		if (mLevel == LEVEL_DETAIL) {
			showModels(mBrand);
		} else if (mLevel == LEVEL_MODEL) {
			showBrands();
		} else {
			finshActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			// Returning true consumes the key, so the system does not close the activity while a
			// deeper level is showing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class CategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		CategoryAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabling header rows removes their press highlight and click.
			return mRows.get(position).item != null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_category_item, null);
				holder = new ViewHolder();
				holder.header = (TextView) convertView.findViewById(R.id.category_header);
				holder.itemLayout = convertView.findViewById(R.id.category_item);
				holder.name = (TextView) convertView.findViewById(R.id.category_name);
				holder.sub = (TextView) convertView.findViewById(R.id.category_sub);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CategoryRow row = mRows.get(position);
			// Headers and items share one layout. Both branches set both visibilities because a
			// recycled view may last have shown the other kind of row.
			if (row.item == null) {
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setText(row.header);
				holder.itemLayout.setVisibility(View.GONE);
			} else {
				holder.header.setVisibility(View.GONE);
				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.name.setText(row.item.get("name"));
				// When row.sub is null the sub line is hidden, so the item row shows only its
				// name.
				holder.sub.setVisibility(row.sub == null ? View.GONE : View.VISIBLE);
				holder.sub.setText(row.sub);
			}
			return convertView;
		}

		class ViewHolder {
			TextView header;
			View itemLayout;
			TextView name;
			TextView sub;
		}
	}
}
