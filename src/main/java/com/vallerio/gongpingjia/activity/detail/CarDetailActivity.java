/*
 * Shows one used-car listing. onCreate reads the car id from the launching Intent, asks
 * NetDataJson for that car's details, shows a loading dialog and hides the content. The reply
 * comes back through onDataJsonUpdate, which parses "car_data" into string fields and calls
 * updateView. updateView fills the text views and then initImg, which builds the image pager and
 * its indicator dots. A parse or network error instead goes to onDataJsonError, which shows an
 * error tip and leaves the screen. Sharing can start from the share text or from the menu item,
 * and both build the same umSNS message from the parsed fields.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.util.ImageUtil;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.NetworkImageView2;
import com.vallerio.gongpingjia.utility.umSNS;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.vallerio.gongpingjia.widget.TipsToast;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CarDetailActivity extends SherlockActivity implements
		NetDataJson.OnNetDataJsonListener {

	/**
	 * Static, so one toast is reused by every instance of this activity; it is created on the
	 * first showTips call from the application's base context.
	 */
	private static TipsToast tipsToast; // toast shown by showTips
	/**
	 * Used inside the anonymous listeners below, where plain this would refer to the listener
	 * rather than the activity.
	 */
	private CarDetailActivity mySelf = this;
	/**
	 * Sends one detail request from onCreate; the activity is its listener, so the result arrives
	 * in onDataJsonUpdate or onDataJsonError.
	 */
	private NetDataJson mNetCarDetail;
	private LinearLayout car_detail_action;

	// to store product details
	private String mBrandName, mBrandSlug, mModelName, mModelSlug, mTitle,
			mYear, mCity, mGPJ, mRegion, mPrice, mMile, mVolume, mControl,
			mUrl, mColor, mCompany, mContact, mPhone, mDescription,
			mThumbnailUrl, mProductId,car_url;
	/**
	 * Stays null until a successful parse. It then holds one URL per pager page, and the whole
	 * array is passed to ImageGallery when a page is tapped.
	 */
	private String[] mProductImgsUrls;

	private TextView mTextViewTitle;
	private TextView mTextViewCity;
	private TextView mTextViewYear;
	private TextView mTextViewMile;
	private TextView mTextViewControl;
	private TextView mTextViewPrice;
	private TextView mTextViewCompany;
	private TextView mTextViewContact;
	private LinearLayout flyPagerGuidLayout;
	private TextView mTextViewPhone;
	private TextView mTextViewRegion;
	private TextView mTextViewVolume;
	private TextView mTextViewColor;
	private TextView mTextViewDescription;

	private NetworkImageView2 mImageViewThunmbnail;
	private ImageLoader mImageLoader;
	private LoadingDialog loadingDialog;

	private ViewPager viewPager;
	/**
	 * Rebuilt by initImg, with one ImageView per entry of mProductImgsUrls, in the same order.
	 */
	private ArrayList<View> pageViews;
	/**
	 * Indicator dots indexed like pageViews, so page i is marked by dot i.
	 */
	private List<ImageView> guideImageList = new ArrayList<ImageView>();

	private Button mBtnPhone, mBtnMessege;
	private ImageButton mBtnFav;	
	private boolean isFaved = false;

	private UserManager mUserManager;
	private TextView share_txt;
	private ScrollView scroll_view;
	/**
	 * Created lazily on the first share and reused by both share entry points.
	 */
	private umSNS sns = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order cannot be
		// swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_car_detail);

		// A request queue is created for each activity instance; the ImageLoader checks
		// BitmapCache before it goes to the network.
		RequestQueue mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());

		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mySelf.finish();
				
			}
		});
		

		// The launching Intent must carry a string extra "id"; for id "123" the request path
		// becomes "/appraiserapi/car/source/?car_id=123".
		final Bundle bundle = this.getIntent().getExtras();
		mProductId = bundle.getString("id");
		String apiType = "/appraiserapi/car/source/";
		String params = "?car_id=" + mProductId;
		mNetCarDetail = new NetDataJson(this);
		mNetCarDetail.requestData(apiType + params);

		// Stays visible until updateView or onDataJsonError dismisses it.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();

		mImageViewThunmbnail = (NetworkImageView2) findViewById(R.id.display_img);
		mTextViewTitle = (TextView) findViewById(R.id.car_title);
		mTextViewCity = (TextView) findViewById(R.id.car_city);
		mTextViewCompany = (TextView) findViewById(R.id.car_comp);
		mTextViewRegion = (TextView) findViewById(R.id.car_region);
		mTextViewPrice = (TextView) findViewById(R.id.car_price);
		mTextViewMile = (TextView) findViewById(R.id.car_mile);
		mTextViewVolume = (TextView) findViewById(R.id.car_volume);
		mTextViewControl = (TextView) findViewById(R.id.car_control);
		mTextViewColor = (TextView) findViewById(R.id.car_color);
		mTextViewContact = (TextView) findViewById(R.id.car_contact);
		mTextViewPhone = (TextView) findViewById(R.id.car_contact_phone);
		mTextViewDescription = (TextView) findViewById(R.id.car_meta);
		mTextViewYear = (TextView) findViewById(R.id.car_year);
		flyPagerGuidLayout = (LinearLayout) findViewById(R.id.flyPagerGuidLayout);
		viewPager = (ViewPager) findViewById(R.id.guidePages);
		car_detail_action = (LinearLayout)findViewById(R.id.car_detail_action);
		// The action bar, share text and scroll content stay hidden until updateView reveals them,
		// so no empty fields are shown while loading.
		car_detail_action.setVisibility(View.GONE);
		share_txt = (TextView)findViewById(R.id.share_txt);
		share_txt.setVisibility(View.GONE);
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		scroll_view.setVisibility(View.GONE);
		
		mBtnPhone = (Button) findViewById(R.id.btn_call);
		mBtnMessege = (Button) findViewById(R.id.btn_messege);

		mUserManager = new UserManager(this);

		mTextViewPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials only when a number exists and is not the text "null", which getString
				// returns for a JSON null value.
				if ((mPhone != null) && (!mPhone.equals("")) && (!mPhone.equals("null"))) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + mPhone));
					startActivity(intent);
				}
			}
		});

		mBtnPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + mPhone));
				startActivity(intent);

			}
		});

		mBtnMessege.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The prefilled message greets the seller and names the car by mBrandName followed
				// by mModelName.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("smsto:" + mPhone));
				intent.putExtra(
						"sms_body",
						"您好，我从公平价了解到您发布的" + mBrandName + mModelName
								+ "车源信息，希望能和您进一步沟通！");
				intent.putExtra("address", mPhone);
				intent.setType("vnd.android-dir/mms-sms");
				startActivity(intent);
			}
		});

		share_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (sns == null) {
					sns = new umSNS(mySelf);
				}
				String url = car_url;
				// For mYear "2012" and model M, the title reads "2012年上牌 M 二手车源". The content text
				// also embeds mPrice and car_url, which is used as the target link as well.
				String title = mYear+"年上牌 "+mModelName+" 二手车源";
				String content = "我在@收车啦 上看到一辆二手车："+mYear+"年上牌的 "+mModelName+" 。只要"+ mPrice + "万元。查看该二手车详情，请猛戳这里："+ url +" 收车啦，专为车商定制的收车神器！";
				

				// The image URL is a fixed host, then the thumbnail path read from application
				// meta, then the thumbnail filename from the parsed data.
				UMImage image = new UMImage(CarDetailActivity.this,
						"http://cdn.example"
						+ GPJApplication
								.getInstance().getApiUrlFromMeta("car_thumbnail_img")
						+ mThumbnailUrl);

				sns.setShareTitle(title);
				sns.setShareContent(content);
				sns.setTargetUrl(url);
				sns.setShareImage(image);

				sns.openShare(new umSNS.OnShareResponse() {
					@Override
					public void onShareSuccess() {
						showTips(3, "分享成功");
					}

					@Override
					public void onShareError(int errorCode) {
						showTips(4, "分享失败");
					}
				});
			}
		});
		
	}

	/**
	 * Type 1 picks the success icon, 2 the warning icon and 3 the smile icon; any other value,
	 * such as the 4 used for errors here, picks the error icon.
	 */
	public void showTips(int type, String msg) {
		final int icon;
		if (type == 1)
			icon = R.drawable.tips_success;
		else if (type == 2)
			icon = R.drawable.tips_warning;
		else if (type == 3)
			icon = R.drawable.tips_smile;
		else
			icon = R.drawable.tips_error;

		if (tipsToast != null) {
			// On platforms below Ice Cream Sandwich, the existing toast is cancelled before it is
			// shown again. On later ones it is simply re-shown, with its icon and text replaced.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else
			tipsToast = TipsToast.makeText(getApplication().getBaseContext(),
					msg, Toast.LENGTH_SHORT);
		tipsToast.show();
		tipsToast.setIcon(icon);
		tipsToast.setText(msg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDataJsonUpdate(JSONObject json) {
		Util.LogD("onUpdateJson = " + json);

		// A null reply is ignored, so the loading dialog stays up and the content stays hidden.
		if (json != null) {
			try {
				// getString and getJSONArray throw JSONException when a key is missing, so one
				// absent field sends the whole reply to the error path and leaves no partial
				// update.
				JSONObject jsonProduct = json.getJSONObject("car_data");
				mBrandName = jsonProduct.getString("brand");
				mBrandSlug = jsonProduct.getString("brand_slug");
				mModelName = jsonProduct.getString("model");
				mModelSlug = jsonProduct.getString("model_slug");
				mTitle = jsonProduct.getString("title");
				mYear = jsonProduct.getString("year");
				mCity = jsonProduct.getString("city");
				mRegion = jsonProduct.getString("region");
				mPrice = jsonProduct.getString("price");
				mMile = jsonProduct.getString("mile");
				mVolume = jsonProduct.getString("volume");
				mControl = jsonProduct.getString("control");
				mUrl = jsonProduct.getString("url");
				mColor = jsonProduct.getString("color");
				mContact = jsonProduct.getString("contact");
				mPhone = jsonProduct.getString("phone");
				mDescription = jsonProduct.getString("description");
				mThumbnailUrl = jsonProduct.getString("thumbnail");
				car_url = jsonProduct.getString("car_url");
				// The thumbnail is loaded only when a filename is present. A resize query with
				// width 200 and height 150 is appended to the same host-plus-meta-path URL used
				// for sharing.
				if ((mThumbnailUrl != null
						&& mThumbnailUrl.length() != 0) && (!mThumbnailUrl
								.equals("null"))) {

					String filename = mThumbnailUrl;
					String url = ((GPJApplication) getApplication())
							.getApiUrlFromMeta("car_thumbnail_img")
							+ filename;
					mImageViewThunmbnail.setImageUrl("http://cdn.example"
							+ url + "?imageView2/0/w/200/h/150", mImageLoader);
				
				}
				// Elements are copied in order; an empty array gives zero pages and zero dots.
				JSONArray imgs = jsonProduct.getJSONArray("imgurls");
				mProductImgsUrls = new String[imgs.length()];
				for (int i = 0; i < imgs.length(); i++) {
					mProductImgsUrls[i] = (String) imgs.get(i);
				}

			} catch (JSONException e) {
				Util.LogE(e.getMessage());
				onDataJsonError("数据异常，请稍后重试。");
				// Returning here skips updateView, so the content is never revealed after a failed
				// parse.
				return;
			}
			// Runs only after every field above has parsed.
			updateView();
		}
	}

	private void updateView() {

		loadingDialog.dismiss();
		share_txt.setVisibility(View.VISIBLE);
		scroll_view.setVisibility(View.VISIBLE);
		car_detail_action.setVisibility(View.VISIBLE);
		// update UI
		mTextViewTitle.setText(mTitle);
		// For mPrice "12.5" the price reads "￥12.5万"; for mMile "3" the mileage line below reads
		// "3万公里".
		mTextViewPrice.setText("￥" + mPrice + "万");
		mTextViewCity.setText(mCity);
		mTextViewYear.setText(mYear + "年");
		// Mileage, volume, control, contact, phone and region fall back to "无" when empty. Color
		// and description fall back to "无" when they hold the text "null".
		if (mMile.equals("")){
			mTextViewMile.setText("无");
		}else {
			mTextViewMile.setText(mMile + "万公里");
		}
		if (mVolume.equals("")){
			mTextViewVolume.setText("无");
		}else{
			mTextViewVolume.setText(mVolume + "L");
		}
		if (mControl.equals("")){
			mTextViewControl.setText("无");
		}else{
			mTextViewControl.setText(mControl);
		}
		if (mColor.equals("null")){
			mTextViewColor.setText("无");
		}else{
			mTextViewColor.setText(mColor);
		}
		if (mContact.equals("")){
			mTextViewContact.setText("无");
		}else {
			mTextViewContact.setText(mContact);
		}
		if (mPhone.equals("")){
			mTextViewPhone.setText("无");
		}else{
			mTextViewPhone.setText(mPhone);
		}
		if (mRegion.equals("")){
			mTextViewRegion.setText("无");
		}else {
			mTextViewRegion.setText(mRegion);
		}
		if (mDescription.equals("null")){
			mTextViewDescription.setText("无");
		}else {
			mTextViewDescription.setText(mDescription);
		}
			
		// The call and message buttons are marked clickable here, after mPhone has been filled.
		mBtnPhone.setClickable(true);
		mBtnMessege.setClickable(true);
			
		initImg();
	}
		
		/**
		 * Each page's ImageView keeps its URL in its tag. The second loop reads that tag to load
		 * the picture through ImageUtil and also adds a matching dot. Every page opens the same
		 * full gallery when tapped.
		 */
		public void initImg(){
			
			pageViews = new ArrayList<View>();
			for (int i = 0; i < mProductImgsUrls.length; i++) {
				ImageView iv = new ImageView(mySelf);
				ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setLayoutParams(lp);
				
				iv.setTag(mProductImgsUrls[i]);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mProductImgsUrls != null && mProductImgsUrls.length > 0){
							Intent intent = new Intent();
							intent.putExtra("imgurls", mProductImgsUrls);
							intent.setClass(CarDetailActivity.this, ImageGallery.class);
							startActivity(intent);
						}
					}
				});
				pageViews.add(iv);
				
			}

			// Clearing first means a repeated call replaces the dots instead of adding to them.
			guideImageList.clear();
			flyPagerGuidLayout.removeAllViews();
			for (View iv : pageViews) {
				ImageUtil.setImageSource(
						(ImageView) iv,iv.getTag().toString());
				ImageView guideIv = new ImageView(mySelf);
				guideIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ActionBar.LayoutParams guideIvIp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT);
				guideIv.setLayoutParams(guideIvIp);
				guideIv.setImageResource(R.drawable.page_indicator);
				guideImageList.add(guideIv);
				flyPagerGuidLayout.addView(guideIv);
			}

			// With at least one image, the first dot starts focused; with none, nothing is marked.
			if (guideImageList.size() > 0)
				guideImageList.get(0).setImageResource(
						R.drawable.page_indicator_focused);

			// The page-change listener is installed before the adapter is set.
			initViewPager();

			viewPager.setAdapter(new GuidePageAdapter());
		}

		/**
		 * Resets every other dot, then focuses the selected one. With three dots and index 2, dots
		 * 0 and 1 show the plain image and dot 2 the focused one.
		 */
		ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {

				if (guideImageList.size() > 0) {
					for (int i = 0; i < guideImageList.size(); i++) {
						if (index != i) {
							guideImageList.get(i).setImageResource(
									R.drawable.page_indicator);
							guideImageList.get(i).refreshDrawableState();
						}
					}
					guideImageList.get(index).setImageResource(
							R.drawable.page_indicator_focused);
					guideImageList.get(index).refreshDrawableState();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};

		/**
		 * mCount is read once from pageViews.size() when the adapter is built, so pages added
		 * later are not counted until a new adapter is set.
		 */
		class GuidePageAdapter extends PagerAdapter {

			int mCount = pageViews.size();

			@Override
			public int getCount() {
				return mCount;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so identity is the
				// match test.
				return view == object;
			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				// The removal is skipped when the position is beyond the current pageViews list.
				if (position < pageViews.size()) {
					((ViewPager) container).removeView(pageViews.get(position));
				}
			}

			@Override
			public Object instantiateItem(View container, int position) {
				// The view is inserted at index 0; any exception from addView is swallowed, and
				// the view is still returned as the key.
				try {
					((ViewPager) container).addView(pageViews.get(position), 0);
				} catch (Exception ex) {
				}
				return pageViews.get(position);
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				// Returning null means no pager state is saved or restored.
				return null;
			}

			@Override
			public void startUpdate(View container) {
			}

			@Override
			public void finishUpdate(View container) {
			}
		}

		private void initViewPager() {
			// Passes the pager and 1000 to Util.flySetViewPagerDuration. Calling onPageSelected(0)
			// directly syncs the dots, because installing the listener does not fire it.
			Util.flySetViewPagerDuration(viewPager, 1000);
			viewPager.setOnPageChangeListener(mOnPageChangeListener);
			if (pageViews.size() > 0)
				mOnPageChangeListener.onPageSelected(0);
		}

		/**
		 * LRU memory cache for images
		 */
		public class BitmapCache implements ImageLoader.ImageCache {

			private LruCache<String, Bitmap> mCache;

			public BitmapCache() {
				// A budget of 10 * 1024 * 1024 = 10,485,760 bytes.
				int maxSize = 10 * 1024 * 1024;
				mCache = new LruCache<String, Bitmap>(maxSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// An entry's size is its bitmap byte count. A 200x150 ARGB_8888 bitmap has
						// 800 row bytes, so it costs 120,000, and about 87 such bitmaps fit before
						// the least recently used are evicted.
						return bitmap.getRowBytes() * bitmap.getHeight();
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

		/**
		 * Reached both from NetDataJson failures and from parse errors in onDataJsonUpdate. It
		 * shows an error-icon tip, then backs out of the screen.
		 */
		@Override
		public void onDataJsonError(String errorMessage) {
			loadingDialog.dismiss();
			showTips(4, errorMessage);
			this.onBackPressed();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Returns true so the menu is shown; nothing is inflated here.
			return true;
		}

		/**
		 * Home acts as back, and action_share builds the same share as the share text. Returning
		 * true marks every item, including unknown ones, as handled.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_share:
				
				if (sns == null) {
					sns = new umSNS(mySelf);
				}
				
				String url = car_url;
				String title = mYear+"年上牌 "+mModelName+" 二手车源";
				String content = "我在@收车啦 上看到一辆二手车："+ mYear+"年上牌的 "+mModelName+" 。只要" + mPrice + "万元。查看该二手车详情，请猛戳这里："+ url +" 收车啦，专为车商定制的收车神器！";
			

				UMImage image =  new UMImage(this, "http://cdn.example"
						+ GPJApplication
						.getInstance().getApiUrlFromMeta("car_thumbnail_img")
				+ mThumbnailUrl);

				sns.setShareTitle(title);
				sns.setShareContent(content);
				sns.setTargetUrl(url);
				sns.setShareImage(image);

				sns.openShare(new umSNS.OnShareResponse() {
					@Override
					public void onShareSuccess() {
						showTips(3, "分享成功");
					}

					@Override
					public void onShareError(int errorCode) {
						showTips(4, "分享失败");
					}
				});

				break;

			default:
				break;
			}

			return true;
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


		@Override
		public void onResume() {
			super.onResume();
			// The analytics resume and pause calls are paired in matching lifecycle methods so
			// each visit to the screen is counted as a session.
			MobclickAgent.onResume(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}


}
