/*
 * Shows a car-source listing with brand, price and age filters and price, time and mileage sort
 * toggles, all hosted around a CarSourceFragment. Every control writes its criterion straight into
 * the fragment's public fields and then calls its onUpdateData, so the fragment holds the filter
 * state. Starting criteria come from intent extras and are copied into the fragment before it is
 * added. Brand choices return through onActivityResult from CategoryActivity, and price and age
 * come from single-choice dialogs. A picked listing opens CarDetailActivity through the fragment's
 * callback.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.category.CategoryActivity;
import com.vallerio.gongpingjia.activity.main.CarFilterActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.umeng.analytics.MobclickAgent;

public class CarBuyActivity extends SherlockFragmentActivity implements CarSourceFragment.OnCarSourceListener {
	// 搜索界面
	private CarBuyActivity mySelf = this;
	private TextView mBrandSearch, mPriceSearch, mAgeSearch;
	private LinearLayout sort_mile_layout;
	private LinearLayout sort_time_layout;
	private LinearLayout sort_price_layout;
	private ImageView mPriceRangTag, mTimeTag, mMileTag;
	/**
	 * Each sort column keeps its own direction flag, and a click on another column does not reset
	 * it. For example, price clicked once (ascending), then time, then price again gives "-price",
	 * not a fresh ascending sort.
	 */
	private boolean mAscePrice = false;
	private boolean mMile = false;
	private boolean mTime = false;
	private TextView add_car_filter;
	// Fragment
	private CarSourceFragment mCarSourceFragment;

	// Data
	private CityData mCityData;
	private CategoryData mCategoryData;
	/**
	 * Result code that CategoryActivity can return for REQUEST_BRAND; it clears brand and model
	 * rather than selecting one.
	 */
	public static final int RESULT_EMPTY = 28;

	// DIALOG
	private final int PRICE_CHOICE_DIALOG = 1;
	private final int AGE_CHOICE_DIALOG = 2;
	// Request
	private final int REQUEST_CITY = 0;
	/**
	 * The brand click starts CategoryActivity with this request code.
	 */
	private final int REQUEST_BRAND = 1;
	// 车龄和价格的筛选条件
	private final String[] AGE_CHOICE_LIST = { null, "0-1", "1-3", "3-5", "5-8", "8-20" };
	/**
	 * A dialog's selected index is used directly as an index here, so both arrays must line up
	 * entry for entry with R.array.price_items and R.array.age_items. Index 0 is null, meaning no
	 * limit. For example, index 3 in the price dialog gives "5-8", shown as "5-8 万".
	 */
	private final String[] PRICE_CHOICE_LIST = { null, "0-3", "3-5", "5-8", "8-10", "10-15", "15-20", "20-30", "30-50",
			"50-2000" };
	private UserManager mUserManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_buy);
		mUserManager = new UserManager(mySelf);
		// LoadUserInfo's result replaces the manager and may be null, which the appraiser check
		// below allows for.
		mUserManager = mUserManager.LoadUserInfo();
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mySelf.finish();
			}
		});

		// 获取数据
		mCityData = ((GPJApplication) getApplication()).getCityData();
		mCategoryData = ((GPJApplication) getApplication()).getCategoryData();

		// 实例化搜索界面
		mBrandSearch = (TextView) findViewById(R.id.buy_search_brand);
		mPriceSearch = (TextView) findViewById(R.id.buy_search_price);
		mAgeSearch = (TextView) findViewById(R.id.buy_search_age);
		mPriceRangTag = (ImageView) findViewById(R.id.range_price_tag);
		mTimeTag = (ImageView) findViewById(R.id.time_tag);
		mMileTag = (ImageView) findViewById(R.id.mile_tag);
		sort_price_layout = (LinearLayout) findViewById(R.id.sort_price_layout);
		sort_mile_layout = (LinearLayout) findViewById(R.id.sort_mile_layout);
		sort_time_layout = (LinearLayout) findViewById(R.id.sort_time_layout);
		add_car_filter = (TextView) findViewById(R.id.add_car_filter);
		// The filter entry is shown only for a stored user who is an appraiser.
		if (mUserManager != null && "y".equals(mUserManager.getIsAppraiser())) {
			add_car_filter.setVisibility(View.VISIBLE);
		} else {
			add_car_filter.setVisibility(View.GONE);
		}
		// 设置按钮的点击事件
		mBrandSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("isNotNeedDetail", true);
				intent.setClass(CarBuyActivity.this, CategoryActivity.class);
				// 转向车辆品牌搜索界面
				startActivityForResult(intent, REQUEST_BRAND);
			}
		});
		// 设置价格按钮点击事件
		mPriceSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 弹出Dialog
				showDialog(PRICE_CHOICE_DIALOG);
			}
		});
		// 设置车龄按钮点击事件
		mAgeSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 弹出Dialog
				showDialog(AGE_CHOICE_DIALOG);
			}
		});

		add_car_filter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(mySelf, CarFilterActivity.class));
			}
		});

		// 初始化Fragment
		mCarSourceFragment = new CarSourceFragment();

		// 处理传递进来的搜索条件，并且设置按钮背景
		Bundle bundle = getIntent().getExtras();
		// Extras are copied into the fragment before the transaction at the end of onCreate, so
		// the fragment's first load already uses them.
		if (bundle != null) {
			mCarSourceFragment.mBrandSlug = bundle.getString("brandSlug");
			mCarSourceFragment.mModelSlug = bundle.getString("modelSlug");
			mCarSourceFragment.mBrandName = bundle.getString("brandName");
			mCarSourceFragment.mModelName = bundle.getString("modelName");

			// An empty string for age or price becomes null, the same "no limit" value that index
			// 0 of the dialog arrays gives.
			mCarSourceFragment.mAgeChoice = bundle.getString("age").equals("") ? null : bundle.getString("age");
			mCarSourceFragment.mPriceChoice = bundle.getString("price").equals("") ? null : bundle.getString("price");

			// The brand button is highlighted only when both name and slug are present and the
			// name is not "不限". A model name other than "不限" is shown in preference to the brand
			// name.
			if (mCarSourceFragment.mBrandName != null && mCarSourceFragment.mBrandSlug != null
					&& !mCarSourceFragment.mBrandName.equals("不限")) {
				mBrandSearch.setBackgroundResource(R.drawable.flite_bg);
				if (mCarSourceFragment.mModelName != null && !mCarSourceFragment.mModelName.equals("不限")) {
					mBrandSearch.setText(mCarSourceFragment.mModelName);
				} else {
					if (mCarSourceFragment.mBrandName != null) {
						mBrandSearch.setText(mCarSourceFragment.mBrandName);
					} else {
						mBrandSearch.setBackgroundResource(R.drawable.pinpai);
						mBrandSearch.setText("");
					}
				}
			}
			// The button shows the raw range plus a unit, e.g. age "1-3" appears as "1-3年"; with
			// no range it goes back to its default icon.
			if (mCarSourceFragment.mAgeChoice != null) {
				mAgeSearch.setBackgroundResource(R.drawable.flite_bg);
				mAgeSearch.setText(mCarSourceFragment.mAgeChoice + "年");
			} else {
				mAgeSearch.setBackgroundResource(R.drawable.cheling);
				mAgeSearch.setText("");
			}
			if (mCarSourceFragment.mPriceChoice != null) {
				mPriceSearch.setBackgroundResource(R.drawable.flite_bg);
				mPriceSearch.setText(mCarSourceFragment.mPriceChoice + "万");
			} else {
				mPriceSearch.setBackgroundResource(R.drawable.jiage);
				mPriceSearch.setText("");
			}

		}

		// Toggles the price direction, sets mSort before onUpdateData so the reload uses the new
		// order, and resets the time and mileage icons to neutral. The first click gives "price"
		// (ascending) because mAscePrice starts false.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAscePrice) {
					mAscePrice = false;
					mPriceRangTag.setBackgroundResource(R.drawable.icon_toptolow);
					mCarSourceFragment.mSort = "-price";
					mCarSourceFragment.onUpdateData();
				} else {
					mAscePrice = true;
					mPriceRangTag.setBackgroundResource(R.drawable.icon_lowtotop);
					mCarSourceFragment.mSort = "price";
					mCarSourceFragment.onUpdateData();
				}
				mTimeTag.setBackgroundResource(R.drawable.icon_sort);
				mMileTag.setBackgroundResource(R.drawable.icon_sort);
			}
		};
		// Same pattern for listing time: "time" on the first click, then alternating with "-time",
		// with the other two icons reset.
		View.OnClickListener t_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTime) {
					mTime = false;
					mTimeTag.setBackgroundResource(R.drawable.icon_toptolow);
					mCarSourceFragment.mSort = "-time";
					mCarSourceFragment.onUpdateData();
				} else {
					mTime = true;
					mTimeTag.setBackgroundResource(R.drawable.icon_lowtotop);
					mCarSourceFragment.mSort = "time";
					mCarSourceFragment.onUpdateData();
				}
				mPriceRangTag.setBackgroundResource(R.drawable.icon_sort);
				mMileTag.setBackgroundResource(R.drawable.icon_sort);
			}

		};
		// Same pattern for mileage, alternating "mile" and "-mile".
		View.OnClickListener m_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMile) {
					mMile = false;
					mMileTag.setBackgroundResource(R.drawable.icon_toptolow);
					mCarSourceFragment.mSort = "-mile";
					mCarSourceFragment.onUpdateData();
				} else {
					mMile = true;
					mMileTag.setBackgroundResource(R.drawable.icon_lowtotop);
					mCarSourceFragment.mSort = "mile";
					mCarSourceFragment.onUpdateData();
				}
				mTimeTag.setBackgroundResource(R.drawable.icon_sort);
				mPriceRangTag.setBackgroundResource(R.drawable.icon_sort);
			}
		};
		sort_price_layout.setOnClickListener(listener);
		// The price listener is on both the layout and its arrow image; time and mileage use only
		// their layouts.
		mPriceRangTag.setOnClickListener(listener);
		sort_time_layout.setOnClickListener(t_listener);
		sort_mile_layout.setOnClickListener(m_listener);
		// 添加Fragment
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.container_car_source, mCarSourceFragment);
		transaction.commit();
	}

	/**
	 * Fragment callback for a picked listing; the id is passed unchanged as the "id" extra.
	 */
	@Override
	public void onCarSourceSelected(String id) {
		// 跳转到具体的详情界面
		Intent intent = new Intent();
		intent.setClass(this, CarDetailActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without inflating anything, so the menu has no items of its own.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Home goes through onBackPressed so it gets the same exit animation.
		case android.R.id.home:
			onBackPressed();
			break;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs opened with showDialog are built here once per id and then reused. The
		// ChoiceOnClickListener created for each dialog therefore keeps its last selection between
		// openings.
		Dialog dialog = null;

		AlertDialog.Builder builder = null;
		// 创建选择监听
		final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();

		switch (id) {
		case PRICE_CHOICE_DIALOG: {
			builder = new AlertDialog.Builder(this);
			// 标题
			builder.setTitle("选择价格");
			// 内容
			builder.setSingleChoiceItems(R.array.price_items, 0, choiceListener);
			// 按钮监听
			DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// The positive button reads the index stored by the radio-list listener,
					// because its own which argument identifies the button, not the row.
					int choiceWhich = choiceListener.getWhich();
					// 设置搜索条件,更新Fragment
					mCarSourceFragment.mPriceChoice = PRICE_CHOICE_LIST[choiceWhich];
					mCarSourceFragment.onUpdateData();

					if (PRICE_CHOICE_LIST[choiceWhich] != null) {
						mPriceSearch.setBackgroundResource(R.drawable.flite_bg);
						mPriceSearch.setText(PRICE_CHOICE_LIST[choiceWhich] + " 万");
					} else {
						mPriceSearch.setBackgroundResource(R.drawable.jiage);
						mPriceSearch.setText("");
					}
				}
			};
			builder.setPositiveButton("确定", btnListener);
			builder.setNegativeButton("取消", null);

			dialog = builder.create();
			break;
		}
		case AGE_CHOICE_DIALOG: {
			builder = new AlertDialog.Builder(this);
			// 标题
			builder.setTitle("选择车龄");
			// 内容
			builder.setSingleChoiceItems(R.array.age_items, 0, choiceListener);
			// 按钮监听
			DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					int choiceWhich = choiceListener.getWhich();
					// 设置搜索条件,更新Fragment
					mCarSourceFragment.mAgeChoice = AGE_CHOICE_LIST[choiceWhich];
					mCarSourceFragment.onUpdateData();

					if (AGE_CHOICE_LIST[choiceWhich] != null) {
						mAgeSearch.setBackgroundResource(R.drawable.flite_bg);
						mAgeSearch.setText(AGE_CHOICE_LIST[choiceWhich] + " 年");
					} else {
						mAgeSearch.setBackgroundResource(R.drawable.cheling);
						mAgeSearch.setText("");
					}
				}
			};
			builder.setPositiveButton("确定", btnListener);
			builder.setNegativeButton("取消", null);

			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}

	/**
	 * invalidateOptionsMenu is the Activity method added in API 11, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CITY: {
			switch (resultCode) {
			case RESULT_OK: {
				// mCurrentCity lives in application-wide CityData, so the change is seen beyond
				// this screen. The list is reloaded even when no city came back.
				String city = data.getExtras().getString("city");
				if (city != null) {
					mCityData.mCurrentCity = city;
					invalidateOptionsMenu();
				}
				mCarSourceFragment.onUpdateData();
				break;
			}
			}
			break;
		}
		case REQUEST_BRAND: {
			switch (resultCode) {
			case RESULT_OK: {
				Bundle bundle = data.getExtras();
				// Only the slugs are written to the fragment here; the names go only to the button
				// label.
				mCarSourceFragment.mBrandSlug = bundle.getString("brandSlug");
				mCarSourceFragment.mModelSlug = bundle.getString("modelSlug");
				mCarSourceFragment.onUpdateData();

				mBrandSearch.setBackgroundResource(R.drawable.flite_bg);
				// The label prefers modelName, then brandName; with neither, the button returns to
				// its default icon and empty text.
				if (bundle.getString("modelName") == null) {
					if (bundle.getString("brandName") != null) {
						mBrandSearch.setText(bundle.getString("brandName"));
					} else {
						mBrandSearch.setBackgroundResource(R.drawable.pinpai);
						mBrandSearch.setText("");
					}
				} else {
					mBrandSearch.setText(bundle.getString("modelName"));
				}

				break;
			}
			case RESULT_EMPTY: {
				// 置空
				mCarSourceFragment.mBrandSlug = null;
				mCarSourceFragment.mModelSlug = null;
				mCarSourceFragment.mBrandName = null;
				mCarSourceFragment.mModelName = null;
				mBrandSearch.setBackgroundResource(R.drawable.flite_bg);
				mBrandSearch.setBackgroundResource(R.drawable.pinpai);
				mBrandSearch.setText("");
				mCarSourceFragment.onUpdateData();
				break;
			}
			}
			break;
		}
		default:
			switch (resultCode) {
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking needs onResume and onPause to be reported as a pair for
		// each activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		finish();
		// Applies the slide-right exit animation to the finish requested just above.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		super.onBackPressed();
	}

	// Dialog中的单选列表监听
	private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
		/**
		 * Starts at 0 to match the initially checked item in setSingleChoiceItems, so an untouched
		 * dialog still reports a valid index.
		 */
		private int which = 0;

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// Called for each radio tap; only the latest index is kept, and nothing is applied
			// until the positive button is pressed.
			this.which = which;
		}

		public int getWhich() {
			return which;
		}

	}

}
