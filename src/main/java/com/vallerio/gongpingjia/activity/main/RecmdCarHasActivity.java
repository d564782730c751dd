/*
 * Shows a list of cars the user has bid on (titled 已经出价), split into two tabs, with brand, date
 * and unread filters, pull-down reload and paging when the last row becomes visible. Each reload
 * goes through setRefreshing on the pull-to-refresh list, whose listeners call onUpdateData to
 * fetch page 1; LoadMoreData fetches the pages after it. Both parse the JSON car_list into MyCar
 * objects held in mMyCarList, which the adapter shares, so each change is followed by
 * notifyDataSetChanged. The fields index, unread, brand and date make up the query, while mPage,
 * mHasMore and mIsLoadingMore control paging.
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
import android.widget.Toast;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.category.CategoryActivity;
import com.vallerio.gongpingjia.activity.detail.CarBuyActivity;
import com.vallerio.gongpingjia.activity.detail.RecmdCarDetailActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.data.UserManager.OnGetDealerRecmdCarListResponse;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该Activity提供用户“已经推荐”和“推荐报价”服务
 * 
 */
public class RecmdCarHasActivity extends Activity {

	/**
	 * Alias of this, used inside the anonymous listeners where this would mean the listener
	 * itself.
	 */
	private RecmdCarHasActivity mySelf = this;

	private LinearLayout rec_layout;
	private LinearLayout do_rec_layout;
	private PullToRefreshListView mPullToRefreshListView = null;
	private MyCarListAdapter mAdapter = null;
	private String url = null;
	private ListView mListView = null;
	private UserManager mUserManager = null;

	private Button mFliterBrand = null;
	private Button mFliterDate = null;
	private CheckBox mFliterUnread = null;

	// 是否只查看未阅读的信息
	private boolean unread = false;

	/**
	 * 普通变量 上一页按钮
	 */

	private Button btn_back;
	/**
	 * Static, so one toast object is shared by every instance of this activity and reused across
	 * showTips calls; it is built with the context of the first caller.
	 */
	private static TipsToast tipsToast;

	/**
	 * Gate for LoadMoreData: set while a next-page request is outstanding, and LoadMoreData
	 * returns early while it is true.
	 */
	private boolean mIsLoadingMore;
	/**
	 * Cleared when the page just loaded equals the server's page_num; each onUpdateData sets it
	 * back to true.
	 */
	private boolean mHasMore;
	private Button footerViewButton;

	private TextView tab_txt1;
	private TextView tab_txt2;
	private TextView title_txt;

	/**
	 * Request code for the brand picker, matched in onActivityResult.
	 */
	private final int BRAND_REQUEST = 10002;
	private final int BRAND_RESULT = 10001;
	private LayoutInflater inflater;
	private LinearLayout mLoadingLayout;

	/**
	 * Tells DateSetListener which dialog button called it: true applies the picked date and
	 * reloads, false only resets the date button's look.
	 */
	private boolean isPostivebutton = true;
	private List<MyCar> mMyCarList;
	private ImageView no_message;
	/**
	 * Last page requested: 1 after a reload, and incremented before each LoadMoreData request.
	 */
	private int mPage;
	/**
	 * brand holds a brand slug and date a year-month-day string; null means no filter for either.
	 */
	private String brand;
	private String date;
	private Button mFilter = null;

