/*
 * Shows the user's car listings in a pull-to-refresh list, paged from the server through
 * UserManager.GetDealerCarList. A pull from the top calls onUpdateData, which reloads page 1 and
 * replaces the rows. Reaching the last row calls LoadMoreData, which fetches the next page and
 * appends its rows. Both paths fill the one mMyCarList that the adapter also holds, and both
 * finish through updateListView. mPage, mHasMore and mIsLoadingMore are the shared paging state
 * that stops a second load-more request while one is pending. Tapping a row opens
 * MyCarDetailActivity with that car's id.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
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
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.detail.MyCarDetailActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCarActivity extends BaseActivity {
	
	private MyCarActivity mySelf = this; // 使用匿名内部类时调用外部类的this变量的办法

	private PullToRefreshListView mPullToRefreshListView = null; // “上拉加载，下拉刷新”组件
	private ImageLoader mImageLoader = null; // 图像加载器，在更新列表时使用
	private MyCarListAdapter mAdapter = null; // 列表的Adapter
	/**
	 * Set once in onCreate. Each row's thumbnail name is appended to it to build MyCar.url.
	 */
	private String url = null; // 缩略图URL的前缀

	private ListView mListView = null; // 车源列表
	private Button btn_back;// 返回

	private LinearLayout mLoadingLayout; // 加载更多
	private boolean mIsLoadingMore; // 是否正在加载更多
	private boolean mHasMore; // 是否有更多列表
	/**
	 * Starts at 1 and is reset to 1 by each refresh. LoadMoreData raises it before its request and
	 * lowers it again on an empty page or an error reply.
	 */
	private int mPage; // 当前已加载的页号
	
	/**
	 * The same list object is handed to MyCarListAdapter, so every change here must be followed by
	 * notifyDataSetChanged before the ListView next draws.
	 */
	private List<MyCar> mMyCarList; // 车源列表数据

	private UserManager mUserManager = null; // 用户管理类

	private ImageView no_message;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mycars);
		initBase(mySelf);

		// 初始化
		mIsLoadingMore = true;
		// mIsLoadingMore starts true, so a last-item event before the first page arrives requests
		// nothing. updateListView clears it once the list has rows; an empty or failed next page
		// clears it too.
		mHasMore = true;
		mPage = 1;
		mUserManager = new UserManager();
		// LoadUserInfo returns the instance that every later request uses, replacing the one
		// created on the line above.
		mUserManager = mUserManager.LoadUserInfo(); // 读取用户配置信息

		// 缩略图的URL前缀赋值
		url = "http://img.example" + GPJApplication.getInstance()
				.getApiUrlFromMeta("car_thumbnail_img");

		// 初始化车源列表数据
		mMyCarList = new ArrayList<MyCar>();
		RequestQueue mQueue = Volley.newRequestQueue(this);
		// One request queue and one BitmapCache serve every row's NetworkImageView through this
		// loader.
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		mAdapter = new MyCarListAdapter(this, mMyCarList);

		// 车源列表的上拉加载、下拉刷新设置
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
		// Only pulling from the top starts a refresh. Paging down is driven by the last-item
		// listener below instead.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		no_message = (ImageView)findViewById(R.id.no_message);
		no_message.setVisibility(View.GONE);
		//返回
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
		
		// 刷新监听 
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// 显示最后更新时间
						String label = DateUtils.formatDateTime(
								MyCarActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// 数据更新
						onUpdateData();
					}
				});
		//上拉加载最后一个Item可见时加载更多
		mPullToRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					// 加载更多
					@Override
					public void onLastItemVisible() {
						LoadMoreData();
					}
				});

		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// The click position runs one ahead of the list index, so position 1 reads
				// mMyCarList entry 0. The id is passed on as a string extra.
				intent.putExtra("car_id", String.valueOf(mMyCarList.get(position - 1).car_id));
				intent.setClass(MyCarActivity.this, MyCarDetailActivity.class);
				startActivity(intent);					
			}
			
		});

		// 模拟数据，以便能够显示出空列表表项
		MyCar carSource = new MyCar();
		mMyCarList.add(carSource);
		mAdapter.notifyDataSetChanged();
		mPullToRefreshListView.setRefreshing();
		// 准备好之后删除模拟数据
		mMyCarList.clear();
		mAdapter.notifyDataSetChanged();
		onUpdateData(); // 更新车源列表
	}

	// 刷新车源列表
	public void updateListView() {
		// Does nothing on an empty list, leaving the refresh indicator and mIsLoadingMore as they
		// were. For that reason onUpdateData's empty-page branch ends the indicator itself.
		if (mMyCarList.size() != 0) {
			mAdapter.notifyDataSetChanged(); // 更新列表
			mPullToRefreshListView.onRefreshComplete(); // 停止列表更新状态
			mIsLoadingMore = false;
		}
	}

	// 更新车源列表
	private void onUpdateData() {
		// Resetting to page 1 with mHasMore true lets paging start over after a refresh, even if
		// an earlier page reported the end.
		mPage = 1;
		mHasMore = true; // 重置加载更多相关变量
		no_message.setVisibility(View.GONE);
		mPullToRefreshListView.setRefreshing(); // 开始刷新
		mUserManager.GetDealerCarList(String.valueOf(mPage),
				new UserManager.OnGetDealerCarListResponse() {
					@Override
					//成功时的回调函数
					public void onGetListSuccess(JSONObject json) {
						// Old rows are dropped only after a reply has arrived, so an error reply
						// leaves the previous list on screen.
						mMyCarList.clear(); // 清空列表数据
						mAdapter.notifyDataSetChanged(); // 更新列表
						mPullToRefreshListView.onRefreshComplete();

						try {
							// 将JSON数据填充到我的车源列表中去
							JSONArray jsonArray = json.getJSONArray("car_list");
							if (jsonArray.length() == 0) { // 没有车源时
								no_message.setVisibility(View.VISIBLE);
								mPullToRefreshListView.onRefreshComplete();
								
								return;
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								MyCar carSrc = new MyCar();
								JSONObject object = jsonArray.getJSONObject(i);
								carSrc.car_id = object.getInt("car_id");
								carSrc.title = object.getString("title");
								carSrc.brand_slug = object.getString("brand_slug");
								carSrc.model_slug = object.getString("model_slug");
								carSrc.thumbnail = object.getString("thumbnail");
								carSrc.year = object.getString("year");
								carSrc.price = object.getString("price");
								// A mile of "None" is stored as an empty string, so that row shows
								// the unit text " 万公里" alone.
								carSrc.mile = object.getString("mile").equals("None") ?
										"" : object.getString("mile");
								carSrc.time = object.getString("time");
								carSrc.domain = object.getString("domain");
								if (carSrc.thumbnail != null
										&& !carSrc.thumbnail.equals("null")) {
									carSrc.url = url + carSrc.thumbnail;
								}
								mMyCarList.add(carSrc);
							}
							int page_num = json
									.getInt("page_num");
							// A page_num equal to the page just read marks the end. With page_num
							// 1 here, paging stops at once; with page_num 3, LoadMoreData can
							// still fetch pages 2 and 3.
							if (page_num == mPage) {
								mHasMore = false; // 无更多
							}
						} catch (JSONException e) {
							// One missing or mistyped field aborts the whole page. Rows parsed
							// before it stay in mMyCarList and are shown.
							Util.LogE(e.getMessage());
							no_message.setVisibility(View.VISIBLE);
							mPullToRefreshListView.onRefreshComplete();
							updateListView();
							return;
						}
						updateListView(); // 刷新列表
					}

					@Override
					//失败的回调函数
					public void onGetListError(String errorMessage) {
						// On failure the list, mPage and mIsLoadingMore keep their values, and
						// only the indicator is stopped.
						showTips(4, errorMessage);

						mPullToRefreshListView.onRefreshComplete();
					}
				});
	}

	// 上拉加载更多
	private void LoadMoreData() {
		// The footer is shown only when a page is requested, and every reply hides it again.
		if (!mHasMore) {
			showTips(4, "没有更多了");
			mLoadingLayout.setVisibility(View.GONE);
		} else if (!mIsLoadingMore && mHasMore) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mIsLoadingMore = true;

			// The page number advances before the request and is stepped back if the page comes
			// back empty or fails.
			mPage++;
			mUserManager.GetDealerCarList(String.valueOf(mPage),
					new UserManager.OnGetDealerCarListResponse() {
						@Override
						public void onGetListSuccess(JSONObject json) {
							mLoadingLayout.setVisibility(View.GONE);
							try {
								// 将JSON数据填充到车源列表中去
								JSONArray jsonArray = json.getJSONArray("car_list");
								if (jsonArray.length() == 0) { // 已无更多车源时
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
									carSrc.brand_slug = object.getString("brand_slug");
									carSrc.model_slug = object.getString("model_slug");
									carSrc.thumbnail = object.getString("thumbnail");
									carSrc.year = object.getString("year");
									carSrc.price = object.getString("price");
									carSrc.mile = object.getString("mile").equals("None") ?
											"" : object.getString("mile");
									carSrc.time = object.getString("time");
									carSrc.domain = object.getString("domain");
									if (carSrc.thumbnail != null
											&& !carSrc.thumbnail.equals("null")) {
										carSrc.url = url + carSrc.thumbnail;
									}
									// New rows go after the existing ones. With page_num 3 and
									// mPage now 3, the check below sets mHasMore false, and the
									// next last-item event only shows the no-more tip.
									mMyCarList.add(carSrc);
								}
								int page_num = json.getInt("page_num");
								if (page_num == mPage) {
									mHasMore = false; // 无更多
								}
							} catch (JSONException e) {
								// This path keeps the raised mPage, so the next load-more asks for
								// the page after it. updateListView clears mIsLoadingMore only if
								// the list has rows.
								e.printStackTrace();
								showTips(4, "未找到相应数据");
								mLoadingLayout.setVisibility(View.GONE);
								updateListView();
								return;
							}
							updateListView(); // 刷新车源列表
						}

						@Override
						public void onGetListError(String errorMessage) {
							showTips(4, errorMessage);

							mLoadingLayout.setVisibility(View.GONE);
							mIsLoadingMore = false;
							mPage--;
						}
					});
		}
	}

	// ListView Adapter
	public class MyCarListAdapter extends BaseAdapter {
		/**
		 * Holds the activity's list by reference, so getCount follows its size without a copy.
		 */
		private final List<MyCar> mMyCarList;

		// 构造函数，两个参数分别为当前对象和车源列表
		public MyCarListAdapter(Context context, List<MyCar> myCarList) {
			this.context = context;
			mMyCarList = myCarList;
		}

		@Override
		public int getCount() {
			// 返回条目个数
			return mMyCarList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed placeholders. The click handler reads the
			// activity's mMyCarList directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CarSourceViewHolder holder;
			// A row is inflated only when no recycled view is offered. On reuse, the holder stored
			// as the tag saves repeated findViewById calls.
			if (convertView == null) {
				// 此处的list_car_source_item.xml是列表的每一项
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_car_source_item, null);
				holder = new CarSourceViewHolder();
				holder.carSourceImage = (NetworkImageView) convertView
						.findViewById(R.id.carSourceImage);
				holder.carSourceTitle = (TextView) convertView
						.findViewById(R.id.carSourceTitle);
				holder.carSourcePrice = (TextView) convertView
						.findViewById(R.id.carSourcePrice);
				holder.carSourceMile = (TextView) convertView
						.findViewById(R.id.carSourceMile);
				holder.carSourceTime = (TextView) convertView
						.findViewById(R.id.carSourceTime);
				holder.carSourceYear = (TextView) convertView
						.findViewById(R.id.carSourceYear);

				convertView.setTag(holder);

			} else {

				holder = (CarSourceViewHolder) convertView
						.getTag();
			}
			// Text fields are shown as received, with fixed unit text around them; for example,
			// price "8.5" becomes "￥8.5万". The image request adds a fixed query suffix to the
			// row's url.
			holder.carSourceTitle.setText(mMyCarList.get(position).title);
			holder.carSourcePrice.setText("￥"+mMyCarList.get(position).price + "万");
			holder.carSourceMile.setText(mMyCarList.get(position).mile + " 万公里");
			holder.carSourceTime.setText(mMyCarList.get(position).time + "发布");
			holder.carSourceYear.setText(mMyCarList.get(position).year + "年上牌");

			// 加载图像
			holder.carSourceImage.setImageUrl(mMyCarList.get(position).url
					+ "?imageView2/0/w/200/h/150", mImageLoader);
			return convertView;
		}

		/**
		 * Set by the constructor and used only to inflate row layouts.
		 */
		Context context;

		// 此处的ViewHolder类用于显示列表的每一项上
		public final class CarSourceViewHolder {
			public NetworkImageView carSourceImage;
			public TextView carSourceTitle;
			public TextView carSourcePrice;
			public TextView carSourceMile;
			public TextView carSourceTime;
			public TextView carSourceYear;

		}
	}

	// ListView中元素的取值
	public final class MyCar {
		
		public int car_id;
		public String title;
		public String brand_slug;
		public String model_slug;
		public String year;
		public String mile;
		public String price;
		public String thumbnail;
		public String time;
		public String domain;
		/**
		 * Full thumbnail address built from the activity's url prefix. It stays null when
		 * thumbnail is the text "null".
		 */
		public String url;

	}

	// 图像缓存
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			// 10M
			int maxSize = 10 * 1024 * 1024;
			// The limit counts bytes because sizeOf returns each bitmap's byte size. A 200 by 150
			// bitmap at 4 bytes per pixel has 800 row bytes times 150 rows, or 120,000 bytes, so
			// about 87 fit in 10,485,760.
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			// A null return is a miss, after which ImageLoader fetches the image and stores it
			// through putBitmap.
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			// Once the total passes the limit, the least recently used entries are evicted first.
			mCache.put(url, bitmap);
		}
	}
	
}
