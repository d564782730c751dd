/*
 * Shows the user's followed car sources (我的关注) in a pull-to-refresh list. Pages come from
 * UserManager.GetRecmCarCollectList, and each entry of the "car_list" JSON array is parsed into a
 * MyCar row. A pull, or the refresh started in onCreate, runs onUpdateData, which goes back to
 * page 1 and replaces the rows; reaching the last row runs LoadMoreData, which appends the next
 * page, with mIsLoadingMore, mHasMore and mPage keeping requests from overlapping or running past
 * the end. The inner adapter binds each row and registers one CountdownBean per bound row, and its
 * Handler ticks once a second to move auction rows through their states until removeMessag stops
 * it. onResume uses the selected index and application-wide flags to mark the row opened last as
 * bid on or deal-price submitted.
 */
package com.vallerio.gongpingjia.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.detail.CarBuyActivity;
import com.vallerio.gongpingjia.activity.detail.RecmdCarDetailActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.CountdownBean;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.ImageUtil;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.ConfirmDialog;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.vallerio.gongpingjia.widget.TipsToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecmdCarCollectActivity extends Activity {

	/**
	 * The outer instance, used as the Context inside anonymous listeners where this would be the
	 * listener.
	 */
	private RecmdCarCollectActivity mySelf = this;
	private PullToRefreshListView mPullToRefreshListView = null;
	/**
	 * One followed car, built from one car_list entry. The parsers set every field except brand,
	 * date, time and read_status, and url stays null when thumbnail is the text "null".
	 */
	public final class MyCar {// 车源信息
		public int car_id;
		public String brand;
		public String date;
		public String title;
		public String time;
		public String url;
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
		public boolean read_status = false;// 已读未读状态默认为未读
		public String auction_duration;
		public String auction_time;
		public String condition;
		public String deal_price;
		public String phone;
		public String status;
		public String current_time;
		public boolean is_bid_price = false;// 是否已出价
		public boolean is_submit_deal_price = false;// 是否已提交成交价
	}

	private RecommdCarListAdapter mAdapter = null;
	/**
	 * The adapter is given this same list object, so changes made here show once
	 * notifyDataSetChanged is called.
	 */
	private List<MyCar> mMyCarList;
	/**
	 * Thumbnail prefix: each row's url is this value followed by its thumbnail path.
	 */
	private String url = null;
	private ListView mListView = null;
	/**
	 * Created again for each confirmed unfollow and dismissed in both callbacks of that request.
	 */
	private LoadingDialog loadingDialog;
	private UserManager mUserManager = null;
	private TextView mEditListTxt;
	private boolean mIsLoadingMore;
	/**
	 * Cleared when a response's page_num equals the page just requested; set back to true by each
	 * refresh.
	 */
	private boolean mHasMore;
	/**
	 * The page last requested; a refresh sets it to 1 and each load-more request raises it by one.
	 */
	private int mPage;
	private int selected = -1;// 跳转到详情页时，记录用户点击了哪一项——主要是用于已出价和已提交成交价的判断
	private LinearLayout mLoadingLayout;
	/**
	 * Edit toggle state: true while every row shows its delete button and the edit label reads 完成.
	 */
	private boolean isDel = false;


	private TextView title_txt;
	private Button btn_back;
	private ImageView no_message;
	private LayoutInflater inflater;
	private View footerView;
	private Button footerViewButton;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the window rejects feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recmdcars_collect);
		inflater = LayoutInflater.from(this);
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops the adapter's countdown loop before the screen closes.
				mAdapter.removeMessag();
				mySelf.finish();
				
			}
		});
		
		// Starts as true so LoadMoreData does nothing until the first page has been shown;
		// updateListView clears it when the list is not empty, as does an empty or failed next page.
		mIsLoadingMore = true;
		mHasMore = true;
		mPage = 1;
		mUserManager = new UserManager();
		// The instance returned by LoadUserInfo is the one used for every later request.
		mUserManager = mUserManager.LoadUserInfo();
		// The prefix is built from an API path read from app metadata under the key
		// brand_model_logo_img.
		url = "http://cdn.example" + GPJApplication.getInstance().getApiUrlFromMeta("brand_model_logo_img");
		mMyCarList = new ArrayList<MyCar>();// 车源集合
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// Keeps the list still during a refresh, because onUpdateData clears and refills
		// mMyCarList under it.
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
		// Only pulling down is enabled; more pages come from the last-item listener, not from a
		// pull at the end.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		title_txt = (TextView) findViewById(R.id.title_txt);
		mEditListTxt = (TextView) findViewById(R.id.edit_list_txt);
		no_message = (ImageView) findViewById(R.id.no_message);
		no_message.setVisibility(View.GONE);
		title_txt.setText("我的关注");
	
		// 设置上下拉刷新的监听
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Shows the refresh moment, with abbreviated date and time, as the header's
				// last-updated label.
				String label = DateUtils.formatDateTime(RecmdCarCollectActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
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
		// 上拉加载更多
		mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {

				LoadMoreData();
			}
		});

		// 修改操作
		mEditListTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// editMode 1 shows the delete button on every row and -1 hides them all;
				// notifyDataSetChanged rebinds the rows so getView applies the change.
				if (isDel) {
					isDel = false;
					mEditListTxt.setText("编辑");
					mAdapter.setEditMode(-1);
					mAdapter.notifyDataSetChanged();
				} else {
					isDel = true;
					mEditListTxt.setText("完成");
					mAdapter.setEditMode(1);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		

		footerView = inflater.inflate(R.layout.all_price_view, null);
		footerViewButton = (Button) footerView.findViewById(R.id.go_all_btn);
		footerViewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The footer button opens CarBuyActivity.
				startActivity(new Intent(mySelf, CarBuyActivity.class));
			}
		});

		// The constructor also schedules the first countdown tick, 2 s later.
		mAdapter = new RecommdCarListAdapter(mySelf, mMyCarList);

		// getRefreshableView returns the inner ListView, so the adapter and item clicks are
		// attached to it and not to the wrapper.
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is taken as a header row, so position - 1 indexes mMyCarList: tapping
				// position 1 opens mMyCarList.get(0). The index is kept so onResume can update
				// that row.
				RecmdCarCollectActivity.this.selected = position - 1;
				
				Intent intent = new Intent();
				// The detail screen receives the car id as a String extra under the key "car_id".
				intent.putExtra("car_id", String.valueOf(mMyCarList.get(position - 1).car_id));
				intent.setClass(RecmdCarCollectActivity.this, RecmdCarDetailActivity.class);
				RecmdCarCollectActivity.this.startActivity(intent);

			}
		});
		// 进入页面后，自动加载关注车源
		MyCar carSource = new MyCar();
		mMyCarList.add(carSource);// 关注车源
		mAdapter.notifyDataSetChanged();
		// Shows the refresh header, and through the pull-event listener starts the first
		// onUpdateData.
		mPullToRefreshListView.setRefreshing();
		
	

		// The list is emptied again at once, so the screen has no rows until the first response
		// arrives.
		mMyCarList.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * @param stata
	 *            1:成功 2:警告 3:笑脸 其他:错误
	 * @param msg
	 */
	private static TipsToast tipsToast;

	/**
	 * A single static TipsToast is created on the first call and reused afterwards, with its icon
	 * and text replaced on each call; below Ice Cream Sandwich the previous toast is cancelled
	 * first. Any exception is only logged. Every caller in this file passes 4, so the error icon
	 * is what shows.
	 */
	public void showTips(int stata, String msg) {
		try {
			int resId = R.drawable.tips_error;
			if (stata == 1) {
				resId = R.drawable.tips_success;
			} else if (stata == 2) {
				resId = R.drawable.tips_warning;
			} else if (stata == 3) {
				resId = R.drawable.tips_smile;
			} else {
				resId = R.drawable.tips_error;
			}

			if (tipsToast != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					tipsToast.cancel();
				}
			} else {
				tipsToast = TipsToast.makeText(mySelf, msg, Toast.LENGTH_SHORT);
			}

			tipsToast.show();

			tipsToast.setIcon(resId);
			tipsToast.setText(msg);

		} catch (Exception e) {

			Util.LogE("出价车源提示框异常：" + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// These push and analytics lifecycle calls are paired with the ones in onPause.
		XGPushManager.onActivityStarted(this);
		// 判断是否有过出价的操作，有出价操作的话刷新一下报价车源
		MobclickAgent.onResume(this);
		// A flag is used up only when selected points at a row. selected is then reset, so a later
		// resume does not mark the same row again; with selected at -1 the flag stays set.
		if (GPJApplication.getInstance().isBidPrice()) {
			// 出价成功后执行更新操作
			if (selected >= 0) {
				GPJApplication.getInstance().setBidPrice(false);
				mMyCarList.get(selected).is_bid_price = true;
				mAdapter.notifyDataSetChanged();
				selected = -1;
			}

		}

		if (GPJApplication.getInstance().isSubmitDealPrice()) {
			if (selected >= 0) {
				// 提交成交价成功后执行更新操作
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
	 * 刷新list
	 */
	public void updateListView() {

			// Only a non-empty list ends the refresh and re-enables load-more here. With an empty
			// list mIsLoadingMore keeps its value, so after the initial true LoadMoreData does
			// nothing until a refresh brings rows.
			if (mMyCarList.size() > 0) {
				mAdapter.notifyDataSetChanged();
				mPullToRefreshListView.onRefreshComplete();
				mIsLoadingMore = false;
			}
	}

	/**
	 * 下拉刷新数据
	 */
	private void onUpdateData() {

		// Paging starts over at page 1, and the empty-state image is hidden before the request; a
		// successful response replaces every row.
		mPage = 1;
		mHasMore = true;
		no_message.setVisibility(View.GONE);
		mEditListTxt.setVisibility(View.VISIBLE);
		mUserManager.GetRecmCarCollectList(String.valueOf(mPage), new UserManager.OnGetRecmCarCollectResponse() {
			
			@Override
			public void onSuccess(JSONObject json) {
				
				// The old rows are dropped before parsing, so a parse failure keeps only the rows
				// before the bad one and shows the empty-state image.
				mMyCarList.clear();
				mAdapter.notifyDataSetChanged();
				mPullToRefreshListView.onRefreshComplete();
				try {
					
					JSONArray jsonArray = json.getJSONArray("car_list");
					// An empty first page shows the empty-state image, hides the edit label and
					// returns before page_num is read, so mHasMore stays true and mIsLoadingMore
					// is left as it was.
					if(jsonArray.length() == 0){
						
						mEditListTxt.setVisibility(View.GONE);
						no_message.setVisibility(View.VISIBLE);
						mPullToRefreshListView.onRefreshComplete();
						setFooterView();
						return;
					}
					// A short first page, 1 to 3 entries, also calls setFooterView; its rows are
					// still added by the loop below.
					if (jsonArray.length() < 4){
						
						setFooterView();
					}
					// Each entry must carry every key read below. A missing key throws
					// JSONException, and the catch ends parsing at that entry.
					for (int i = 0; i < jsonArray.length(); i++) {

						MyCar carSrc = new MyCar();
						JSONObject object = jsonArray.getJSONObject(i);
						carSrc.car_id = object.getInt("car_id");// 车源id
						carSrc.title = object.getString("title");// 车源标题
						carSrc.model = object.getString("model");// 车源车款
						carSrc.model_detail = object.getString("model_detail");// 车源车型
						carSrc.brand_slug = object.getString("brand_slug");// 车源品牌slug
						carSrc.model_slug = object.getString("model_slug");// 车源车款slug
						carSrc.model_detail_slug = object.getString("model_detail_slug");// 车源车型slug
						carSrc.thumbnail = object.getString("thumbnail");// cover图片
						carSrc.city = object.getString("city");// 车源城市
						carSrc.year = object.getString("year");// 上牌年份
						carSrc.month = object.getString("month");// 上牌月份
						// The text "None" becomes an empty string, so the row shows only the unit
						// " 万公里".
						carSrc.mile = object.getString("mile").equals("None") ? "" : object.getString("mile");// 行驶里程
						carSrc.status = object.getString("status");
						carSrc.auction_duration = object.getString("auction_duration");
						carSrc.auction_time = object.getString("auction_time");
						carSrc.current_time = object.getString("current_time");
						carSrc.condition = object.getString("condition");
						carSrc.deal_price = object.getString("deal_price");
						carSrc.phone = object.getString("phone");
						// getString returns a JSON null as the text "null", which is why thumbnail
						// is compared with "null" before url is built.
						if (carSrc.thumbnail != null && !carSrc.thumbnail.equals("null"))
							carSrc.url = url + carSrc.thumbnail;

						mMyCarList.add(carSrc);
					}
					// A page_num equal to the page just loaded marks that page as the last one:
					// page_num 1 after loading page 1 stops further load-more requests.
					int page_num = json.getInt("page_num");
					if (page_num == mPage) {
						mHasMore = false;
					}

				} catch (JSONException e) {
					Util.LogE(e.getMessage());
					mEditListTxt.setVisibility(View.GONE);
					no_message.setVisibility(View.VISIBLE);
					mPullToRefreshListView.onRefreshComplete();
					updateListView();
					return;
				}
				// Shows the new rows, closes the refresh header and clears mIsLoadingMore so
				// load-more can run.
				updateListView();
				
			}

			@Override
			public void onError(String errorMessage) {

				// The rows already shown are kept; only the refresh header is closed, and
				// mIsLoadingMore is not changed.
				showTips(4, errorMessage);
				mPullToRefreshListView.onRefreshComplete();
			}
		});
	}

	
	public void setFooterView(){
	}
	
	
	/**
	 * 上拉加载更多
	 */
	private void LoadMoreData() {
		
		// Once the last page has been reached, hitting the end of the list only shows a tip; the
		// loading row is shown only when a page is requested.
		if (!mHasMore) {
			showTips(4, "没有更多了");
			mLoadingLayout.setVisibility(View.GONE);
			setFooterView();
			return;
		}
		// Also returns while a page request is in flight, so repeated last-item events send only
		// one request.
		if ((mIsLoadingMore) || (!mHasMore))
			return;
		mLoadingLayout.setVisibility(View.VISIBLE);
		mIsLoadingMore = true;
		// mPage moves forward before the request is sent, and the response's page_num is compared
		// with this new value. An empty or failed page moves it back.
		mPage++;

		mUserManager.GetRecmCarCollectList(String.valueOf(mPage), new UserManager.OnGetRecmCarCollectResponse() {

			@Override
			public void onSuccess(JSONObject json) {
				mLoadingLayout.setVisibility(View.GONE);
				try {
					JSONArray jsonArray = json.getJSONArray("car_list");
					// An empty page moves mPage back, for example from 3 to 2, and clears
					// mIsLoadingMore, so the next last-item event asks for page 3 again. mHasMore
					// stays true.
					if (jsonArray.length() == 0) {
						showTips(4, "未找到相应数据");
						mPullToRefreshListView.onRefreshComplete();
						setFooterView();
						mIsLoadingMore = false;
						mPage--;
						return;
					}
					for (int i = 0; i < jsonArray.length(); i++) {

						MyCar carSrc = new MyCar();
						JSONObject object = jsonArray.getJSONObject(i);
						carSrc.car_id = object.getInt("car_id");// 车源id
						carSrc.title = object.getString("title");// 车源标题
						carSrc.model = object.getString("model");// 车源车款
						carSrc.model_detail = object.getString("model_detail");// 车源车型
						carSrc.brand_slug = object.getString("brand_slug");// 车源品牌slug
						carSrc.model_slug = object.getString("model_slug");// 车源车款slug
						carSrc.model_detail_slug = object.getString("model_detail_slug");// 车源车型slug
						carSrc.thumbnail = object.getString("thumbnail");// cover图片
						carSrc.city = object.getString("city");// 车源城市
						carSrc.year = object.getString("year");// 上牌年份
						carSrc.month = object.getString("month");// 上牌月份
						carSrc.mile = object.getString("mile").equals("None") ? "" : object.getString("mile");// 行驶里程
						carSrc.condition = object.getString("condition");
						carSrc.status = object.getString("status");// 状态
						carSrc.auction_duration = object.getString("auction_duration");// 拍卖时长
						carSrc.auction_time = object.getString("auction_time");// 拍卖开始时间
						carSrc.current_time = object.getString("current_time");// 系统当前时间
						carSrc.deal_price = object.getString("deal_price");// 成交价
						carSrc.phone = object.getString("phone");// 手机号

						if (carSrc.thumbnail != null && !carSrc.thumbnail.equals("null"))
							carSrc.url = url + carSrc.thumbnail;
						mMyCarList.add(carSrc);
					}
					// Compared with the raised mPage: page_num 3 after loading page 3 ends
					// load-more.
					int page_num = json.getInt("page_num");
					if (page_num == mPage) {
						mHasMore = false;
					}

				} catch (JSONException e) {
					// On a parse error the rows parsed so far stay, mPage keeps its raised value,
					// and updateListView clears mIsLoadingMore when the list is not empty.
					Util.LogE(e.getMessage());
					showTips(4, "未找到相应数据");
					mLoadingLayout.setVisibility(View.GONE);
					updateListView();
					return;
				}
				updateListView();

			}

			@Override
			public void onError(String errorMessage) {

				// A failed request moves mPage back to the last page loaded and allows the next
				// attempt.
				showTips(4, errorMessage);
				mLoadingLayout.setVisibility(View.GONE);
				mIsLoadingMore = false;
				mPage--;
			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// However the screen is left, its countdown stops with it.
		mAdapter.removeMessag();
	}

	/**
	 * 适配器
	 */
	public class RecommdCarListAdapter extends BaseAdapter {
		
		private int editMode = -1;
		/**
		 * df reads auction_time as "yyyy-MM-dd HH:mm:ss", and df2 writes the start time so that
		 * 14:30:00 shows as 14时30分 开始.
		 */
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		SimpleDateFormat df2 = new SimpleDateFormat("HH时mm分");
		/**
		 * The first tick message, sent by the constructor.
		 */
		Message message;
		Context context;
		 
		private final List<MyCar> mCarList;
		/**
		 * Beans for the rows currently bound. getView removes any bean tied to the same time
		 * TextView before adding the new one, so each row view has one entry.
		 */
		List<CountdownBean> countdownbean = new ArrayList<CountdownBean>();
		/**
		 * Built with the no-argument constructor while the activity is being created, so it uses
		 * the main thread's Looper and may update views directly in handleMessage.
		 */
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				 
				// Bean types: 3 starts in more than 2 h, 2 starts within 2 h, 1 auction running
				// with miao ms left, 0 expired, 4 bid accepted, 5 deal over, 6 bid placed, 7 deal
				// complete. Each tick repaints every bean's views according to its type.
				switch (msg.what) {
				case 1:
					boolean isContinue = true;

					int blue_color = context.getResources().getColor(R.color.default_phone_color);
					int gray_color = context.getResources().getColor(R.color.default_txt_gray_big_color);
					int red_color = context.getResources().getColor(R.color.default_price_color);

					for (int i = 0; i < countdownbean.size(); i++) {
						CountdownBean cdb = countdownbean.get(i);

						long miao = cdb.getMiao();
						Util.LogD("................Miao = " + miao);
						// 7200000 ms is 2 hours. A type 3 bean above that keeps its gray start
						// text and loses 1000 ms per tick; once at or below it, a later branch
						// switches it to type 2.
						if (cdb.getType() == 3 && cdb.getMiao() > 7200000L) {
							// 大于2个小时
							try {
								cdb.getTimeIv().setBackgroundResource(R.drawable.icon_rec_time_gray);
								cdb.getTimeTv().setTextColor(gray_color);
								cdb.getTimeTv().setText(df2.format(df.parse(cdb.getStartTime())) + " 开始");
								isContinue = true;
								cdb.setMiao(miao - 1000L);// 减去1秒
								cdb.setType(3);
								countdownbean.set(i, cdb);
								Util.LogD("4个小时后开始===" + cdb.getMiao());
							} catch (Exception e) {
								Util.LogE("异常：" + e);
							}

						} else if (cdb.getType() == 2 && cdb.getMiao() > 1000L) {
							// 2小时以内
							try {
								cdb.getTimeIv().setBackgroundResource(R.drawable.icon_rec_time_blue);
								cdb.getTimeTv().setTextColor(blue_color);
								cdb.getTimeTv().setText(df2.format(df.parse(cdb.getStartTime())) + " 开始");
								isContinue = true;
								cdb.setMiao(miao - 1000L);// 减去1秒
								cdb.setType(2);
								countdownbean.set(i, cdb);
								Util.LogD("2个小时后开始===" + cdb.getMiao());
							} catch (Exception e) {
								Util.LogE("异常：" + e);
							}
						} else if (cdb.getType() == 3 && cdb.getMiao() <= 7200000L) {// 不足2个小时，转为2小时以内的状态
							isContinue = true;
							cdb.setMiao(miao - 1000L);// 减去1秒
							cdb.setType(2);
							countdownbean.set(i, cdb);
						} else if (cdb.getType() == 2 && cdb.getMiao() <= 1000L) {
							isContinue = true;
							cdb.setMiao(cdb.getLongTime() * 60l * 1000l);
							cdb.setType(1);
							countdownbean.set(i, cdb);
							Util.LogD("1秒钟后开始===" + cdb.getMiao());
						} else if (cdb.getType() == 1 && cdb.getMiao() <= 0) {
							// 失效
							if (cdb.getCondition().equals("优秀")) {
								cdb.getStatusIv().setBackgroundResource(R.drawable.img_carexcellent);
							} else if (cdb.getCondition().equals("较好")) {
								cdb.getStatusIv().setBackgroundResource(R.drawable.img_carbetter);
							} else if (cdb.getCondition().equals("较差")) {
								cdb.getStatusIv().setBackgroundResource(R.drawable.img_carbad);
							} else {
								cdb.getStatusIv().setBackgroundResource(R.drawable.img_carordinary);
							}
							cdb.getTimeIv().setBackgroundResource(R.drawable.icon_clockcrash);
							cdb.getTimeTv().setTextColor(gray_color);
							cdb.getTimeTv().setText("车源失效 ");
							isContinue = true;
							cdb.setType(0);
							countdownbean.set(i, cdb);
						} else if (cdb.getType() == 1 && cdb.getMiao() > 0) {
							// 倒计时
							cdb.getTimeIv().setBackgroundResource(R.drawable.icon_rec_time_red);
							cdb.getTimeTv().setTextColor(red_color);
							isContinue = true;
							miao = miao - 1000L;
							cdb.setMiao(miao);// 减去1秒
							cdb.setType(1);
							cdb.getTimeTv().setText(getShowTime(miao));
							countdownbean.set(i, cdb);
							Util.LogD("开始===" + cdb.getMiao());
						} else if (cdb.getType() == 0) {
							if (cdb.getCondition().equals("优秀")) {
								cdb.getStatusIv().setBackgroundResource(R.drawable.img_carexcellent);
							} else if (cdb.getCondition().equals("较好")) {
								cdb.getStatusIv().setBackgroundResource(R.drawable.img_carbetter);
							} else if (cdb.getCondition().equals("较差")) {
								cdb.getStatusIv().setBackgroundResource(R.drawable.img_carbad);
							} else {
								cdb.getStatusIv().setBackgroundResource(R.drawable.img_carordinary);
							}
							cdb.getTimeIv().setBackgroundResource(R.drawable.icon_clockcrash);
							cdb.getTimeTv().setTextColor(gray_color);
							cdb.getTimeTv().setText("车源失效 ");
							isContinue = true;
							cdb.setType(0);
							countdownbean.set(i, cdb);
						} else if (cdb.getType() == 4) {
							// 出价已接受
							cdb.getStatusIv().setBackgroundResource(R.drawable.img_accept_price);
							cdb.getTimeIv().setBackgroundResource(R.drawable.icon_phone_show);
							cdb.getTimeTv().setTextColor(gray_color);
							cdb.getTimeTv().setText(cdb.getPhone());
							isContinue = true;
							cdb.setType(4);
							countdownbean.set(i, cdb);

						} else if (cdb.getType() == 5) {
							// 交易结束
							cdb.getStatusIv().setBackgroundResource(R.drawable.img_bid_over);
							cdb.getTimeIv().setBackgroundResource(R.drawable.icon_deal);
							cdb.getTimeTv().setTextColor(gray_color);
							cdb.getTimeTv().setText("成交价" + cdb.getDealPrice() + " 万");
							isContinue = true;
							cdb.setType(5);
							countdownbean.set(i, cdb);

						} else if (cdb.getType() == 6) {
							// 已出价
							cdb.getStatusIv().setBackgroundResource(R.drawable.img_bided);
							cdb.getTimeIv().setBackgroundResource(R.drawable.icon_phone_unshow);
							cdb.getTimeTv().setTextColor(gray_color);
							cdb.getTimeTv().setText(cdb.getPhone());
							isContinue = true;
							cdb.setType(6);
							countdownbean.set(i, cdb);

						} else if (cdb.getType() == 7) {
							// 交易完成
							cdb.getStatusIv().setBackgroundResource(R.drawable.img_bid_over);
							cdb.getTimeIv().setBackgroundResource(R.drawable.icon_deal);
							cdb.getTimeTv().setTextColor(gray_color);
							cdb.getTimeTv().setText("成交价" + cdb.getDealPrice() + " 万");
							isContinue = true;
							cdb.setType(7);
							countdownbean.set(i, cdb);

						}

					}
					// isContinue is set to true in every branch, so once started the tick keeps
					// rescheduling itself; removeMessag is what ends it.
					if (isContinue) {
						// 隔一秒
						Message message = handler.obtainMessage(1);
						handler.sendMessageDelayed(message, 1000L);
					}
					break;
				default:

					break;
				}
				super.handleMessage(msg);
			}

		};

		public RecommdCarListAdapter(Context context, List<MyCar> myCarList) {

			this.context = context;
			this.mCarList = myCarList;
			 
			// The first tick comes 2 s after the adapter is built; each tick then schedules the
			// next one 1 s later.
			message = handler.obtainMessage(1);// 启动倒计时
			handler.sendMessageDelayed(message, 2000L);
		}

		@Override
		public int getCount() {
			return mCarList.size();

		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public int getEditMode() {
			return editMode;
		}

		public void setEditMode(int editMode) {
			this.editMode = editMode;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 
			final MyCar myCar = mCarList.get(position);
			int blue_color = context.getResources().getColor(R.color.default_phone_color);
			int gray_color = context.getResources().getColor(R.color.default_txt_gray_big_color);
			int red_color = context.getResources().getColor(R.color.default_price_color);
			CarSourceViewHolder carSourceViewHolder = null;
			// A recycled convertView carries its CarSourceViewHolder as its tag, so findViewById
			// runs only for newly inflated rows.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_recmdcar_collect_item, null);
				carSourceViewHolder = new CarSourceViewHolder();
				carSourceViewHolder.carSourceImage = (ImageView) convertView.findViewById(R.id.carSourceImage);
				carSourceViewHolder.carSourceTitle = (TextView) convertView.findViewById(R.id.carSourceTitle);
				carSourceViewHolder.carSourcePushTime = (TextView) convertView.findViewById(R.id.carSourceTime);
				carSourceViewHolder.carSourceMile = (TextView) convertView.findViewById(R.id.carSourceMile);
				carSourceViewHolder.carSourceYearMonth = (TextView) convertView.findViewById(R.id.carSourceYear);
				carSourceViewHolder.newTag = (ImageView) convertView.findViewById(R.id.newTag);
				carSourceViewHolder.carTime = (TextView) convertView.findViewById(R.id.time_txt);
				carSourceViewHolder.carTimeIcon = (ImageView) convertView.findViewById(R.id.time_icon);
				carSourceViewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
				carSourceViewHolder.time_layout = (RelativeLayout) convertView.findViewById(R.id.time_layout);
				
				carSourceViewHolder.delete = (LinearLayout) convertView.findViewById(R.id.delete_layout);// 删除按钮所在布局

				convertView.setTag(carSourceViewHolder);
			} else {
				carSourceViewHolder = (CarSourceViewHolder) convertView.getTag();
			}

			// When picture loading is off, a default image is set as the background and myCar.url
			// is not loaded.
			if (GPJApplication.getInstance().isloadPic()) {
				ImageUtil.setImageSource(carSourceViewHolder.carSourceImage, myCar.url);
			} else {
				carSourceViewHolder.carSourceImage.setBackgroundResource(R.drawable.default_img);
			}

			// editMode is 1 in edit mode and -1 otherwise, set by the edit toggle; any positive value
			// shows the delete button on every row.
			if (getEditMode() > 0) {
				// 删除操作
				carSourceViewHolder.delete.setVisibility(View.VISIBLE);
			} else {

				carSourceViewHolder.delete.setVisibility(View.GONE);
			}

			// A new listener is set on every bind, so it uses the position from the latest bind.
			// Confirming in the dialog, which sends message what 1, shows a loading dialog and
			// asks the server to unfollow the car at that position.
			carSourceViewHolder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ConfirmDialog dialog = new ConfirmDialog(context, "确定取消关注吗？", new Handler() {

						@Override
						public void handleMessage(Message msg) {
							// 确定
							if (msg.what == 1) {
								loadingDialog = new LoadingDialog(mySelf, "取消关注...");
								loadingDialog.show();
								// mCarList is the same object as mMyCarList, so removing a row
								// here also removes it from the activity's list.
								mUserManager.CancleCollectRecmdCar(String.valueOf(mCarList.get(position).car_id), new UserManager.OnCancleCollectRecmdCarResponse() {
									
									@Override
									public void onSuccess() {
										
										loadingDialog.dismiss();
										mCarList.remove(position);
										mAdapter.notifyDataSetChanged();
									}
									
									@Override
									public void onError(String errorMessage) {

										loadingDialog.dismiss();
										// A missing follow record (评估师收藏记录不存在) is handled like a
										// success, and the row is removed; any other error only
										// shows a tip.
										if (errorMessage.equals("评估师收藏记录不存在")) {
											// 收藏记录不存在，直接从list中remove该item
											mCarList.remove(position);
											mAdapter.notifyDataSetChanged();
										} else {
											showTips(4, errorMessage);
										}
									}
								});
							}
						}
					});
					dialog.show();

				}
			});

			carSourceViewHolder.carSourceTitle.setText(myCar.title);
			String mile = myCar.mile;
			if (mile != null) {
				carSourceViewHolder.carSourceMile.setText(myCar.mile + " 万公里");
			}

			carSourceViewHolder.carSourceYearMonth.setText(myCar.year + "年" + myCar.month + "月上牌");
			carSourceViewHolder.time_layout.setVisibility(View.VISIBLE);
			 //拍卖时间逻辑处理
			String nowTime = myCar.current_time;
			// auction_duration must be an integer string or parseInt throws. Only the signs of the
			// four values from getTimeForHMS are used below: all non-negative selects the running
			// countdown, times[0] ≥ 0 with times[1] > -4 selects 'starting soon', and anything
			// else 'far off'.
			long times[] = Util.getTimeForHMS(nowTime, myCar.auction_time, Integer.parseInt(myCar.auction_duration));
		 
			// A fresh bean is built on every bind, carrying this row's views and the car's start
			// time, duration, condition, phone and deal price.
			CountdownBean cdb = new CountdownBean();
			cdb.setTimeTv(carSourceViewHolder.carTime);
			cdb.setTimeIv(carSourceViewHolder.carTimeIcon);
			cdb.setStartTime(myCar.auction_time);
			cdb.setNowTime(nowTime);
			cdb.setLongTime(new Long(myCar.auction_duration));
			cdb.setCondition(myCar.condition);
			cdb.setPhone(myCar.phone);
			cdb.setDealPrice(myCar.deal_price);
			cdb.setStatusIv(carSourceViewHolder.statusIcon);
			// A row bound again keeps its running countdown; a recycled row drops the bean of the
			// car it showed before.
			CountdownBean running = null;
			for (int i = countdownbean.size() - 1; i >= 0; i--) {
				if (countdownbean.get(i).getTimeTv() == carSourceViewHolder.carTime) {
					running = countdownbean.remove(i);
				}
			}
			// Only a 新推送 row whose previous bean has the same auction_time keeps that bean, so
			// miao and type continue from the last tick instead of restarting from the server's
			// current_time. Its views are left for the next tick to repaint.
			if (myCar.status.equals("新推送") && running != null
					&& running.getStartTime().equals(myCar.auction_time)) {
				cdb = running;
			} else if (myCar.status.equals("新推送")) {
				if (times[0] >= 0 && times[1] >= 0 && times[2] >= 0 && times[3] >= 0) {
					// 开启定时器，时间递减
					cdb.setMiao(Util.getTimeMinSec(myCar.auction_time, nowTime, Integer.parseInt(myCar.auction_duration)) - 2000L);
					cdb.setType(1);

					try {
						carSourceViewHolder.carTimeIcon.setBackgroundResource(R.drawable.icon_rec_time_red);
						carSourceViewHolder.carTime.setTextColor(red_color);
						carSourceViewHolder.carTime.setText(getShowTime(Util.getTimeMinSec(myCar.auction_time, nowTime, Integer.parseInt(myCar.auction_duration))));
					} catch (Exception e) {
						Util.LogE("推荐车源倒计时异常:" + e);
					}

				} else if (times[0] >= 0 && times[1] > -4) {
					// 即将开始

					cdb.setMiao(Util.getTimeMinSec(myCar.auction_time, nowTime, 0) - 2000L);
					cdb.setType(2);
					try {
						carSourceViewHolder.carTimeIcon.setBackgroundResource(R.drawable.icon_rec_time_blue);
						carSourceViewHolder.carTime.setTextColor(blue_color);
						carSourceViewHolder.carTime.setText(df2.format(df.parse(myCar.auction_time)) + " 开始");
					} catch (Exception e) {
						Util.LogE("推荐车源倒计时异常:" + e);
					}
				} else {
					// 距开始较远

					cdb.setMiao(Util.getTimeMinSec(myCar.auction_time, nowTime, 0) - 2000L);
					cdb.setType(3);
					try {
						carSourceViewHolder.carTimeIcon.setBackgroundResource(R.drawable.icon_rec_time_gray);
						carSourceViewHolder.carTime.setTextColor(gray_color);
						carSourceViewHolder.carTime.setText(df2.format(df.parse(myCar.auction_time)) + " 开始");
					} catch (Exception e) {
						Util.LogE("推荐车源倒计时异常:" + e);
					}
				}
				
				// Any condition text other than the three named ones gets the ordinary image.
				if (myCar.condition.equals("优秀")) {
					carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_carexcellent);
				} else if (myCar.condition.equals("较好")) {
					carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_carbetter);
				} else if (myCar.condition.equals("较差")) {
					carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_carbad);
				} else {
					carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_carordinary);
				}

			} else if (myCar.status.equals("车源失效")) {
				carSourceViewHolder.carTimeIcon.setBackgroundResource(R.drawable.icon_clockcrash);
				carSourceViewHolder.carTime.setTextColor(gray_color);
				carSourceViewHolder.carTime.setText("车源失效");
				if (myCar.condition.equals("优秀")) {
					carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_carexcellent);
				} else if (myCar.condition.equals("较好")) {
					carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_carbetter);
				} else if (myCar.condition.equals("较差")) {
					carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_carbad);
				} else {
					carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_carordinary);
				}
				cdb.setMiao(0L);
				cdb.setType(0);

			} else if (myCar.status.equals("出价已接受")) {
				// 出价已接受
				carSourceViewHolder.carTimeIcon.setBackgroundResource(R.drawable.icon_phone_show);
				carSourceViewHolder.carTime.setTextColor(gray_color);
				carSourceViewHolder.carTime.setText(myCar.phone);
				carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_accept_price);
				cdb.setMiao(0L);
				cdb.setType(4);
			} else if (myCar.status.equals("交易结束")) {
				carSourceViewHolder.carTimeIcon.setBackgroundResource(R.drawable.icon_deal);
				carSourceViewHolder.carTime.setTextColor(gray_color);
				carSourceViewHolder.carTime.setText("成交价" + myCar.deal_price + " 万");
				carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_bid_over);
				cdb.setMiao(0L);
				cdb.setType(5);
			} else if (myCar.status.equals("已出价")) {
				carSourceViewHolder.carTimeIcon.setBackgroundResource(R.drawable.icon_phone_unshow);
				carSourceViewHolder.carTime.setTextColor(gray_color);
				carSourceViewHolder.carTime.setText(myCar.phone);
				carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_bided);
				cdb.setMiao(0L);
				cdb.setType(6);
			} else if (myCar.status.equals("交易完成")) {
				carSourceViewHolder.carTimeIcon.setBackgroundResource(R.drawable.icon_deal);
				carSourceViewHolder.carTime.setTextColor(gray_color);
				carSourceViewHolder.carTime.setText("成交价" + myCar.deal_price + " 万");
				carSourceViewHolder.statusIcon.setBackgroundResource(R.drawable.img_bid_over);
				cdb.setMiao(0L);
				cdb.setType(7);
			}

			// The deal tag shows when onResume has marked this car's deal price as submitted or
			// the server status is 交易完成; otherwise it is hidden, which also clears it on a
			// recycled view.
			if (myCar.is_submit_deal_price || myCar.status.equals("交易完成")) {
				// 更换图标是否成交
				carSourceViewHolder.newTag.setBackgroundResource(R.drawable.icon_img_deal);
				carSourceViewHolder.newTag.setVisibility(View.VISIBLE);
			} else {
				carSourceViewHolder.newTag.setVisibility(View.GONE);
			}

			// Each bound row holds one bean with this row's views, and the handler updates every
			// bean in the list on each tick.
			countdownbean.add(cdb);
			return convertView;
		}

		/**
		 * Splits milliseconds into hours, minutes and seconds and pads each to two digits: 3725000
		 * ms is 1 h, 2 min and 5 s, shown as 01:02:05. Hours have no cap, so 100 hours shows as
		 * 100:00:00.
		 */
		private String getShowTime(long time) {
			// Integer division drops leftover milliseconds, so 1999 ms shows as 00:00:01.
			long hour = (time) / (60 * 60 * 1000);
			long min = ((time) - hour * 60 * 60 * 1000) / (60 * 1000);
			long s = ((time) - hour * 60 * 60 * 1000 - min * 60 * 1000) / (1000);
			String hh = "";
			String mm = "";
			String ss = "";
			if (hour <= 9) {
				hh = "0" + hour;
			} else {
				hh = hour + "";
			}

			if (min <= 9) {
				mm = "0" + min;
			} else {
				mm = min + "";
			}
			if (s <= 9) {
				ss = "0" + s;
			} else {
				ss = s + "";
			}
			return hh + ":" + mm + ":" + ss;
		}

		/**
		 * Holds a row's child views, looked up once at inflation. getView matches a row to its
		 * running bean by the identity of carTime.
		 */
		public final class CarSourceViewHolder {
			public ImageView carSourceImage;
			public TextView carSourceTitle;
			public TextView carSourcePushTime;
			public TextView carSourceMile;
			public TextView carSourceYearMonth;
			public ImageView newTag;
			// 时间和图标
			/** 显示的时间 */
			public TextView carTime;
			/** 显示的图标 */
			public ImageView carTimeIcon;
			/** 状态图标 */
			public ImageView statusIcon;
			public RelativeLayout time_layout;
			
			public LinearLayout delete;
			
		}

		/**
		 * Taking out the queued what=1 message ends the loop, because only handleMessage schedules
		 * the next tick.
		 */
		public void removeMessag() {
			handler.removeMessages(1);// 停止倒计时
		}

	}

}