	private RelativeLayout price_layout;
	private View footerView;
	/**
	 * Active tab: 1 for rec_layout, 0 for do_rec_layout. It is sent with each list request and
	 * decides read marking on click and the unread dot in rows.
	 */
	private int index = 1;
	/**
	 * Position in mMyCarList of the row last opened, or -1; onResume uses it to mark that row when
	 * the submit-deal-price flag is set.
	 */
	private int selected = -1;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置页面无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_has_recmdcars);
		inflater = LayoutInflater.from(RecmdCarHasActivity.this);
		// 按钮初始化及动作
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mySelf.finish();
			}
		});

		// mIsLoadingMore starts true and is cleared in updateListView (or by an empty or failed next
		// page). Paging therefore stays blocked until a page with at least one car has been loaded.
		mIsLoadingMore = true;
		mHasMore = true;
		mPage = 1;

		brand = null;
		date = null;

		mUserManager = new UserManager();
		// The instance returned by LoadUserInfo replaces the fresh one, and every list request
		// goes through it.
		mUserManager = mUserManager.LoadUserInfo();

		// Base that is put in front of each car's thumbnail path to build MyCar.url.
		url = "http://cdn.example" + GPJApplication.getInstance().getApiUrlFromMeta("brand_model_logo_img");

		mMyCarList = new ArrayList<MyCar>();

		// 获取View控件实例
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
		// 加载中提示
		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);

		mFliterBrand = (Button) findViewById(R.id.car_fliter_brand);
		mFliterDate = (Button) findViewById(R.id.car_fliter_date);

		mFilter = (Button) findViewById(R.id.filterButton);

		mFliterUnread = (CheckBox) findViewById(R.id.car_fliter_unread);

		// 刷新时禁止滚动列表
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
		// 只允许下拉刷新
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);

		price_layout = (RelativeLayout) findViewById(R.id.price_layout);
		price_layout.setVisibility(View.GONE);

		rec_layout = (LinearLayout) findViewById(R.id.rec_layout);
		do_rec_layout = (LinearLayout) findViewById(R.id.do_rec_layout);

		title_txt = (TextView) findViewById(R.id.title_txt);
		tab_txt1 = (TextView) findViewById(R.id.tab_txt1);
		tab_txt2 = (TextView) findViewById(R.id.tab_txt2);

		no_message = (ImageView) findViewById(R.id.no_message);
		no_message.setVisibility(View.GONE);

		// Colours the tab labels for the starting index of 1 before any data arrives.
		selectedLayout();
		// 获取是否只查看未读内容
		unread = getIntent().getExtras().getBoolean("unread");

		title_txt.setText("已经出价");
		rec_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to the first tab clears unread, so this tab lists all cars whatever
				// the intent extra or the checkbox said.
				index = 1;
				unread = false;
				selectedLayout();
				MyCar carSource = new MyCar();
				mMyCarList.add(carSource);
				mAdapter.notifyDataSetChanged();
				mPullToRefreshListView.setRefreshing();
				// As in onCreate, the placeholder row is added for the start of the refresh and
				// then removed, with the list view told, before the new tab's data is loaded.
				mMyCarList.clear();
				mAdapter.notifyDataSetChanged();
				no_message.setVisibility(View.GONE);

			}
		});
		do_rec_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The second tab always queries with index 0 and unread set to true.
				index = 0;
				unread = true;
				selectedLayout();
				MyCar carSource = new MyCar();
				mMyCarList.add(carSource);
				mAdapter.notifyDataSetChanged();
				mPullToRefreshListView.setRefreshing();
				mMyCarList.clear();
				mAdapter.notifyDataSetChanged();
			}
		});

		// 筛选条件
		mFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the filter screen with startActivity, so no result comes back to this
				// activity.
				startActivity(new Intent().setClass(RecmdCarHasActivity.this, CarFilterActivity.class));
			}
		});

		mFliterUnread.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox value replaces unread for the current tab until a tab is tapped
				// again, then the list reloads from page 1.
				unread = isChecked;
				mPullToRefreshListView.setRefreshing();
			}
		});

		/**
		 * 筛选车源效果：（1） 品牌按钮动作
		 */
		mFliterBrand.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到车辆品牌选择列表
				Intent intent = new Intent();
				intent.setClass(RecmdCarHasActivity.this, CategoryActivity.class);
				intent.putExtra("isNotNeedModel", true);
				// isNotNeedModel is passed to the category screen, and its reply is handled in
				// onActivityResult under BRAND_REQUEST.
				startActivityForResult(intent, BRAND_REQUEST);

			}
		});
		/**
		 * 筛选车源效果：（2） 日期按钮动作
		 */
		mFliterDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				{

					final Calendar curCal = Calendar.getInstance();
					// A new dialog is built on every tap, starting at the current date.
					final kZDatePickerDialog dialog = new kZDatePickerDialog(RecmdCarHasActivity.this,
							_datePickerDialogCallback, curCal, null, curCal, "选择的日期：");

					// The positive button is replaced so the chosen date is read from the picker
					// and passed to _datePickerDialogCallback directly, with isPostivebutton set
					// first so that the callback applies it.
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "选择", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							isPostivebutton = true;
							// DatePickerDialog.getDatePicker exists only from Honeycomb (API 11),
							// so older systems read the dialog's private mDatePicker field by
							// reflection; if that fails the stack trace is printed and no date is
							// applied.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								try {
									Field mDatePickerField;
									mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
									mDatePickerField.setAccessible(true);
									DatePicker datePicker = (DatePicker) mDatePickerField.get(dialog);
									_datePickerDialogCallback.onDateSet(datePicker, datePicker.getYear(),
											datePicker.getMonth(), datePicker.getDayOfMonth());
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}

							} else {
								DatePicker datePicker = dialog.getDatePicker();
								_datePickerDialogCallback.onDateSet(datePicker, datePicker.getYear(),
										datePicker.getMonth(), datePicker.getDayOfMonth());
							}

						}
					});

					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不限日期",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {

									// Clearing the flag first makes the callback below only reset
									// the date button to its blank look; date is nulled and the
									// list reloaded before that.
									isPostivebutton = false;
									date = null;
									mPullToRefreshListView.setRefreshing();

									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
										try {
											Field mDatePickerField;
											mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
											mDatePickerField.setAccessible(true);
											DatePicker datePicker = (DatePicker) mDatePickerField.get(dialog);
											_datePickerDialogCallback.onDateSet(datePicker, datePicker.getYear(),
													datePicker.getMonth(), datePicker.getDayOfMonth());
										} catch (NoSuchFieldException e) {
											e.printStackTrace();
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										}

									} else {
										DatePicker datePicker = dialog.getDatePicker();
										_datePickerDialogCallback.onDateSet(datePicker, datePicker.getYear(),
												datePicker.getMonth(), datePicker.getDayOfMonth());
									}
								}
							});
					dialog.show();
				}
			}
		});

		// A manual pull stamps the last-updated label with the current date and time, then reloads
		// page 1 with the current filters.
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(RecmdCarHasActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 更新上次更新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 更新数据
				onUpdateData();
			}
		});
		// PullToRefresh 2.1.1 calls the refresh listener only for a pull by hand: a refresh
		// started from code (setRefreshing) loads here.
		mPullToRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction) {
				// Only the MANUAL_REFRESHING state, which setRefreshing enters, starts a load;
				// every other pull state is ignored.
				if (state == PullToRefreshBase.State.MANUAL_REFRESHING) {
					onUpdateData();
				}
			}
		});
		mPullToRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Fires each time the last row comes into view; LoadMoreData decides whether a
				// request is actually sent.
				LoadMoreData();
			}

		});
		// 实例化底部布局
		footerView = inflater.inflate(R.layout.all_price_view, null);
		footerViewButton = (Button) footerView.findViewById(R.id.go_all_btn);
		footerViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mySelf, CarBuyActivity.class));
			}
		});
		// 实例化自定义Adapter
		mAdapter = new MyCarListAdapter(mySelf, mMyCarList);

		// 获取listview
		mListView = mPullToRefreshListView.getRefreshableView();
		// 设置Adapter
		mListView.setAdapter(mAdapter);
		/**
		 * 在列表项上注册一个监听器， 响应事件，进入辆车源详情界面
		 */
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 将标志设置为真
				if (index == 1) {
					// position - 1 is used as the index into mMyCarList, treating position 0 as
					// the header row the pull-to-refresh list puts above the cars, so the first
					// car arrives as position 1. Only the first tab marks the car as read here,
					// which hides its unread dot.
					mMyCarList.get(position - 1).read_status = true;
					mAdapter.notifyDataSetChanged();
				}
				// Remembered so onResume can flag this row when the application's
				// submit-deal-price flag is set on return.
				selected = position - 1;
				Intent intent = new Intent();
				// The detail screen receives car_id as a string.
				intent.putExtra("car_id", String.valueOf(mMyCarList.get(position - 1).car_id));
				intent.setClass(RecmdCarHasActivity.this, RecmdCarDetailActivity.class);

				startActivity(intent);

			}
		});

		// A blank placeholder row is added so the list has content when the refresh starts, then
		// removed from the backing list, and the adapter told, before any row is drawn. The
		// refresh listener then runs onUpdateData, which clears the list again, notifies the
		// adapter and loads page 1 for the current tab.
		MyCar carSource = new MyCar();
		mMyCarList.add(carSource);
		mAdapter.notifyDataSetChanged();
		mPullToRefreshListView.setRefreshing();
		mMyCarList.clear();
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * 车源推荐提示信息
	 * 
	 * @param type
	 * @param text
	 */
	public void showTips(int type, String text) {
		try {
			int iconResId;
			// Types 1 to 3 pick the success, warning and smile icons; any other value, such as the
			// 4 used throughout this activity, picks the error icon.
			if (type == 1) {
				iconResId = R.drawable.tips_success;
			} else if (type == 2) {
				iconResId = R.drawable.tips_warning;
			} else if (type == 3) {
				iconResId = R.drawable.tips_smile;
			} else {
				iconResId = R.drawable.tips_error;
			}

			// The toast is created once and reused later; before Ice Cream Sandwich the showing
			// one is cancelled first. Icon and text are set after show, so a reused toast takes
			// the new text.
			if (tipsToast != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					tipsToast.cancel();
				}
			} else {
				tipsToast = TipsToast.makeText(mySelf, text, Toast.LENGTH_SHORT);
			}
			tipsToast.show();
			tipsToast.setIcon(iconResId);
			tipsToast.setText(text);

		} catch (Exception e) {
			// Any failure is logged and not thrown, so a tip never interrupts its caller.
			Util.LogE("出价车源提示框异常：" + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen to the push and analytics libraries; onPause makes the matching
		// calls.
		XGPushManager.onActivityStarted(this);
		MobclickAgent.onResume(this);
		// The application-wide flag is used only when a row was opened: that row gets
		// is_submit_deal_price, which getView draws as the deal tag. With selected at -1 the flag
		// stays set.
		if (GPJApplication.getInstance().isSubmitDealPrice()) {
			if (selected >= 0) {
				GPJApplication.getInstance().setSubmitDealPrice(false);
				mMyCarList.get(selected).is_submit_deal_price = true;
				mAdapter.notifyDataSetChanged();
				selected = -1;
			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		XGPushManager.onActivityStoped(this);
	}

	/**
	 * Gives the label of the tab chosen by index the price colour and gives the other label the
	 * black colour.
	 */
	public void selectedLayout() {
		int color1 = mySelf.getResources().getColor(R.color.default_price_color);
		int color2 = mySelf.getResources().getColor(R.color.default_black_long_color);
		if (index == 1) {
			tab_txt1.setTextColor(color1);
			tab_txt2.setTextColor(color2);

		} else {
			tab_txt1.setTextColor(color2);
			tab_txt2.setTextColor(color1);

		}
	}

	/**
	 * 更新列表数据
	 */
	public void updateListView() {
		// Does nothing on an empty list, so the refresh indicator and mIsLoadingMore stay as they
		// were; callers stop the refresh themselves in that case.
		if (mMyCarList.size() > 0) {
			mAdapter.notifyDataSetChanged();
			mPullToRefreshListView.onRefreshComplete();
			mIsLoadingMore = false;
		}

	}

	/**
	 * 从第一页重新加载列表数据
	 */
	private void onUpdateData() {
		// Each reload starts again at page 1 and allows paging until the response says otherwise;
		// index, brand, date and unread are read at call time.
		mPage = 1;
		mHasMore = true;
		no_message.setVisibility(View.GONE);
		mUserManager.GetBidRecmdCarList(String.valueOf(mPage), index, brand, date, unread, new OnGetDealerRecmdCarListResponse() {

			@Override
			public void onGetListSuccess(JSONObject json) {
				// Old rows are dropped only when the response arrives, so the previous list stays
				// visible while loading.
				mMyCarList.clear();
				mAdapter.notifyDataSetChanged();
				mPullToRefreshListView.onRefreshComplete();
				try {
					JSONArray jsonArray;
					jsonArray = json.getJSONArray("car_list");
					// An empty first page shows the no_message image and leaves mIsLoadingMore as
					// it was.
					if (jsonArray.length() == 0) {
						no_message.setVisibility(View.VISIBLE);
						mPullToRefreshListView.onRefreshComplete();
						return;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						MyCar carSrc = new MyCar();
						JSONObject object = jsonArray.getJSONObject(i);
						carSrc.car_id = object.getInt("car_id");
						carSrc.title = object.getString("title");
						carSrc.brand = object.getString("brand");
						carSrc.model = object.getString("model");
						carSrc.model_detail = object.getString("model_detail");
						carSrc.brand_slug = object.getString("brand_slug");
						carSrc.model_slug = object.getString("model_slug");
						carSrc.model_detail_slug = object.getString("model_detail_slug");
						carSrc.thumbnail = object.getString("thumbnail");
						carSrc.city = object.getString("city");
						carSrc.year = object.getString("year");
						carSrc.month = object.getString("month");
						// The server sends "None" for a missing mileage; it becomes an empty
						// string, so the row shows only the unit.
						carSrc.mile = object.getString("mile").equals("None") ? "" : object.getString("mile");
						carSrc.status = object.getString("status");
						carSrc.auction_duration = object.getString("auction_duration");
						carSrc.auction_time = object.getString("auction_time");
						carSrc.current_time = object.getString("current_time");
						// Only the exact value "Y" counts as read.
						carSrc.read_status = object.getString("read_status").equals("Y");
						carSrc.condition = object.getString("condition");
						carSrc.deal_price = object.getString("deal_price");
						carSrc.phone = object.getString("phone");
						// A thumbnail holding the text "null" leaves url unset.
						if (carSrc.thumbnail != null && !carSrc.thumbnail.equals("null")) {
							carSrc.url = url + carSrc.thumbnail;
						}
						mMyCarList.add(carSrc);
					}

					// page_num is compared with the page just requested; for example, with
					// page_num 1 the first reload clears mHasMore, and LoadMoreData then only
					// shows the no-more tip.
					int page_num = json.getInt("page_num");
					if (page_num == mPage) {
						mHasMore = false;
					}
				} catch (JSONException e) {
					// A missing key or wrong type stops parsing; cars parsed before it stay in the
					// list and are shown, and the no_message image is made visible as well.
					e.printStackTrace();
					// 刷新完成后改变提示消息
					no_message.setVisibility(View.VISIBLE);
					mPullToRefreshListView.onRefreshComplete();
					updateListView();
					return;
				}
				updateListView();
			}

			@Override
			public void onGetListError(String errorMessage) {
				// A failed reload keeps the rows already shown and only stops the refresh
				// indicator.
				showTips(4, errorMessage);
				mPullToRefreshListView.onRefreshComplete();
			}
		});

	}

	/**
	 * 分页加载数据
	 */
	private void LoadMoreData() {
		// The loading footer is shown only when a page is requested, and hidden again when the
		// request finishes.
		if (!mHasMore) {
			// Reached each time the last row shows after the final page, so the tip repeats on
			// every such scroll.
			showTips(4, "没有更多了");
			mLoadingLayout.setVisibility(View.GONE);
			return;
		}
		// Blocks a second request while one is in flight, and also before the first reload that
		// returned cars.
		if (mIsLoadingMore || !mHasMore) {
			return;
		}
		mLoadingLayout.setVisibility(View.VISIBLE);
		mIsLoadingMore = true;
		// The page number is advanced before the request is sent, so the response's page_num is
		// compared against the page it asked for; an empty or failed page steps it back.
		mPage++;
		mUserManager.GetBidRecmdCarList(String.valueOf(mPage), index, brand, date, unread, new OnGetDealerRecmdCarListResponse() {

			@Override
			public void onGetListSuccess(JSONObject json) {
				// New rows are appended to the existing list, not put in place of it.
				mLoadingLayout.setVisibility(View.GONE);
				try {
					JSONArray jsonArray;
					jsonArray = json.getJSONArray("car_list");
					// An empty page steps mPage back and releases the gate so the same page can be
					// asked for again; for example, after page 3 comes back empty, mPage returns
					// to 2.
					if (jsonArray.length() == 0) {
						showTips(4, "未找到相应数据");
						mPullToRefreshListView.onRefreshComplete();
						mIsLoadingMore = false;
						mPage--;
						return;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						MyCar carSrc = new MyCar();
						JSONObject object = jsonArray.getJSONObject(i);
						carSrc.car_id = object.getInt("car_id");
						carSrc.title = object.getString("title");
						carSrc.brand = object.getString("brand");
						carSrc.model = object.getString("model");
						carSrc.model_detail = object.getString("model_detail");
						carSrc.brand_slug = object.getString("brand_slug");
						carSrc.model_slug = object.getString("model_slug");
						carSrc.model_detail_slug = object.getString("model_detail_slug");
						carSrc.thumbnail = object.getString("thumbnail");
						carSrc.city = object.getString("city");
						carSrc.year = object.getString("year");
						carSrc.month = object.getString("month");
						carSrc.mile = object.getString("mile").equals("None") ? "" : object.getString("mile");
						carSrc.read_status = object.getString("read_status").equals("Y");
						carSrc.condition = object.getString("condition");
						carSrc.status = object.getString("status");
						carSrc.auction_duration = object.getString("auction_duration");
						carSrc.auction_time = object.getString("auction_time");
						carSrc.current_time = object.getString("current_time");
						carSrc.deal_price = object.getString("deal_price");
						carSrc.phone = object.getString("phone");
						if (carSrc.thumbnail != null && !carSrc.thumbnail.equals("null")) {
							carSrc.url = url + carSrc.thumbnail;
						}
						mMyCarList.add(carSrc);
					}

					int page_num = json.getInt("page_num");
					if (page_num == mPage) {
						mHasMore = false;
					}
				} catch (JSONException e) {
					// On a parse error mPage is not stepped back; updateListView releases the gate
					// if the list is non-empty, so the next request asks for the page after this
					// one.
					e.printStackTrace();
					showTips(4, "未找到相应数据");
					mLoadingLayout.setVisibility(View.GONE);
					updateListView();
					return;
				}
				updateListView();

			}

			@Override
			public void onGetListError(String errorMessage) {
				showTips(4, errorMessage);
				mLoadingLayout.setVisibility(View.GONE);
				mIsLoadingMore = false;
				// A request error steps mPage back so the failed page is asked for again on the
				// next scroll to the bottom.
				mPage--;
			}
		});

	}

	/**
	 * 内部类
	 * 
	 * 定义日期选择控件回调
	 * 
	 */
	private class DateSetListener implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// monthOfYear is zero-based, hence the +1: picker month 0 becomes 1. Numbers are not
			// zero-padded, so day 5 is sent as "5".
			if (isPostivebutton) {
				mFliterDate.setBackgroundResource(R.drawable.flite_bg);
				mFliterDate.setText((monthOfYear + 1) + "-" + dayOfMonth);
				date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				mPullToRefreshListView.setRefreshing();
			} else {
				mFliterDate.setBackgroundResource(R.drawable.flite_date);
				mFliterDate.setText("");
			}

		}
	}

	/**
	 * One listener instance serves both dialog buttons and the dialog itself.
	 */
	DateSetListener _datePickerDialogCallback = new DateSetListener();

	/**
	 * 自定义类
	 * 
	 * 我的车况对象结构 ，包含状态， 标题，城市，时间，是否阅读标志，竞价开始时间，竞价截止时间， 当前时间，竞价状态，成交价格， 车源图片地址
	 * 
	 */
	public final class MyCar {
		public int car_id;
		public String title;
		public String city;
		public String date;
		public String time;
		public boolean read_status = false;
		public String status;
		public String auction_duration;
		public String auction_time;
		public String current_time;
		public String condition;
		public String deal_price;
		public String brand;
		public String model;
		public String model_detail;
		public String brand_slug;
		public String model_slug;
		public String model_detail_slug;
		public String thumbnail;
		public String url;
		public boolean is_bid_price = false;
		public boolean is_submit_deal_price = false;
		public String year;
		public String month;
		public String mile;
		public String phone;

	}

	/**
	 * 自定义MyCarListAdapter
	 */
	public class MyCarListAdapter extends BaseAdapter {
		/**
		 * The same list object as mMyCarList, so the activity's edits show up once
		 * notifyDataSetChanged is called.
		 */
		private final List<MyCar> mCarList;
		Context context;

		public MyCarListAdapter(Context context, List<MyCar> myCarList) {
			this.context = context;
			this.mCarList = myCarList;
		}

		public final class CarSourceViewHolder {
			public ImageView carSourceImage;
			public TextView carSourceTitle;
			public TextView carSourcePushTime;
			public TextView carSourceMile;
			public TextView carSourceYearMonth;
			public ImageView newTag;
			public ImageView readStatusImage;
			public TextView carInfo;
			public ImageView info_icon;
			public ImageView car_status_icon;
			public RelativeLayout info_layout;

		}

		@Override
		public int getCount() {
			return mCarList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values; the click handler reads mMyCarList by
			// position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyCar myCar = mCarList.get(position);

			CarSourceViewHolder holder = null;

			// Rows are recycled: a view is inflated and its children cached in a holder only when
			// convertView is null.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_has_recmdcar_item, null);
				holder = new CarSourceViewHolder();
				holder.carSourceImage = (ImageView) convertView.findViewById(R.id.carSourceImage);
				holder.carSourceTitle = (TextView) convertView.findViewById(R.id.carSourceTitle);
				holder.carSourcePushTime = (TextView) convertView.findViewById(R.id.carSourceTime);
				holder.carSourceMile = (TextView) convertView.findViewById(R.id.carSourceMile);
				holder.carSourceYearMonth = (TextView) convertView.findViewById(R.id.carSourceYear);
				holder.newTag = (ImageView) convertView.findViewById(R.id.newTag);
				holder.carInfo = (TextView) convertView.findViewById(R.id.info_txt);
				holder.info_icon = (ImageView) convertView.findViewById(R.id.info_icon);
				holder.car_status_icon = (ImageView) convertView.findViewById(R.id.car_status_icon);
				holder.info_layout = (RelativeLayout) convertView.findViewById(R.id.info_layout);
				holder.readStatusImage = (ImageView) convertView.findViewById(R.id.readStatusImage);

				convertView.setTag(holder);
			} else {
				holder = (CarSourceViewHolder) convertView.getTag();
			}

			holder.carSourceTitle.setText(myCar.title);
			String mile = myCar.mile;
			if (mile != null) {
				holder.carSourceMile.setText(myCar.mile + " 万公里");
			}
			// Year and month strings are joined as received, with no check for empty values.
			holder.carSourceYearMonth.setText(myCar.year + "年" + myCar.month + "月上牌");

			// Statuses are matched exactly against the server text. A status matching none of
			// them leaves the recycled row's icons and text as they were.
			if (myCar.status.equals("交易结束")) {
				holder.info_icon.setBackgroundResource(R.drawable.icon_deal);
				holder.carInfo.setText("成交价" + myCar.deal_price + " 万");
				holder.car_status_icon.setBackgroundResource(R.drawable.img_bid_over);
				// is_submit_deal_price, set in onResume, puts the finished-deal image in place of
				// the status image and shows the deal tag.
				if (myCar.is_submit_deal_price) {
					holder.car_status_icon.setBackgroundResource(R.drawable.img_bid_over);
					holder.newTag.setBackgroundResource(R.drawable.icon_img_deal);
					holder.newTag.setVisibility(View.VISIBLE);
				} else {
					holder.newTag.setVisibility(View.GONE);
				}
			} else if (myCar.status.equals("出价已接受")) {
				holder.info_icon.setBackgroundResource(R.drawable.icon_phone_show);
				holder.carInfo.setText(myCar.phone);
				holder.car_status_icon.setBackgroundResource(R.drawable.img_accept_price);
				if (myCar.is_submit_deal_price) {
					holder.car_status_icon.setBackgroundResource(R.drawable.img_bid_over);
					holder.newTag.setBackgroundResource(R.drawable.icon_img_deal);
					holder.newTag.setVisibility(View.VISIBLE);
				} else {
					holder.newTag.setVisibility(View.GONE);
				}
			} else if (myCar.status.equals("已出价")) {
				holder.info_icon.setBackgroundResource(R.drawable.icon_phone_unshow);
				holder.carInfo.setText(myCar.phone);
				holder.car_status_icon.setBackgroundResource(R.drawable.img_bided);
				if (myCar.is_submit_deal_price) {
					holder.car_status_icon.setBackgroundResource(R.drawable.img_bid_over);
					holder.newTag.setBackgroundResource(R.drawable.icon_img_deal);
					holder.newTag.setVisibility(View.VISIBLE);
				} else {
					holder.newTag.setVisibility(View.GONE);
				}
			} else if (myCar.status.equals("车源失效")) {
				holder.info_icon.setBackgroundResource(R.drawable.icon_clockcrash);
				holder.carInfo.setText("车源失效");
				holder.car_status_icon.setBackgroundResource(R.drawable.img_cheyaunshixiao);
				if (myCar.is_submit_deal_price) {
					holder.car_status_icon.setBackgroundResource(R.drawable.img_bid_over);
					holder.newTag.setBackgroundResource(R.drawable.icon_img_deal);
					holder.newTag.setVisibility(View.VISIBLE);
				} else {
					holder.newTag.setVisibility(View.GONE);
				}
			} else if (myCar.status.equals("交易完成")) {
				// 交易完成 always shows the deal tag, whatever is_submit_deal_price holds.
				holder.info_icon.setBackgroundResource(R.drawable.icon_deal);
				holder.carInfo.setText("成交价" + myCar.deal_price + " 万");
				holder.car_status_icon.setBackgroundResource(R.drawable.img_bid_over);
				holder.newTag.setBackgroundResource(R.drawable.icon_img_deal);
				holder.newTag.setVisibility(View.VISIBLE);
			}
			Util.LogD("title = " + myCar.title + ",read_status : " + myCar.read_status);
			// The unread dot shows only on the first tab and only for cars not yet read.
			if (index == 1) {
				if (myCar.read_status) {
					holder.readStatusImage.setVisibility(View.GONE);
				} else {
					holder.readStatusImage.setVisibility(View.VISIBLE);
				}
			} else {
				holder.readStatusImage.setVisibility(View.GONE);
			}

			// 加载网络图片

			if (GPJApplication.getInstance().isloadPic()) {
				ImageUtil.setImageSource(holder.carSourceImage, myCar.url);
			} else {
				holder.carSourceImage.setBackgroundResource(R.drawable.default_img);
			}

			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CategoryActivity returns brandSlug and brandName, or no extra for "不限品牌".
		if (requestCode == BRAND_REQUEST && resultCode == RESULT_OK) {
			// A null slug clears the brand filter and puts 品牌 back on the button; otherwise the
			// button shows the brand name. The list reloads either way.
			brand = data.getStringExtra("brandSlug");
			mFliterBrand.setText(brand == null ? "品牌" : data.getStringExtra("brandName"));
			mPullToRefreshListView.setRefreshing();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
