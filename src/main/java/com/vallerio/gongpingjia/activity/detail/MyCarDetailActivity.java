/*
 * Shows the detail page for one car listing whose id arrives as the "car_id" intent extra. It
 * fetches the listing through UserManager, keeps the page hidden behind a loading dialog until the
 * callback arrives, and then updateView fills the text views. updateView also stores the slugs,
 * year, volume, mileage, city, evaluation price and condition in fields, which the like and bid
 * handlers send back later. initImg turns the image URLs into ViewPager pages with one indicator
 * dot per page. On any fetch or parse failure the activity shows a tip and finishes.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.annotation.SuppressLint;
import android.app.ActionBar.LayoutParams;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.Volley;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.AllPriceActivity;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.data.UserManager.OnGetDealerCarDetailResponse;
import com.vallerio.gongpingjia.data.UserManager.OnPriceBadResponse;
import com.vallerio.gongpingjia.data.UserManager.OnPriceGoodResponse;
import com.vallerio.gongpingjia.util.ImageUtil;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.vallerio.gongpingjia.widget.MyCarDetailPriceDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MyCarDetailActivity extends BaseActivity{
    /**
     * Read from "phone" in updateView. The dial handler acts only when it is non-null, non-empty
     * and not the text "null", which org.json's getString returns for a JSON null.
     */
    private String mPhone;
    private TextView mTextViewTitle, mTextViewContact, mTextViewPhone, mTextViewDescription,
            mTextViewMile, mTextViewYear, mTextViewVolume, mTextViewControl,
            mTextViewColor, mTextViewCity, mTextViewEvalPrice, mTextViewTime,
            mTextViewListPrice, mTextViewRegion, mTextViewCompany;
	/**
	 * The "car_data" object of the detail response. It is null until the fetch succeeds and is
	 * read again by the price-comparison click.
	 */
	private JSONObject car_data;
	/**
	 * Lets the anonymous listeners below pass the activity as a Context, since `this` inside them
	 * is the listener.
	 */
	private MyCarDetailActivity mySelf = MyCarDetailActivity.this;
	/**
	 * Filled from "imgurls". Its length sets the number of carousel pages and indicator dots.
	 */
	private String[] mProductImgsUrls;
	private String mProductId = null;
	private String mMile = null;
	private String mCity = null;
	private String mEvalPrice = null;
	private String mYear = null;
	private String mVolume = null;
	private String mBrandSlug = null;
	private String mModelSlug = null;
	/**
	 * Starts as "" because the "condition" key is optional, so PriceBad gets an empty string when
	 * the response lacks it.
	 */
	private String mConditon = "";// 车况
	private String mUserPrice = null; // 出价
	private String mColor = null;
	private ImageView mGood = null;
	private ImageView mBad = null;
	private ImageView mColorPic = null;
	private LinearLayout mColorLayout = null;
	/**
	 * Indicator dots, kept index-aligned with pageViews so a page position selects its dot.
	 */
	private List<ImageView> guideImageList = new ArrayList<ImageView>();
	private ViewPager viewPager;
	private LinearLayout flyPagerGuidLayout; // 轮播图组图
	private Button all_network,mBackImg;
	private ScrollView scroll_view;
	private LinearLayout buttom_layout, good_layout, bad_layout;
	private LoadingDialog loadingDialog;
	private ArrayList<View> pageViews;
	private ImageLoader mImageLoader;

	private UserManager mUserManager = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mycar_detail);
        initBase(this);
		mBackImg = (Button)this.findViewById(R.id.backImg);
		// 利用显示队列请求图片数据，并且实现缓存
		mUserManager = new UserManager(this);
		RequestQueue mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());

		mBackImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
		// 获取其他activity 传输过来的数据
		Bundle bundle = getIntent().getExtras();
		// Assumes the caller always supplies extras. getExtras returns null otherwise and this
		// line would throw.
		mProductId = bundle.getString("car_id");

		mTextViewTitle = (TextView) findViewById(R.id.car_title);
		// 评估价格
		mTextViewEvalPrice = (TextView) findViewById(R.id.car_gpj);
		// 更新时间
		mTextViewTime = (TextView) findViewById(R.id.car_time);
		// 列表价格
		mTextViewListPrice = (TextView) findViewById(R.id.car_list_price);
		// 联系人
		mTextViewContact = (TextView) findViewById(R.id.car_contact);
		// 电话
		mTextViewPhone = (TextView) findViewById(R.id.car_contact_phone);
		// 注册时间
		mTextViewYear = (TextView) findViewById(R.id.car_year);
		// 变速箱
		mTextViewControl = (TextView) findViewById(R.id.car_control);
		// 行驶里程
		mTextViewMile = (TextView) findViewById(R.id.car_mile);
		// 排放量
		mTextViewVolume = (TextView) findViewById(R.id.car_volume);
		// 颜色
		mTextViewColor = (TextView) findViewById(R.id.car_color);
		// 城市
		mTextViewCity = (TextView) findViewById(R.id.car_city);
		// 公司
		mTextViewCompany = (TextView) findViewById(R.id.car_comp);
		// 地区
		mTextViewRegion = (TextView) findViewById(R.id.car_region);
		mTextViewDescription = (TextView) findViewById(R.id.car_meta);
		mGood = (ImageView) findViewById(R.id.good_iv);
		mBad = (ImageView) findViewById(R.id.bad_iv);

		all_network = (Button) findViewById(R.id.all_network);
		// 数据加载完成前隐藏
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		// Both containers stay hidden until updateView has filled every field without a JSON
		// error.
		scroll_view.setVisibility(View.GONE);
		// 价格评估与排行版的布局
		buttom_layout = (LinearLayout) findViewById(R.id.buttom_layout);
		buttom_layout.setVisibility(View.GONE);
		// 放置指引丽图的线性布局
		flyPagerGuidLayout = (LinearLayout) findViewById(R.id.flyPagerGuidLayout);
		viewPager = (ViewPager) findViewById(R.id.guidePages);

		// 好评
		good_layout = (LinearLayout) findViewById(R.id.good_layout);
		// 差评并出价
		bad_layout = (LinearLayout) findViewById(R.id.bad_layout);
		
		loadingDialog = new LoadingDialog(this);
		// Dismissed either at the end of a successful updateView or on the error paths.
		loadingDialog.show();
		// 获取 MyCarDetailActivity 页面的所有数据
		mUserManager.GetDealerCarDetail(mProductId, new OnGetDealerCarDetailResponse() {

			@Override
			public void onGetDetailSuccess(JSONObject object) {
				// updateView handles a null object itself by showing a tip and finishing.
				updateView(object);
			}

			@Override
			public void onGetDetailError(String errStr) {
				// 从服务器获取失败，关闭改页面
				loadingDialog.dismiss();
				// Tip type 4 is used throughout this file for failures and type 3 for successes.
				showTips(4, errStr);
				finish();
			}
		});
		mTextViewPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPhone != null && !mPhone.equals("") && !mPhone.equals("null")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhone));
					startActivity(intent);
				}
			}
		});
		// 点击事件---全网比价
		all_network.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If any of these keys is missing, getString throws, the error is only logged, and
				// AllPriceActivity is not opened.
				try {
					Intent intent = new Intent(mySelf,AllPriceActivity.class);
					Bundle extras = new Bundle();
					extras.putString("brand", car_data.getString("brand_slug"));
					extras.putString("model", car_data.getString("model_slug"));
					extras.putString("model_detail",car_data.getString("detail_model_slug"));
					extras.putString("year", car_data.getString("year"));
					extras.putString("city", car_data.getString("city"));
					extras.putString("price", car_data.getString("price"));
					extras.putString("car_id", mProductId);
					intent.putExtras(extras);
					startActivity(intent);
				} catch (JSONException e) {
					Util.LogE("全网比价异常：" + e.getMessage());
				}
			}
		});

		good_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both votes are disabled while the request is pending. They are re-enabled only
				// on error, so after a successful vote the user cannot vote again on this screen.
				good_layout.setEnabled(false);
				bad_layout.setEnabled(false);
				// Sends the fields cached by updateView, with null in the third argument and the
				// fixed values "buy" and "android".
				mUserManager.PriceGood(mBrandSlug, mModelSlug, null, mVolume,
						mYear, mEvalPrice, mCity, "buy", "android",
						new OnPriceGoodResponse() {

							@Override
							public void onGoodSuccess() {
								mGood.setImageResource(R.drawable.icon_happy);
								showTips(3, "评价成功");
							}

							@Override
							public void onGoodError(String errStr) {
								good_layout.setEnabled(true);
								bad_layout.setEnabled(true);
								showTips(4, errStr);
							}
						});
			}
		});

		bad_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the evaluation price and reports the user's bid back through
				// this Handler. Only a message with what == 1 carries a bid, stored under "price".
				MyCarDetailPriceDialog dialog = new MyCarDetailPriceDialog(mySelf, mEvalPrice, new Handler() {
							@Override
							public void handleMessage(android.os.Message msg) {
								// 获取到输入出价排行框中的出价
								if (msg.what == 1) {
									Bundle bundle = msg.getData();
									mUserPrice = bundle.get("price").toString();
									// 提交差评与出价
									good_layout.setEnabled(false);
									// As with the like handler, both buttons stay disabled after
									// success and are unlocked again only on failure.
									bad_layout.setEnabled(false);
									// Mileage arrives in units of ten thousand kilometres (shown
									// with "万公里"), so it is scaled to whole kilometres and
									// truncated: "3.5" becomes 35000, "0.12345" becomes 1234. A
									// mileage that is not a number (e.g. "None") is sent empty.
									mUserManager.PriceBad(
											mBrandSlug,
											mModelSlug,
											null,
											mVolume,
											mYear,
											mMile.matches("\\d*\\.?\\d+") ? String.valueOf((int) (Float.valueOf(mMile) * 10000)) : "",
											mConditon,
											mCity,
											"buy",
											mEvalPrice,
											mUserPrice,
											"android",
											new OnPriceBadResponse() {

												@Override
												public void onBadSuccess() {
													mBad.setImageResource(R.drawable.icon_unhappy);
													showTips(3, "出价成功");
												}

												@Override
												public void onBadError(String errStr) {
													good_layout.setEnabled(true);
													bad_layout.setEnabled(true);
													showTips(4, errStr);
												}
											});
								}
							};
						});
				dialog.show();
			}
		});

	}
	/*更新页面上的所有信息 : brand,model_detail . price*/
	private void updateView(JSONObject json){
		// Reached when the success callback delivers no object. The user sees the same "no data"
		// tip as on a parse error.
		if (json == null) {
			showTips(4,"没有相关数据");
			finish();
			return;
		}
		try {
			// Any missing key from here on throws JSONException. The catch below then closes the
			// page, even if some views were already filled.
			car_data = json.getJSONObject("car_data");
			// 车源标题
			mTextViewTitle.setText(car_data.getString("title"));
			// 评估价格
			mEvalPrice = car_data.getString("eval_price");
			
			// Price is in units of ten thousand yuan, so "12.5" is shown as "￥12.5万".
			mTextViewEvalPrice.setText("￥" + mEvalPrice + "万");
			// 创建时间
			mTextViewTime.setText(car_data.getString("time"));
			// 注册时间
			mYear = car_data.getString("year");
			mTextViewYear.setText(mYear + "年");
			// 变速箱
			mTextViewControl.setText(car_data.getString("control"));
			// 行驶里程
			mMile = car_data.getString("mile");
			mTextViewMile.setText(mMile + "万公里");
			// 排量
			mVolume = car_data.getString("volume");
			mTextViewVolume.setText(mVolume);

			mCity = car_data.getString("city");
			mTextViewCity.setText(mCity);

			mColor = car_data.getString("color");
			mTextViewColor.setText(mColor);
			// 公司
			mTextViewCompany.setText(car_data.getString("domain"));
			// 地区
			mTextViewRegion.setText(car_data.getString("region"));
			// 联系人
			mTextViewContact.setText(car_data.getString("contact").equals("") ? "无"
							: car_data.getString("contact"));
			// 电话
			mPhone = car_data.getString("phone");
			mTextViewPhone.setText(mPhone);
			// 描述
			mTextViewDescription.setText(car_data.getString("description").equals("") ? ""
							: car_data.getString("description"));
			// 价格
			mTextViewListPrice.setText(car_data.getString("price") + "万");

			// A response without "imgurls" aborts the whole update through the catch, not just the
			// carousel.
			JSONArray imageurls = car_data.getJSONArray("imgurls");

			// 获取显示图片的url
			mProductImgsUrls = new String[imageurls.length()];
			for (int i = 0; i < imageurls.length(); i++) {
				mProductImgsUrls[i] = imageurls.getString(i);
			}
			// 生产厂家
			mBrandSlug = car_data.getString("brand_slug");
			mModelSlug = car_data.getString("model_slug");
			// 车况
			if (car_data.has("condition")) {
				// Checked with has() first because this is the only optional key. Every other key
				// is read with a throwing getString.
				mConditon = car_data.getString("condition");
			}

			// 加载，显示处理结果的图片
			initImg();
			loadingDialog.dismiss();

			// 显示页面上的数据
			scroll_view.setVisibility(View.VISIBLE);
			// 显示点赞和voting 的页面
			buttom_layout.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
			Log.e(this.toString(), "加载我的车源详情异常：" + e);
			loadingDialog.dismiss();
			showTips(4, "没有相关数据");
			finish();
		}

	}
	
	/**
	 * Keeps the dot row in sync with the pager: the dot at the selected position gets the focused
	 * drawable and every other dot gets the normal one.
	 */
	OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {

		/*
		 * This method will be invoked when a new page becomes selected.
		 * position: Position index of the new selected page.
		 */
		public void onPageSelected(int position) {
			// With no images there are no dots, and the guard skips the get(position) that would
			// otherwise throw.
			if ( guideImageList.size()>0) {
				for (int index = 0; index < guideImageList.size(); index++) {
					if (position != index) {
						guideImageList.get(index)
								.setImageResource(R.drawable.page_indicator);
						guideImageList.get(index).refreshDrawableState();
					}
				}
				guideImageList.get(position).setImageResource(
						R.drawable.page_indicator_focused);
				guideImageList.get(position).refreshDrawableState();
			}
		}

		public void onPageScrollStateChanged(int state) {
		}

		/*
		 * This method will be invoked when the current page is scrolled,
		 * either as part of a programmatically initiated smooth scroll or a
		 * user initiated touch scroll.
		 */
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	};
	/**
	 * 加载图片
	 */
    public void initImg() {

		// 为每张图片创建轮播页面
		pageViews = new ArrayList<View>();
		// One full-width page per image URL. An empty array gives zero pages and no dots.
		for (int i = 0; i < mProductImgsUrls.length; i++) {
			ImageView iv = new ImageView(mySelf);
			LayoutParams lp = new LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			iv.setScaleType(ScaleType.CENTER_CROP);
			iv.setLayoutParams(lp);
			// The URL is kept in the view's tag so the dot loop below can load the image for each
			// page.
			iv.setTag(mProductImgsUrls[i]);
			// A tap on any page opens ImageGallery with the whole URL array, not just the tapped
			// image.
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mProductImgsUrls != null && mProductImgsUrls.length > 0) {
						Intent intent = new Intent();
						intent.putExtra("imgurls", mProductImgsUrls);
						intent.setClass(MyCarDetailActivity.this,
								ImageGallery.class);
						MyCarDetailActivity.this.startActivity(intent);
					}
				}
			});
			pageViews.add(iv);
		}

		// Cleared before rebuilding so a repeated call does not leave stale dots in the list or
		// the layout.
		guideImageList.clear();
		flyPagerGuidLayout.removeAllViews();
		for (View iv : pageViews) {
			ImageUtil.setImageSource((ImageView)iv, iv.getTag().toString());
			ImageView guideIv = new ImageView(mySelf);
			guideIv.setScaleType(ScaleType.CENTER_CROP);
			LayoutParams guideIvIp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			guideIv.setLayoutParams(guideIvIp);
			guideIv.setImageResource(R.drawable.page_indicator);
			guideImageList.add(guideIv);
			flyPagerGuidLayout.addView(guideIv);
		}
		// Page 0 is the initial page, so its dot starts focused.
		if (guideImageList.size() > 0) {
			guideImageList.get(0).setImageResource(
					R.drawable.page_indicator_focused);
		}

		// The listener is installed before the adapter. initViewPager also marks page 0 directly,
		// because the pager does not report its initial page as a selection.
		initViewPager();
		viewPager.setAdapter(new GuidePageAdapter());
	}
	private void initViewPager() {
		Util.flySetViewPagerDuration(viewPager, 1000);
		viewPager.setOnPageChangeListener(mOnPageChangeListener);
		if (pageViews.size() > 0) {
			mOnPageChangeListener.onPageSelected(0);
		}
	}
	
	/****
	 * 轮播图的适配器
	 * 
	 */
	class GuidePageAdapter extends PagerAdapter {
		/**
		 * Captures the page count once at construction. initImg therefore creates a new adapter
		 * after rebuilding pageViews rather than reusing this one.
		 */
		int mCount = pageViews.size();

		public int getCount() {
			return mCount;
		}

		public boolean isViewFromObject(View view, Object obj) {
			// Pages are keyed by their own View, which is the object instantiateItem returns.
			return view == obj;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Guards against a position beyond the current page list before removing the view.
			if (position < pageViews.size()) {
				((ViewPager) container).removeView(pageViews.get(position));
			}
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Exceptions from addView, such as a view that still has a parent, are swallowed. The
			// same view is returned either way, so the pager can still match it.
			try {
				((ViewPager) container).addView(pageViews.get(position), 0);
			} catch (Exception e) {
			}
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu stays empty.
		return true;
	}

	/**
	 * The LRU cache behind the Volley ImageLoader, keyed by URL and limited by total bitmap bytes
	 * rather than entry count.
	 */
	public class BitmapCache implements ImageCache {

		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			// 10 × 1024 × 1024 = 10,485,760 bytes. Least recently used bitmaps are evicted once
			// the total passes this.
			int maxSize = 10 * 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Each entry is weighed by its pixel buffer size. For example, an 800×600
					// ARGB_8888 bitmap is 3200 × 600 = 1,920,000 bytes, so about five of them fit.
					return (bitmap.getRowBytes() * bitmap.getHeight());
				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}

	}

	@Override
	public void onPause() {
		// This analytics pause call pairs with the resume call in onResume. Each shown page
		// session needs both for the manual page statistics.
		super.onPause();
		//友盟统计相关--手动页面统计
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		//友盟统计相关--手动页面统计
		MobclickAgent.onResume(this);

	}
}
