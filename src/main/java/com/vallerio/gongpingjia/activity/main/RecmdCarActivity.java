/*
 * Lists cars from UserManager.GetDealerRecmdCarList in a pull-to-refresh list, filtered by brand,
 * date and an unread flag, and shows a live countdown on rows whose status is "新推送". A refresh
 * from a pull, a tab, a filter change or onCreate runs onUpdateData, which asks for page 1,
 * replaces mMyCarList and calls updateListView. Reaching the last row runs LoadMoreData, which
 * appends the next page; mPage, mHasMore and mIsLoadingMore are the paging state the two share.
 * MyCarListAdapter binds the rows and keeps a CountdownBean for each bound countdown row in
 * countdownbean, and its Handler advances them with message 1 at 1000 ms intervals. onStop removes
 * pending ticks and onRestart shifts the countdowns by the time away, while onResume marks the row
 * last opened when the application's bid flag is set.
 */
package com.vallerio.gongpingjia.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.category.CategoryActivity;
import com.vallerio.gongpingjia.activity.detail.CarBuyActivity;
import com.vallerio.gongpingjia.activity.detail.RecmdCarDetailActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.data.UserManager.OnGetDealerRecmdCarListResponse;
import com.vallerio.gongpingjia.global.CountdownBean;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.ImageUtil;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.kZDatePickerDialog;
import com.vallerio.gongpingjia.widget.TipsToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecmdCarActivity extends Activity {

	/**
	 * Static, so one toast object is reused by all instances of this activity; the first showTips
	 * call creates it with that call's text, and later calls only change its text and icon.
	 */
	private static TipsToast tipsToast;
	private RecmdCarActivity mySelf = this;
	private LinearLayout rec_layout, do_rec_layout, rec_layout_bg,
			do_rec_layout_bg;
	private TextView title_txt;
	private ImageView no_message;
	private Button btn_back;
	private PullToRefreshListView mPullToRefreshListView = null;
	private View footerView;// 底部视图
	private Button footerViewButton;// 底部视图按钮
	private List<MyCar> mMyCarList;
	private MyCarListAdapter mAdapter = null;
	private LayoutInflater inflater;
	private String url = null;
	private RelativeLayout price_layout;
	
	private ListView mListView = null;
	/**
	 * mIsLoadingMore blocks a second load-more request while one is pending; mHasMore turns false
	 * once the server's page_num equals mPage, and onUpdateData sets it back to true.
	 */
	private boolean mIsLoadingMore, mHasMore; // 正在执行加载更多
	/**
	 * Page of the latest request: onUpdateData resets it to 1 and LoadMoreData raises it before
	 * each request.
	 */
	private int mPage; // page number
	/**
	 * Filter values sent with every list request; null means no brand or no date limit. brand
	 * holds the brandSlug from CategoryActivity, date the year-month-day text built in
	 * DateSetListener.
	 */
	private String brand, date;// 条件
	private UserManager mUserManager = null;

	private Button mFliterBrand = null;
	private Button mFliterDate = null;
	private CheckBox mFliterUnread = null;
	/**
	 * Sent with each request and also decides, during parsing, whether deal_price and phone are
	 * read from each row.
	 */
	private boolean unread = false;
	/**
	 * Request code for CategoryActivity, matched in onActivityResult.
	 */
	private final int BRAND_REQUEST = 10002;
	private final int BRAND_RESULT = 10001;
	/**
	 * Tells DateSetListener which dialog button called it: true applies the picked date, false
	 * only resets the date button.
	 */
	private boolean isPostivebutton = true;

	private Button mFilter = null;
	/**
	 * Selected tab for selectedLayout: 0 for rec_layout, 1 for do_rec_layout.
	 */
	private int index = 0;
	/**
	 * One listener is handed to the date dialog and is also called directly by both of its
	 * buttons.
	 */
	DateSetListener _datePickerDialogCallback = new DateSetListener();
	private LinearLayout mLoadingLayout;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; requesting one
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recmdcars);
		inflater = LayoutInflater.from(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Removes the pending countdown tick before finishing, so the handler stops
				// updating rows of this screen.
				mAdapter.removeMessag();
				mySelf.finish();

			}

		});

		// mIsLoadingMore starts true, so scrolling to the end loads nothing until the first
		// refresh fills the list. updateListView sets it back to false; an empty or failed next
		// page does too.
		mIsLoadingMore = true;
		mHasMore = true;
		mPage = 1;
		brand = null;
		date = null;

		// LoadUserInfo returns the UserManager that all later list requests are made on; the
		// instance built on the line above serves only to call it.
		mUserManager = new UserManager();
		mUserManager = mUserManager.LoadUserInfo();
		// Thumbnail prefix: a parsed row whose thumbnail is not the text "null" gets this prefix
		// plus its thumbnail as its image address.
		url = "http://cdn.example"
				+ GPJApplication.getInstance().getApiUrlFromMeta(
						"brand_model_logo_img");

		mMyCarList = new ArrayList<MyCar>();
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		
		mFliterBrand = (Button) findViewById(R.id.car_fliter_brand);
		mFliterDate = (Button) findViewById(R.id.car_fliter_date);
		mFilter = (Button) findViewById(R.id.filterButton);
		mFliterUnread = (CheckBox) findViewById(R.id.car_fliter_unread);

		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);// 加载更多时是否允许上下滑动
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);// 下拉刷新

		price_layout = (RelativeLayout) findViewById(R.id.price_layout);
		price_layout.setVisibility(View.GONE);
		rec_layout = (LinearLayout) findViewById(R.id.rec_layout);
		do_rec_layout = (LinearLayout) findViewById(R.id.do_rec_layout);
		rec_layout_bg = (LinearLayout) findViewById(R.id.rec_layout_bg);
		do_rec_layout_bg = (LinearLayout) findViewById(R.id.do_rec_layout_bg);
		title_txt = (TextView) findViewById(R.id.title_txt);
		no_message = (ImageView) findViewById(R.id.no_message);

		no_message.setVisibility(View.GONE);
		// false when the launching intent has no "unread" (MainActivity, UserFragment, LoadingActivity).
		unread = this.getIntent().getBooleanExtra("unread", false);

		title_txt.setText("100%个人车源");
		
		rec_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab 0 sends requests with unread false and is highlighted by selectedLayout.
				index = 0;
				unread = false;
				selectedLayout();
				MyCar carSource = new MyCar();
				mMyCarList.add(carSource);
				mAdapter.notifyDataSetChanged();

				// 触发刷新
				mPullToRefreshListView.setRefreshing();

				// Clearing here, before the response arrives, leaves the list empty until
				// onUpdateData's success callback fills it. The list view is told of the clear too.
				mMyCarList.clear();
				mAdapter.notifyDataSetChanged();
				no_message.setVisibility(View.GONE);

			}
		});

		do_rec_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 1;
				// Tab 1 sends unread true, so rows are parsed with deal_price and phone, and each
				// row must carry those keys.
				unread = true;
				selectedLayout();
				setFooterView();
				MyCar carSource = new MyCar();
				mMyCarList.add(carSource);
				mAdapter.notifyDataSetChanged();

				// 触发刷新
				mPullToRefreshListView.setRefreshing();

				mMyCarList.clear();
				mAdapter.notifyDataSetChanged();

			}
		});

		// CarFilterActivity is started without a request code, so returning from it does not
		// refresh this list.
		mFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent().setClass(RecmdCarActivity.this,
						CarFilterActivity.class));
			}

		});

		mFliterUnread.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes only the unread flag; the tab highlight and index stay as they were.
				unread = isChecked;
				mPullToRefreshListView.setRefreshing();
			}
		});

		mFliterBrand.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent();
				mIntent.setClass(RecmdCarActivity.this, CategoryActivity.class);
				// The reply from CategoryActivity arrives in onActivityResult under BRAND_REQUEST.
				mIntent.putExtra("isNotNeedModel", true);
				startActivityForResult(mIntent, BRAND_REQUEST);

			}
		});

		mFliterDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar curCal = Calendar.getInstance();
				// The positive button applies the picked date and the negative one clears it; both
				// then call _datePickerDialogCallback themselves with the picker's current values.
				final kZDatePickerDialog dialog = new kZDatePickerDialog(
						RecmdCarActivity.this, _datePickerDialogCallback,
						curCal, null, curCal, "选择的日期：");

				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "选择",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								// Set before onDateSet is called, so that it takes the branch that
								// stores the date and refreshes.
								isPostivebutton = true;
								// DatePickerDialog.getDatePicker exists only from API 11
								// (Honeycomb), so older releases read the picker through
								// reflection; this is why onCreate carries the NewApi suppression.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

									// getDeclaredField looks only at fields declared on the
									// dialog's own class; if lookup or access fails, the trace is
									// printed and onDateSet is not called, so the date button and
									// filter stay as they were.
									try {
										Field mDatePickerField = dialog
												.getClass().getDeclaredField(
														"mDatePicker");
										mDatePickerField.setAccessible(true);
										DatePicker datePicker = (DatePicker) mDatePickerField
												.get(dialog);
										_datePickerDialogCallback
												.onDateSet(datePicker,
														datePicker.getYear(),
														datePicker.getMonth(),
														datePicker
																.getDayOfMonth());
									} catch (NoSuchFieldException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
								} else {
									DatePicker datePicker = dialog
											.getDatePicker();
									_datePickerDialogCallback.onDateSet(
											datePicker, datePicker.getYear(),
											datePicker.getMonth(),
											datePicker.getDayOfMonth());
								}

							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不限日期",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								// The date is cleared and the refresh started here because
								// onDateSet, with isPostivebutton false, only restores the blank
								// date button and starts no refresh.
								isPostivebutton = false;
								date = null;
								mPullToRefreshListView.setRefreshing();
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

									try {
										Field mDatePickerField = dialog
												.getClass().getDeclaredField(
														"mDatePicker");
										mDatePickerField.setAccessible(true);
										DatePicker datePicker = (DatePicker) mDatePickerField
												.get(dialog);
										_datePickerDialogCallback
												.onDateSet(datePicker,
														datePicker.getYear(),
														datePicker.getMonth(),
														datePicker
																.getDayOfMonth());
									} catch (NoSuchFieldException e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
								} else {
									DatePicker datePicker = dialog
											.getDatePicker();
									_datePickerDialogCallback.onDateSet(
											datePicker, datePicker.getYear(),
											datePicker.getMonth(),
											datePicker.getDayOfMonth());
								}
							}
						});

				dialog.show();

			}
		});

		mPullToRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The label shows the current date and time in the device locale's
						// abbreviated form.
						String label = DateUtils.formatDateTime(
								RecmdCarActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// 更新时间标签
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// 下拉刷新
						onUpdateData();
					}

				});

		// PullToRefresh 2.1.1 calls the refresh listener only for a pull by hand: a refresh
		// started from code (setRefreshing) loads here.
		mPullToRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction) {
				if (state == PullToRefreshBase.State.MANUAL_REFRESHING) {
					onUpdateData();
				}
			}
		});
		mPullToRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {

						// LoadMoreData itself checks mHasMore and mIsLoadingMore, so repeated
						// calls while a page is pending send no request.
						LoadMoreData();

					}
				});

		footerView = inflater.inflate(R.layout.all_price_view, null);
		footerViewButton = (Button) footerView.findViewById(R.id.go_all_btn);

		footerViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mySelf,CarBuyActivity.class));
			}
		});

		// The adapter's constructor posts the first countdown tick 2000 ms out.
		mAdapter = new MyCarListAdapter(mySelf, mMyCarList);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Positions count the list view's header row ahead of the data rows, so position -
				// 1 is the index in mMyCarList; onResume uses it to mark that car as bid.
				selected = position - 1;

				Intent mIntent = new Intent();
				// The adapter's getItem returns null, so the car is read from mMyCarList directly.
				mIntent.putExtra("car_id",
						String.valueOf(mMyCarList.get(position - 1).car_id));
				mIntent.setClass(RecmdCarActivity.this,
						RecmdCarDetailActivity.class);
				startActivity(mIntent);
			}
		});

		// Same add, refresh and clear sequence as the tab handlers; onCreate returns with an empty
		// list, and the first page comes from onUpdateData's success callback.
		final MyCar carSource = new MyCar();
		mMyCarList.add(carSource);

		mAdapter.notifyDataSetChanged();
		// 触发刷新
		mPullToRefreshListView.setRefreshing();
		mMyCarList.clear();
		mAdapter.notifyDataSetChanged();
	}

	private class DateSetListener implements
			DatePickerDialog.OnDateSetListener {

		/**
		 * Called by the dialog and by the button handlers in onCreate; the positive branch sets
		 * the filter and refreshes, the other only restores the button's look.
		 */
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			if (isPostivebutton) {
				mFliterDate.setBackgroundResource(R.drawable.flite_bg);
				// monthOfYear is zero-based, so one is added: monthOfYear 2 and dayOfMonth 5 show
				// "3-5" and store date as the year followed by "-3-5", with no zero padding.
				mFliterDate.setText((monthOfYear + 1) + "-" + dayOfMonth);
				date = (year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
				mPullToRefreshListView.setRefreshing();
			} else {

				mFliterDate.setBackgroundResource(R.drawable.flite_date);
				mFliterDate.setText("");
			}
		}
	}

	/**
	 * type 1 picks the success icon, 2 the warning icon, 3 the smile icon and any other value the
	 * error icon; an exception while showing is logged and not rethrown.
	 */
	public void showTips(int type, String tips) {

		try {

			int iconType = R.drawable.tips_warning;

			if (type == 1) {
				iconType = R.drawable.tips_success;
			} else if (type == 2) {
				iconType = R.drawable.tips_warning;
			} else if (type == 3) {
				iconType = R.drawable.tips_smile;
			} else {
				iconType = R.drawable.tips_error;
			}

			// The toast is created only when none exists yet; below Ice Cream Sandwich an existing
			// one is cancelled before it is shown again.
			if (tipsToast != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					tipsToast.cancel();
				}
			} else {
				tipsToast = TipsToast.makeText(mySelf, tips,
						android.widget.Toast.LENGTH_SHORT);
			}

			tipsToast.show();
			tipsToast.setIcon(iconType);
			tipsToast.setText(tips);
		} catch (Exception e) {
			Util.LogE("出价车源提示框异常：" + e.getMessage());
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		XGPushManager.onActivityStarted(this);
		MobclickAgent.onResume(this);
		// When the application's bid flag is set and a row was opened from the list, that car is
		// marked bid so its row shows the bid tag; clearing the flag and selected applies this
		// only once.
		if (GPJApplication.getInstance().isBidPrice() && selected >= 0) {
			GPJApplication.getInstance().setBidPrice(false);
			mMyCarList.get(selected).is_bid_price = true;
			mAdapter.notifyDataSetChanged();
			selected = -1;
		} else {

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This stops the countdown ticks while the screen is hidden. onRestart posts them again,
		// less the time away.
		mAdapter.removeMessag();
		// elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
		// difference taken in onRestart is the real time away.
		stopTime = SystemClock.elapsedRealtime();
		Util.LogD("....................onStop...................");
	}

	private long stopTime;

	@Override
	protected void onRestart() {
		super.onRestart();
		// Example: after 30000 ms stopped, the countdowns lose 30000 ms before the immediate tick.
		mAdapter.restartMessag(SystemClock.elapsedRealtime() - stopTime);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CategoryActivity returns brandSlug and brandName, or no extra for "不限品牌".
		if (requestCode == BRAND_REQUEST && resultCode == RESULT_OK) {
			// A null brandSlug means no brand filter: the button goes back to "品牌" and the next
			// requests send a null brand.
			brand = data.getStringExtra("brandSlug");
			mFliterBrand.setText(brand == null ? "品牌" : data.getStringExtra("brandName"));
			mPullToRefreshListView.setRefreshing();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		XGPushManager.onActivityStoped(this);
	}

	/**
	 * One row of a reply. Fields keep the JSON values as strings, with mile "None" turned to ""
	 * and bid "Y" turned into is_bid_price; getView calls equals on status and condition, so those
	 * must be non-null.
	 */
	public final class MyCar {
		public int car_id;
		public String title;
		public String brand;
		public String model;
		public String model_detail;
		public String brand_slug;
		public String model_slug;
		public String model_detail_slug;
		public String thumbnail;
		public String city;
		public String year;
		public String month;
		public String mile;
		public String date;
		public boolean read_status;
		public String time;
		public String url;
		public String phone;
		public String deal_price;

		public String status;
		public String auction_duration;
		public String auction_time;
		public String current_time;
		/**
		 * Set from bid "Y" when parsed, or to true in onResume after a bid on the opened row; when
		 * true, getView shows the bid tag whatever status says.
		 */
		public boolean is_bid_price = false;
		public String condition;
		public boolean is_submit_deal_price = false;
	}

	/**
	 * Binds MyCar rows and owns the countdown list and its tick handler. It reads the same list
	 * object the activity fills, so the activity calls notifyDataSetChanged after changing
	 * mMyCarList.
	 */
	public class MyCarListAdapter extends BaseAdapter {

		Context context;
		private final List<MyCar> mCarList;
		/**
		 * df parses auction_time in the "yyyy-MM-dd HH:mm:ss" form; df2 formats the start as hours
		 * and minutes for the "开始" text.
		 */
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat df2 = new SimpleDateFormat("HH时mm分");

		public MyCarListAdapter(Context context, List<MyCar> myCarList) {
			this.context = context;
			this.mCarList = myCarList;
			// With no countdowns yet, this first tick finds nothing running and posts no further
			// tick.
			message = handler.obtainMessage(1);
			handler.sendMessageDelayed(message, 2000);
		}

		@Override
		public int getCount() {
			return mCarList.size();
		}

		@Override
		public Object getItem(int position) {
			// This screen uses neither getItem nor getItemId: the click handler reads mMyCarList
			// by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MyCar myCar = mCarList.get(position);

			final CarSourceViewHolder holder;

			// Row views are recycled: a new view gets a CarSourceViewHolder stored as its tag, and
			// a reused view gets its holder back from the tag, so the values set below replace
			// those of the car the view showed before.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_recmdcar_item, null);
				holder = new CarSourceViewHolder();
				holder.carSourceImage = (ImageView) convertView
						.findViewById(R.id.carSourceImage);
				holder.carSourceTitle = (TextView) convertView
						.findViewById(R.id.carSourceTitle);
				holder.carSourcePushTime = (TextView) convertView
						.findViewById(R.id.carSourceTime);
				holder.carSourceMile = (TextView) convertView
						.findViewById(R.id.carSourceMile);
				holder.carSourceYearMonth = (TextView) convertView
						.findViewById(R.id.carSourceYear);

				holder.newTag = (ImageView) convertView
						.findViewById(R.id.newTag);
				holder.carTime = (TextView) convertView
						.findViewById(R.id.time_txt);
				holder.carTimeIcon = (ImageView) convertView
						.findViewById(R.id.time_icon);
				holder.statusIcon = (ImageView) convertView
						.findViewById(R.id.status_icon);
				holder.time_layout = (RelativeLayout) convertView
						.findViewById(R.id.time_layout);

				convertView.setTag(holder);

			} else {
				holder = (CarSourceViewHolder) convertView.getTag();
			}
			// The colors are looked up on each bind; the handler reads the same three colors on
			// each tick.
			int blueColor = context.getResources().getColor(
					R.color.default_phone_color);
			int grayColor = context.getResources().getColor(
					R.color.default_txt_gray_big_color);
			int redColor = context.getResources().getColor(
					R.color.default_price_color);

			holder.carSourceTitle.setText(myCar.title);
			String mile = myCar.mile;
			// mile is "" rather than null when the server sent "None", so such a row shows only
			// the unit.
			if (mile != null) {
				holder.carSourceMile.setText(myCar.mile + " 万公里");
			}
			holder.carSourceYearMonth.setText(myCar.year + "年"
					+ myCar.month + "月上牌");
			// The bid tag shows if is_bid_price is set or the status text is "已出价"; otherwise it
			// is hidden, which also clears a tag kept by a recycled view.
			if (myCar.is_bid_price) {
				holder.newTag.setBackgroundResource(R.drawable.icon_havebided);
				holder.newTag.setVisibility(View.VISIBLE);
			} else {
				if (myCar.status.equals("已出价")) {
					holder.newTag
							.setBackgroundResource(R.drawable.icon_havebided);
					holder.newTag.setVisibility(View.VISIBLE);
				} else {
					holder.newTag.setVisibility(View.GONE);
				}
			}
			holder.time_layout.setVisibility(View.VISIBLE);
			// A row bound again keeps its running countdown; a recycled row drops the countdown
			// of the car it showed before.
			CountdownBean running = null;
			// Walks backward so remove(i) shifts no index still to be checked; the match is by
			// TextView identity, since a holder's carTime belongs to one row view.
			for (int i = countdownbean.size() - 1; i >= 0; i--) {
				if (countdownbean.get(i).getTimeTv() == holder.carTime) {
					running = countdownbean.remove(i);
				}
			}
			if (myCar.status.equals("新推送") && running != null
					&& running.getStartTime().equals(myCar.auction_time)) {
				countdownbean.add(running);
			} else if (myCar.status.equals("新推送")) {

				String nowTime = myCar.current_time;

				// Util.getTimeForHMS returns four parts, and the branches below choose the row's
				// starting stage from their signs; auction_duration must parse as an int.
				long[] t = Util.getTimeForHMS(nowTime,
						myCar.auction_time,
						Integer.parseInt(myCar.auction_duration));

				CountdownBean countDown = new CountdownBean();
				countDown.setTimeTv(holder.carTime);
				countDown.setTimeIv(holder.carTimeIcon);
				countDown.setStartTime(myCar.auction_time);
				countDown.setNowTime(nowTime);
				countDown.setLongTime(new Long(myCar.auction_duration));

				// With all four parts non-negative, the row starts in the end countdown, type 1,
				// and its text is drawn at once as HH:MM:SS.
				if (t[0] >= 0 && t[1] >= 0 && t[2] >= 0 && t[3] >= 0) {
					// The remaining time less 2000 ms, the same as the delay before a first tick
					// is posted.
					countDown.setMiao(Util.getTimeMinSec(
							myCar.auction_time, nowTime,
							Integer.parseInt(myCar.auction_duration)) - 2000);
					countDown.setType(1);// 结束前倒计时
					try {
						holder.carTimeIcon
								.setBackgroundResource(R.drawable.icon_rec_time_red);
						holder.carTime.setTextColor(redColor);

						holder.carTime.setText(getShowTime(Util.getTimeMinSec(
								myCar.auction_time, nowTime,
								Integer.parseInt(myCar.auction_duration))));
					} catch (Exception e) {
						Util.LogE("推荐车源倒计时异常:" + e);
					}
				} else {
					// t[0] non-negative and t[1] above -4 start the blue start countdown, type 2;
					// otherwise the row starts in gray type 3, which the handler moves to type 2
					// once two hours or less remain.
					if (t[0] >= 0 && t[1] > -4) {
						countDown.setMiao(Util.getTimeMinSec(
								myCar.auction_time, nowTime, 0) - 2000);
						countDown.setType(2);// 开始倒计时
						try {
							holder.carTimeIcon
									.setBackgroundResource(R.drawable.icon_rec_time_blue);
							holder.carTime.setTextColor(blueColor);
							holder.carTime.setText(df2.format(df
									.parse(myCar.auction_time)) + " 开始");
						} catch (Exception e) {
							Util.LogE("推荐车源倒计时异常:" + e);
						}
					} else {
						countDown.setMiao(Util.getTimeMinSec(
								myCar.auction_time, nowTime, 0) - 2000);
						countDown.setType(3);// 开始倒计时(超过两小时)
						try {
							holder.carTimeIcon
									.setBackgroundResource(R.drawable.icon_rec_time_gray);
							holder.carTime.setTextColor(grayColor);
							holder.carTime.setText(df2.format(df
									.parse(myCar.auction_time))
									+ " 开始");
						} catch (Exception e) {
							Util.LogE("推荐车源倒计时异常:" + e);
						}
					}
				}
				// The bound "新推送" row adds a new CountdownBean that holds this holder's TextView
				// and ImageView. The handler ticks every entry in this list; a row bound when no
				// tick is pending (the first page came late, or every countdown had ended) starts
				// the ticks again.
				countdownbean.add(countDown);
				if (!handler.hasMessages(1)) {
					handler.sendMessageDelayed(handler.obtainMessage(1), 2000);
				}

			} else {
				// Rows in any other status show the status text in gray with a transparent icon;
				// the countdown for this view was removed above, so ticks no longer write over it.
				holder.carTimeIcon.setBackgroundResource(R.drawable.trans);
				holder.carTime.setTextColor(grayColor);
				holder.carTime.setText(myCar.status);
			}
			// Any condition other than the three matched here gets the ordinary picture.
			if (myCar.condition.equals("优秀")) {
				holder.statusIcon
						.setBackgroundResource(R.drawable.img_carexcellent);
			} else if (myCar.condition.equals("较好")) {
				holder.statusIcon
						.setBackgroundResource(R.drawable.img_carbetter);
			} else if (myCar.condition.equals("较差")) {
				holder.statusIcon.setBackgroundResource(R.drawable.img_carbad);
			} else {
				holder.statusIcon
						.setBackgroundResource(R.drawable.img_carordinary);
			}
			// When the application's picture setting is off, the default picture is shown instead
			// of the thumbnail.
			if (GPJApplication.getInstance().isloadPic()) {
				ImageUtil.setImageSource(holder.carSourceImage,
						myCar.url);
			} else {
				holder.carSourceImage
						.setBackgroundResource(R.drawable.default_img);
			}

			return convertView;
		}

		public final class CarSourceViewHolder {
			public ImageView carSourceImage, newTag;
			public TextView carSourceTitle, carSourcePushTime, carSourceMile,
					carSourceYearMonth;
			public ImageView carTimeIcon, statusIcon;
			public RelativeLayout time_layout;
			public TextView carTime;

		}

		/**
		 * message holds the constructor's first tick. countdownbean below is shared by getView and
		 * the handler; the Handler binds to the looper of the thread that builds the adapter in
		 * onCreate, so both run on the main thread.
		 */
		Message message;
		// 倒计时数组
		List<CountdownBean> countdownbean = new ArrayList<CountdownBean>();

		// 倒计时handler
		Handler handler = new Handler() {

			// Message 1 advances the countdowns: types 3 and 2 show the start time while counting
			// to the start, type 1 counts to the end, type 0 shows "车源失效".
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:

					// 给listview画所有车源倒计时用的handler
					boolean isContinue = false;

					int blueColor = context.getResources().getColor(
							R.color.default_phone_color);
					int grayColor = context.getResources().getColor(
							R.color.default_txt_gray_big_color);
					int redColor = context.getResources().getColor(
							R.color.default_price_color);

					// Each countdown is advanced by its type; any one still running sets
					// isContinue, which stays false when all are type 0 or the list is empty.
					for (int i = 0; i < countdownbean.size(); i++) {

						CountdownBean countDown = countdownbean.get(i);
						Util.LogD("................handler start miao = "
								+ countDown.getMiao());

						// 剩余时间
						long miao = countDown.getMiao();

						// More than two hours before the start: the start time is shown in gray,
						// and one second is taken off per tick.
						if (countDown.getType() == 3
								&& countDown.getMiao() > 1000 * 60 * 60 * 2) {

							try {
								countDown
										.getTimeIv()
										.setBackgroundResource(
												R.drawable.icon_rec_time_gray);
								countDown.getTimeTv().setTextColor(grayColor);
								countDown.getTimeTv().setText(
										df2.format(df.parse(countDown
												.getStartTime()))
												+ " 开始");
								isContinue = true;
								miao = miao - 1000;
								countDown.setMiao(miao);
								countDown.setType(3);
								countdownbean.set(i, countDown);
							} catch (Exception e) {
								Util.LogE("异常：" + e);
							}
						} else if (countDown.getType() == 2
								&& countDown.getMiao() > 1000) {
							// Two hours or less before the start: the start time is shown in blue
							// until one second or less is left.
							try {
								countDown
										.getTimeIv()
										.setBackgroundResource(
												R.drawable.icon_rec_time_blue);
								countDown.getTimeTv().setTextColor(blueColor);
								countDown.getTimeTv().setText(
										df2.format(df.parse(countDown
												.getStartTime()))
												+ " 开始");
								isContinue = true;
								miao = miao - 1000;
								countDown.setMiao(miao);
								countDown.setType(2);
								countdownbean.set(i, countDown);
							} catch (Exception e) {
								Util.LogE("异常：" + e);
							}

						} else if (countDown.getType() == 3
								&& countDown.getMiao() <= 1000 * 60 * 60 * 2) {

							// Crossing two hours moves to type 2 without redrawing on this tick;
							// for example 7,201,000 ms shows gray and drops to 7,200,000, the next
							// tick moves it to type 2 at 7,199,000, and the tick after draws it
							// blue.
							isContinue = true;
							miao = miao - 1000;
							countDown.setMiao(miao);
							countDown.setType(2);
							countdownbean.set(i, countDown);

						} else if (countDown.getType() == 2
								&& countDown.getMiao() <= 1000) {

							// The start is reached: miao becomes the auction length, getLongTime
							// minutes in milliseconds, so 30 gives 1,800,000, and the end
							// countdown is drawn from the next tick on.
							isContinue = true;
							miao = countDown.getLongTime() * 60 * 1000;
							countDown.setMiao(miao);
							countDown.setType(1);
							countdownbean.set(i, countDown);

						} else if (countDown.getType() == 1
								&& countDown.getMiao() <= 0) {
							// The end is reached: the row shows "车源失效", the type becomes 0, and
							// isContinue is left as it was, so this countdown asks for no further
							// ticks.
							countDown
									.getTimeIv()
									.setBackgroundResource(
											R.drawable.icon_clockcrash);
							countDown.getTimeTv().setTextColor(grayColor);
							countDown.getTimeTv().setText("车源失效 ");
							countDown.setType(0);
							countdownbean.set(i, countDown);

						} else if (countDown.getType() == 1
								&& countDown.getMiao() > 0) {
							// Decrements before drawing: 61,000 ms becomes 60,000 and shows
							// "00:01:00".
							countDown
									.getTimeIv()
									.setBackgroundResource(
											R.drawable.icon_rec_time_red);
							countDown.getTimeTv().setTextColor(redColor);
							isContinue = true;
							miao = miao - 1000;
							countDown.setMiao(miao);
							countDown.setType(1);
							countDown.getTimeTv().setText(getShowTime(miao));
							countdownbean.set(i, countDown);

						} else {
							// Type 0, already expired, and any unknown type are drawn as expired
							// again and need no further ticks.
							countDown
									.getTimeIv()
									.setBackgroundResource(
											R.drawable.icon_clockcrash);
							countDown.getTimeTv().setTextColor(grayColor);
							countDown.getTimeTv().setText("车源失效 ");
							countDown.setType(0);
							countdownbean.set(i, countDown);
						}

					}

					// Message 1 is posted by the adapter constructor, by this handler, by getView for
					// a new countdown and by restartMessag. A tick in which no countdown is left
					// running posts no next tick.
					if (isContinue) {
						Message message = handler.obtainMessage(1);
						handler.sendMessageDelayed(message, 1000);
					}

					break;

				default:
					break;
				}

				super.handleMessage(msg);
			}
		};

		/**
		 * Splits milliseconds into zero-padded hours, minutes and seconds and drops leftover
		 * milliseconds: 3,725,400 ms gives 1 h, 2 min, 5 s and "01:02:05". Hours above 99 print
		 * with more digits.
		 */
		private String getShowTime(long time) {

			long timeHour = (time / (1000 * 60 * 60));
			long timeMinute = (time - (1000 * 60 * 60 * timeHour))
					/ (1000 * 60);
			long timeSecond = (time - (1000 * 60 * 60 * timeHour) - (timeMinute * 1000 * 60)) / 1000;
			String hour = "";
			String minute = "";
			String second = "";
			if (timeHour <= 9) {
				hour = "0" + timeHour;
			} else {
				hour = timeHour + "";
			}
			if (timeMinute <= 9) {
				minute = "0" + timeMinute;
			} else {
				minute = timeMinute + "";
			}
			if (timeSecond <= 9) {
				second = "0" + timeSecond;
			} else {
				second = timeSecond + "";
			}

			return hour + ":" + minute + ":" + second;
		}

		/**
		 * Drops pending ticks without changing any countdown value; used by the back button and
		 * onStop.
		 */
		public void removeMessag() {
			handler.removeMessages(1);
		}

		/** Takes the time away off every countdown and ticks again at once. */
		public void restartMessag(long away) {
			for (CountdownBean countDown : countdownbean) {
				// Type 1 and type 0 countdowns only lose the time away; the next tick turns a type
				// 1 at or below zero into expired.
				long miao = countDown.getMiao() - away;
				// A start passed while away: the end countdown runs from the start on.
				if (countDown.getType() >= 2 && miao <= 0) {
					// Example: a type 2 countdown with 10,000 ms left and 40,000 ms away reaches
					// -30,000; with a 30-minute auction it becomes 1,770,000 in type 1.
					miao += countDown.getLongTime() * 60 * 1000;
					countDown.setType(1);
				}
				countDown.setMiao(miao);
			}
			handler.removeMessages(1);
			// The pending tick is removed first, so only one chain of ticks runs after the
			// restart.
			handler.sendEmptyMessage(1);
		}

	}

	/**
	 * Highlights the tab chosen by index: blue under the selected tab, gray under the other.
	 */
	public void selectedLayout() {

		int blueColor = mySelf.getResources().getColor(
				R.color.default_phone_color);
		int grayColor = mySelf.getResources().getColor(
				R.color.default_lin_color);

		if (index == 0) {
			rec_layout_bg.setBackgroundColor(blueColor);
			do_rec_layout_bg.setBackgroundColor(grayColor);
		} else {
			rec_layout_bg.setBackgroundColor(grayColor);
			do_rec_layout_bg.setBackgroundColor(blueColor);
		}
	}

	/**
	 * Index of the row last opened from the list; -1 when none is waiting for onResume.
	 */
	private int selected = -1;

	/**
	 * Called after a reply has been parsed, even partly; with an empty list nothing here changes.
	 */
	public void updateListView() {

		// Only a non-empty list releases the load-more guard here. An empty or failed refresh
		// leaves mIsLoadingMore as it was.
		if (mMyCarList.size() > 0) {
			mAdapter.notifyDataSetChanged();
			mPullToRefreshListView.onRefreshComplete();
			mIsLoadingMore = false;
		}
	}

	/**
	 * Starts a fresh page-1 request with the current brand, date and unread values; its reply
	 * replaces mMyCarList.
	 */
	private void onUpdateData() {

		mPage = 1;
		mHasMore = true;
		no_message.setVisibility(View.GONE);

		mUserManager.GetDealerRecmdCarList(String.valueOf(mPage), brand, date,
				unread, new OnGetDealerRecmdCarListResponse() {
					@Override
					public void onGetListSuccess(JSONObject json) {
						// The old rows are dropped only once a reply arrives, so an error reply
						// keeps what was listed.
						mMyCarList.clear();
						mAdapter.notifyDataSetChanged();
						mPullToRefreshListView.onRefreshComplete();
						try {
							JSONArray jsonArray = json
									.getJSONArray("car_list");

							// An empty first page shows the no_message picture and returns without
							// calling updateListView, so mIsLoadingMore keeps its value.
							if (jsonArray.length() == 0) {
								no_message.setVisibility(View.VISIBLE);
								mPullToRefreshListView.onRefreshComplete();
								setFooterView();
								return;
							}
							if (jsonArray.length() < 4) {
								setFooterView();
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								MyCar carSrc = new MyCar();
								JSONObject object = jsonArray.getJSONObject(i);
								carSrc.car_id = object.getInt("car_id");
								carSrc.title = object.getString("title");
								carSrc.brand = object.getString("brand");
								carSrc.model = object.getString("model");
								carSrc.model_detail = object
										.getString("model_detail");
								carSrc.brand_slug = object
										.getString("brand_slug");
								carSrc.model_slug = object
										.getString("model_slug");
								carSrc.model_detail_slug = object
										.getString("model_detail_slug");
								carSrc.thumbnail = object
										.getString("thumbnail");
								carSrc.city = object.getString("city");
								carSrc.year = object.getString("year");
								carSrc.month = object.getString("month");
								// Only the exact text "None" becomes ""; any other value is kept
								// as sent.
								carSrc.mile = object.getString("mile").equals(
										"None") ? "" : object
										.getString("mile");
								carSrc.status = object.getString("status");
								carSrc.auction_duration = object
										.getString("auction_duration");
								carSrc.auction_time = object
										.getString("auction_time");
								carSrc.current_time = object
										.getString("current_time");
								// Only the exact text "Y" counts as bid.
								carSrc.is_bid_price = object.getString("bid")
										.equals("Y");
								carSrc.condition = object
										.getString("condition");
								// deal_price and phone are read only in the unread view. Any other
								// time they stay null. When unread is set, a row without these
								// keys throws, and only the rows before it are shown.
								if (unread) {
									carSrc.deal_price = object
											.getString("deal_price");
									carSrc.phone = object.getString("phone");
								}

								// org.json's getString turns a JSON null into the text "null", so
								// such rows keep url null.
								if (carSrc.thumbnail != null && !carSrc.thumbnail.equals("null")) {
									carSrc.url = url + carSrc.thumbnail;
								}

								mMyCarList.add(carSrc);

							}

							// Example: with page_num 3, mHasMore stays true after page 1;
							// LoadMoreData then asks for pages 2 and 3, and page 3 turns it false.
							int page_num = json.getInt("page_num");
							if (page_num == mPage) {
								// 分页数量已经到最后一页，关闭加载更多
								mHasMore = false;
							}
						} catch (JSONException e) {
							// Rows parsed before the failing key stay in the list; updateListView
							// shows them, together with the no_message picture.
							e.printStackTrace();
							no_message.setVisibility(View.VISIBLE);
							mPullToRefreshListView.onRefreshComplete();
							updateListView();
							return;
						}
						updateListView();// 更新listview
					}

					@Override
					public void onGetListError(String errorMessage) {
						// Type 4 gives the error icon; the rows already listed stay.
						showTips(4, errorMessage);
						mPullToRefreshListView.onRefreshComplete();
					}
				});

	}

	public void setFooterView() {
	}


	/**
	 * Asks for the page after mPage with the same filters and appends its rows; reached from the
	 * last-row listener.
	 */
	private void LoadMoreData() {
		
		// The loading row is shown only when a page is requested, and every reply hides it again.
		if (!mHasMore) {
			showTips(4, "没有更多了");
			mLoadingLayout.setVisibility(View.GONE);
			setFooterView();
			return;
		}
		// mPage is advanced before the request. On error or an empty page it is moved back and
		// mIsLoadingMore cleared, so the next scroll asks for that page again.
		if (!mIsLoadingMore && mHasMore) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mIsLoadingMore = true;
			mPage++;
			mUserManager.GetDealerRecmdCarList(String.valueOf(mPage), brand,
					date, unread,
					new OnGetDealerRecmdCarListResponse() {
						@Override
						public void onGetListSuccess(JSONObject json) {
							mLoadingLayout.setVisibility(View.GONE);
							try {
								JSONArray jsonArray = json
										.getJSONArray("car_list");

								// An empty next page shows "未找到相应数据" and leaves mHasMore true.
								if (jsonArray.length() == 0) {
									showTips(4, "未找到相应数据");
									mPullToRefreshListView
											.onRefreshComplete();
									setFooterView();
									mIsLoadingMore = false;
									mPage--;
									return;
								}

								// Same row parsing as in onUpdateData, appended after the rows
								// already listed.
								for (int i = 0; i < jsonArray.length(); i++) {
									MyCar carSrc = new MyCar();
									JSONObject object = jsonArray
											.getJSONObject(i);
									carSrc.car_id = object.getInt("car_id");
									carSrc.title = object.getString("title");
									carSrc.brand = object.getString("brand");
									carSrc.model = object.getString("model");
									carSrc.model_detail = object
											.getString("model_detail");
									carSrc.brand_slug = object
											.getString("brand_slug");
									carSrc.model_slug = object
											.getString("model_slug");
									carSrc.model_detail_slug = object
											.getString("model_detail_slug");
									carSrc.thumbnail = object
											.getString("thumbnail");
									carSrc.city = object.getString("city");
									carSrc.year = object.getString("year");
									carSrc.month = object.getString("month");
									carSrc.mile = object.getString("mile")
											.equals("None") ? "" : object
											.getString("mile");

									carSrc.is_bid_price = object.getString("bid")
											.equals("Y");

									carSrc.condition = object
											.getString("condition");
									carSrc.status = object.getString("status");
									carSrc.auction_duration = object
											.getString("auction_duration");
									carSrc.auction_time = object
											.getString("auction_time");
									carSrc.current_time = object
											.getString("current_time");
									if (unread) {
										carSrc.deal_price = object
												.getString("deal_price");
										carSrc.phone = object.getString("phone");
									}

									
									if (carSrc.thumbnail != null && !carSrc.thumbnail.equals("null")) {
										carSrc.url = url + carSrc.thumbnail;
									}

									mMyCarList.add(carSrc);

								}

								int page_num = json.getInt("page_num");
								if (page_num == mPage) {
									// 分页数量已经到最后一页，关闭加载更多
									mHasMore = false;
								}
							} catch (JSONException e) {
								// Rows parsed before the failing key stay appended and are shown
								// by updateListView.
								e.printStackTrace();
								showTips(4, "未找到相应数据");
								mLoadingLayout.setVisibility(View.GONE);
								updateListView();
								return;
							}
							updateListView();// 更新listview
						}

						@Override
						public void onGetListError(String errorMessage) {
							// Hides the loading row; the rows already appended stay listed.
							showTips(4, errorMessage);
							mLoadingLayout.setVisibility(View.GONE);
							mIsLoadingMore = false;
							mPage--;
						}
					});
		}
	}
}
