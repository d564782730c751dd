/*
 * Shows a paged, pull-to-refresh list of cars for sale, filtered by city and by criteria the host
 * activity sets in the public fields, and passes a tapped car's id to the host. onUpdateData
 * starts a fresh search at page 1, and LoadMoreData asks for the next page when the last row
 * shows. Both build the same query and get their reply through onDataJsonUpdate or
 * onDataJsonError, which fill or roll back mCarSourceList. isRefresh, mPage, mHasMore and
 * mIsLoadingMore are shared by the request and reply sides and tell a reply whether to replace or
 * append. The sort methods reorder the loaded rows in place, and thumbnails go through a Volley
 * ImageLoader with an in-memory LRU cache.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.utility.NetworkImageView2;
import com.vallerio.gongpingjia.widget.TipsToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarSourceFragment extends Fragment // 宿主Activity须实现OnCarSourceListener
		implements AdapterView.OnItemClickListener, NetDataJson.OnNetDataJsonListener
{
	public List<CarSource> mCarSourceList; // 汽车资源数组
	private OnCarSourceListener mListener; // 用户从listview选择一个资源
	private NetDataJson mNetCarSource; // 网络数据
	private PullToRefreshListView mPullToRefreshListView; // 下拉刷新汽车列表
	private ListView mListView; // 汽车列表
	private CarSourceListAdapter mAdapter; // 汽车列表adapter
	/**
	 * Set by the last request sent: true makes the reply replace the list, false makes it append
	 * and hide loadingLayout.
	 */
	private boolean isRefresh = true; // 是否为刷新（否则为加载下一页）

	private LinearLayout loadingLayout; // 刷新时加载中
	/**
	 * Page of the last request sent; it is advanced before a next-page request and stepped back if
	 * that page comes back empty or fails.
	 */
	public int mPage; // 页码
	public boolean mFirstTime;
	public boolean mHasMore; // 是否还有更多页
	/**
	 * Static, so one toast is shared by every instance of this fragment and is built with the
	 * activity that shows the first tip.
	 */
	private static TipsToast tipsToast;
	private ImageLoader mImageLoader;
	public boolean mIsLoadingMore; // 下拉刷新的时候是否在加载下一页,防止重复加载
	/**
	 * Thumbnail base prefix built in onCreate; LoadMoreData and onUpdateData declare a local url
	 * that shadows it, while onDataJsonUpdate uses this field.
	 */
	private String url; // 汽车缩略图的url
	/**
	 * Filter and sort values set from outside; a null one is left out of the query (see
	 * filterParams), and a change takes effect only on the next request built.
	 */
	public String mPriceChoice;
	public String mAgeChoice;
	public String mSort;
	public String mYear;
	public String mBrandSlug;
	public String mModelSlug;
	public String mBrandName;
	public String mModelName;
	public CityData mCityData;

	/**
	 * 按价格由低到高
	 */
	public Comparator<CarSource> mPriceComparator = new Comparator<CarSource>() {
		public int compare(final CarSource lhs, final CarSource rhs) {
			// Compares the numbers, so 9.8 sorts before 12.0; sortByPrice reverses the result for
			// high to low.
			return (lhs.mPrice == rhs.mPrice) ? 0 : (lhs.mPrice > rhs.mPrice ? 1 : -1);
		}
	};

	/**
	 * 按上牌时间由远到近 即年份由小到大
	 */
	public Comparator<CarSource> mAgeComparator = new Comparator<CarSource>() {
		public int compare(final CarSource lhs, final CarSource rhs) {
			// Plain string order, which matches numeric order for four-digit years, such as "2009"
			// before "2013".
			return lhs.mYear.compareTo(rhs.mYear);
		}
	};

	/**
	 * 按公里数由低到高
	 */
	public Comparator<CarSource> mMileComparator = new Comparator<CarSource>() {
		// Example: "3.5" against "" compares 3.5 with -1, so the unknown row comes first, and a
		// reversed sort puts it last.
		public int compare(final CarSource lhs, final CarSource rhs) {
			// 按数值比较；里程未知（""）的排在最前
			return Double.compare(lhs.mMile.equals("") ? -1 : Double.parseDouble(lhs.mMile),
					rhs.mMile.equals("") ? -1 : Double.parseDouble(rhs.mMile));
		}
	};

	/**
	 * 汽车资源
	 */
	public class CarSource {
		public double mPrice; // 价格
		public String mTitle; // 汽车标题
		public String mYear; // 上牌时间
		public String mMile; // 汽车里程数
		public String mCity; // 城市
		public String mDomain; // 网址
		public String mThumbnail; // 缩略图路径
		public int mId; // 汽车ID
		/**
		 * Stays null when the thumbnail is missing or is the text "null"; otherwise it is the base
		 * url plus the thumbnail path.
		 */
		public String mUrl; // 汽车缩略图url
		public String mTime; // 发布时间
	}

	/**
	 * Adapter for CarSourceFragment list view
	 */
	public class CarSourceListAdapter extends BaseAdapter {
		LayoutInflater mInflater; // inflater 用于初始化并载入xml布局文件

		public CarSourceListAdapter(final LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			// The adapter reads mCarSourceList directly, so every change to that list is followed
			// by notifyDataSetChanged.
			return mCarSourceList.size();
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int pos) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Recycles row views: the holder keeps the six child views in the view's tag, so
			// findViewById runs only when a row is first inflated.
			CarSourceViewHolder holder;
			if (convertView == null) {
				// 没有可复用的convertView时用inflater新建
				convertView = mInflater.inflate(R.layout.list_car_source_item, null);
				holder = new CarSourceViewHolder();
				holder.carSourceImage = (NetworkImageView2) convertView.findViewById(R.id.carSourceImage);
				holder.carSourceTitle = (TextView) convertView.findViewById(R.id.carSourceTitle);
				holder.carSourcePrice = (TextView) convertView.findViewById(R.id.carSourcePrice);
				holder.carSourceMile = (TextView) convertView.findViewById(R.id.carSourceMile);
				holder.carSourceTime = (TextView) convertView.findViewById(R.id.carSourceTime);
				holder.carSourceYear = (TextView) convertView.findViewById(R.id.carSourceYear);
				convertView.setTag(holder);
			} else {
				// 赋值
				holder = (CarSourceViewHolder) convertView.getTag();
			}

			holder.carSourceTitle.setText(mCarSourceList.get(position).mTitle);
			// The price is printed as a double, so 85000 shows as ￥85000.0.
			holder.carSourcePrice.setText("￥" + String.valueOf(mCarSourceList.get(position).mPrice));
			holder.carSourceMile.setText(mCarSourceList.get(position).mMile + " 万公里");
			holder.carSourceTime.setText(mCarSourceList.get(position).mTime + "发布");
			holder.carSourceYear.setText(mCarSourceList.get(position).mYear + "年上牌");
			// A fixed query suffix is added to the thumbnail url, and the shared mImageLoader is
			// passed so loads go through BitmapCache.
			holder.carSourceImage.setImageUrl(mCarSourceList.get(position).mUrl + "?imageView2/0/w/200/h/150",
					mImageLoader);
			Log.i("image url", "url:" + mCarSourceList.get(position).mUrl);
			return convertView;
		}

		/**
		 * 汽车资源viewHolder
		 *
		 */

		public final class CarSourceViewHolder {
			public NetworkImageView2 carSourceImage;
			public TextView carSourceTitle;
			public TextView carSourcePrice;
			public TextView carSourceMile;
			public TextView carSourceTime;
			public TextView carSourceYear;
		}
	}

	/**
	 * 进行汽车图片的缓存
	 *
	 */
	public class BitmapCache implements ImageLoader.ImageCache {

		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			// Cache budget in bytes (10 MiB), measured with sizeOf below.
			final int maxSize = 10 * 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(final String key, final Bitmap value) {
					// Each entry is charged its pixel bytes: 800 row bytes times 150 rows counts
					// 120000 of the 10485760 budget, and least recently used bitmaps are evicted
					// once the total would exceed it.
					return value.getRowBytes() * value.getHeight();
				}

			};
		}

		@Override
		public Bitmap getBitmap(final String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(final String url, final Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
	}

	/*
	 * 宿主Activity需实现的回调接口
	 */
	public interface OnCarSourceListener {
		public void onCarSourceSelected(String id); // 用户选中了某个汽车资源
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mCurrentCity from this object is read each time a query is built and is stamped on each
		// parsed row.
		mCityData = ((GPJApplication) getActivity().getApplication()).getCityData();
		mCarSourceList = new ArrayList<CarSource>();
		mFirstTime = true;
		mPage = 1;
		// Starts true so LoadMoreData sends nothing before the first page is shown. updateListView
		// clears it only when the list is non-empty, so an empty or failed first load keeps paging
		// blocked; an empty or failed next page clears it too.
		mIsLoadingMore = true;
		mHasMore = true;
		// This queue serves only thumbnail loads; the JSON search goes through NetDataJson.
		RequestQueue mQueue = Volley.newRequestQueue(getActivity());
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		url = "http://carimg.example" + ((GPJApplication) getActivity().getApplication())
				.getApiUrlFromMeta("car_thumbnail_img");
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_carsource, container, false);

		// 绘出汽车列表
		mAdapter = new CarSourceListAdapter(inflater);

		// The list widget is looked up by the platform list id inside fragment_carsource.
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(android.R.id.list);

		// 下拉刷新时列表滑动关闭
		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);

		// 只能在listView的头部下拉刷新
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				// 更新时间是当前系统时间，显示日期和时间
				final String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// 更新来自线上的汽车信息
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				onUpdateData();
			}
		});

		// Reaching the last row is the only trigger for paging; LoadMoreData ignores it while a
		// request is in flight.
		mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			public void onLastItemVisible() {
				// 加载更多
				LoadMoreData();
			}
		});

		// 在listView中显示获取到的信息
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// A placeholder row is added and notified, then the list is cleared and notified again
		// before the first search goes out, so the list starts empty while the refresh header
		// shows.
		final CarSource carSource = new CarSource();
		mCarSourceList.add(carSource);

		mAdapter.notifyDataSetChanged();

		// Now update from server
		// 设置自动刷新
		mPullToRefreshListView.setRefreshing();
		// 清空mCarSourcList
		mCarSourceList.clear();
		mAdapter.notifyDataSetChanged();
		// Sends the first page request and creates mNetCarSource, which LoadMoreData reuses, so
		// paging depends on this call having run.
		onUpdateData();
		return view;
	}

	/**
	 * 显示提示
	 * 
	 * @param pattern
	 *            此项为提示的种类
	 * @param label
	 *            此项为提示的文字
	 */
	public void showTips(final int pattern, final String label) {
		// Pattern 1 gives success, 2 warning and 3 smile; any other value, including the 4 used
		// throughout this class, gets the error icon.
		int iconResId = R.drawable.tips_error;
		if (pattern == 1) {
			iconResId = R.drawable.tips_success;
		} else if (pattern == 2) {
			iconResId = R.drawable.tips_warning;
		} else if (pattern == 3) {
			iconResId = R.drawable.tips_smile;
		} else {
			iconResId = R.drawable.tips_error;
		}
		// Before Ice Cream Sandwich the shared toast is cancelled first; it is then shown and
		// given the new icon and text, so a reused toast shows the latest tip.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText(getActivity(), label, Toast.LENGTH_SHORT);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(label);
	}

	/**
	 * 加载更多的汽车信息
	 */
	private void LoadMoreData() {
		// The loading view is shown, and isRefresh cleared, only when a page is requested; while a
		// request is in flight nothing changes.
		if (!mHasMore) {
			// No request is sent once the last page is known; the tip uses pattern 4, so it shows
			// the error icon.
			showTips(4, "没有更多了");
			loadingLayout.setVisibility(View.GONE);
			return;
		} else if (!mIsLoadingMore && mHasMore) {
			loadingLayout.setVisibility(View.VISIBLE);
			isRefresh = false;
			mIsLoadingMore = true;
			// The page number is advanced before the request goes out, and the flag above stops a
			// second request until the reply clears it (an empty or failed page also steps the
			// page number back).
			mPage += 1;
			final String url = "/appraiserapi/car/search/";
			// Example: page 2 with a sort and a brand set gives
			// /appraiserapi/car/search/?city=<city>&page=2&sort=<sort>&brand=<brand>.
			String params = "?city=" + mCityData.mCurrentCity + "&page=" + mPage;

			if (mSort != null) {
				params += "&sort=" + mSort;
			}
			params += filterParams();

			// Reuses the NetDataJson made by onUpdateData instead of creating one.
			mNetCarSource.requestData(url + params);

		}

	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// 确保Acitity已经执行了接口
		try {
			mListener = (OnCarSourceListener) activity;
		} catch (final ClassCastException exception) {
			// Fails at attach time, so a host without the callback is caught before any row is
			// tapped.
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mNetCarSource != null) {
			// Cancels the last request sent through this fragment, whether a refresh or a page
			// load.
			mNetCarSource.cancelTask();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
		// 列表带有下拉刷新头部，位置需减一
		if (mListener != null) {
			mListener.onCarSourceSelected(String.valueOf((mCarSourceList.get(position - 1)).mId));
		}
	}

	/**
	 * 刷新汽车列表
	 */
	public void updateListView() {
		// On an empty list the adapter is not notified and the refresh header and flag stay as
		// they are; the empty-reply and parse-error paths call onRefreshComplete themselves.
		if (mCarSourceList.size() != 0) {
			mAdapter.notifyDataSetChanged();
			mPullToRefreshListView.onRefreshComplete();
			mIsLoadingMore = false;
		}
	}

	public void onUpdateData() {
		// Restarts from page 1 in replace mode; the old task is cancelled and replaced by a new
		// NetDataJson bound to this fragment.
		mPullToRefreshListView.setRefreshing();
		isRefresh = true;
		if (mNetCarSource != null) {
			mNetCarSource.cancelTask();
		}
		mPage = 1;
		// mHasMore is reset here, but mIsLoadingMore is not; only a non-empty reply clears it, in
		// updateListView.
		mHasMore = true;
		final String url = "/appraiserapi/car/search/";
		String params = "?city=" + mCityData.mCurrentCity + "&page=" + mPage;
		if (mSort != null) {
			params += "&sort=" + mSort;
		}
		params += filterParams();
		mNetCarSource = new NetDataJson(this);
		mNetCarSource.requestData(url + params);

	}

	/**
	 * The brand, model, price and age the host activity set; a null one is no limit and is left out.
	 */
	private String filterParams() {
		// With brand and price set it returns "&brand=<brand>&price=<price>"; with none set it
		// returns an empty string.
		String params = "";
		if (mBrandSlug != null) {
			params += "&brand=" + mBrandSlug;
		}
		if (mModelSlug != null) {
			params += "&model=" + mModelSlug;
		}
		if (mPriceChoice != null) {
			params += "&price=" + mPriceChoice;
		}
		if (mAgeChoice != null) {
			params += "&age=" + mAgeChoice;
		}
		return params;
	}

	@Override
	public void onDataJsonUpdate(final JSONObject result) {
		// A refresh drops the old rows only once the reply has arrived, so they stay visible while
		// the search runs.
		if (isRefresh) {
			mCarSourceList.clear();
			mAdapter.notifyDataSetChanged();
		} else {
			loadingLayout.setVisibility(View.GONE);
		}
		try {
			final JSONArray jsonArray = result.getJSONArray("car_list");
			// An empty page on load-more undoes the page advance; on refresh the list has already
			// been cleared and stays empty.
			if (jsonArray.length() == 0) {
				showTips(4, "未找到相应数据");
				mPullToRefreshListView.onRefreshComplete();
				if (!isRefresh) {
					mIsLoadingMore = false;
					mPage -= 1;
				}
				return;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				final CarSource carSrc = new CarSource();
				final JSONObject object = jsonArray.getJSONObject(i);
				carSrc.mCity = mCityData.mCurrentCity;
				carSrc.mTitle = object.getString("title");
				carSrc.mYear = object.getString("year");
				// A mile of "None" becomes "", which mMileComparator sorts first.
				carSrc.mMile = object.getString("mile").equals("None") ? "" : object.getString("mile");
				carSrc.mPrice = Double.valueOf(object.getString("price"));
				carSrc.mId = object.getInt("id");
				carSrc.mThumbnail = object.getString("thumbnail");
				if (object.has("domain")) {
					carSrc.mDomain = object.getString("domain");
				}
				carSrc.mTime = object.getString("time");
				if (carSrc.mThumbnail != null && !carSrc.mThumbnail.equals("null")) {
					// Here url is the thumbnail base field, not the search path that is local to
					// the request methods.
					carSrc.mUrl = url + carSrc.mThumbnail;
				}
				mCarSourceList.add(carSrc);
			}
			// Total page count from the server; equality with the page just loaded ends paging,
			// e.g. page_num 3 after loading page 3 clears mHasMore.
			final int page_num = result.getInt("page_num");
			if (page_num == mPage) {
				mHasMore = false;
			}

		} catch (final JSONException e) {
			e.printStackTrace();
			showTips(4, "未找到相应数据");
			mPullToRefreshListView.onRefreshComplete();
			// 已解析的行照常显示
			updateListView();
			return;
		}

		updateListView();

	}

	@Override
	public void onDataJsonError(final String errorMessage) {
		// A failed load-more rolls mPage back, e.g. from 3 to 2, and clears mIsLoadingMore, so
		// reaching the last row again retries page 3; a failed refresh leaves the flag as it was.
		loadingLayout.setVisibility(View.GONE);
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
		mPullToRefreshListView.onRefreshComplete();
		if (!isRefresh) {
			mIsLoadingMore = false;
			mPage -= 1;
		}
	}

	/**
	 * 按照价格正序或逆序排序
	 * 
	 * @param forward 为true时正序，否则逆序
	 */
	public void sortByPrice(final boolean forward) {
		if (!mCarSourceList.isEmpty()) {
			// Sorts only the rows already loaded, in place; a later page is appended in server
			// order and a refresh replaces everything.
			Collections.sort(mCarSourceList, mPriceComparator);
			if (!forward) {
				// Descending is ascending reversed, so tied rows also end up in the opposite
				// order.
				Collections.reverse(mCarSourceList);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 按照上牌时间正序或逆序排序
	 * 
	 * @param forward 为true时正序，否则逆序
	 */
	public void sortByAge(final boolean forward) {
		if (!mCarSourceList.isEmpty()) {
			// Years compare as text, so sortByAge(false) puts the newest registration first.
			Collections.sort(mCarSourceList, mAgeComparator);
			if (!forward)
				Collections.reverse(mCarSourceList);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 按照公里数量正序或逆序排序
	 * 
	 * @param forward 为true时正序，否则逆序
	 */
	public void sortByMile(final boolean forward) {
		if (!mCarSourceList.isEmpty()) {
			Collections.sort(mCarSourceList, mMileComparator);
			if (!forward)
				Collections.reverse(mCarSourceList);
			mAdapter.notifyDataSetChanged();
		}
	}
}
