/*
 * Shows a car valuation screen. It reads the vehicle details and a JSON valuation result from the
 * launching intent and hands them to a PriceKbbFragment, which it adds into the layout. The report
 * can be shared through the umSNS helper, either from a text button or from an options menu item.
 * Both share paths build their text from the fragment's eval_report_url and showPrice, so they
 * depend on the fragment having filled those fields. Analytics sessions are opened and closed in
 * onResume and onPause.
 */
package com.vallerio.gongpingjia.activity.price;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.MainActivity;
import com.vallerio.gongpingjia.activity.main.MenuFragment;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.umSNS;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceActivity extends SherlockFragmentActivity implements
		PriceReportFragment.OnFragmentInteractionListener,
		PriceKbbFragment.OnFragmentInteractionListener,
		MenuFragment.OnMenuCheckedListener {

	/**
	 * Selectors used by onPrepareOptionsMenu to decide whether the share menu is inflated.
	 */
	private static final int KBB_FRAGMENT = 2001;
	private static final int REPORT_FRAGMENT = 2002;

	private ImageView mBackImg;
	private Button mBtnCity;
	private FragmentTransaction mFragmentTransaction;
	private PriceKbbFragment mPriceKbbFragment;
	/**
	 * Final and fixed to KBB_FRAGMENT, so onPrepareOptionsMenu takes the inflating branch each
	 * time it runs.
	 */
	private final int mCurrentFragment = KBB_FRAGMENT;

	private String mModelSlug;
	private String mModelName;
	private String mModelDetailSlug;
	private String mModelDetailName;
	private String mModelYear;
	private String mModelMonth;
	private String mModelMile;
	private String mBrandSlug;
	private String mBrandName;
	private String mCondition;
	private String mModelThumbnail;
	private String mIntent;
	// 分享按钮
	private TextView share_txt;
	// 城市数据
	private CityData mCityData;
	// 车系信息
	private CategoryData mCategoryDate;
	// 评估数据
	private JSONObject mJsonObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature above must run before setContentView, which is why the title bar is
		// removed first.
		setContentView(R.layout.activity_price_report);

		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PriceActivity.this.finish();
			}
		});

		// 获取附加数据
		Bundle data = getIntent().getExtras();
		// Without extras every model field and mJsonObject stays null, and those nulls are still
		// copied into the fragment below.
		if (data != null) {
			mBrandSlug = data.getString("brandSlug");
			mBrandName = data.getString("brandName");
			mModelSlug = data.getString("modelSlug");
			mModelName = data.getString("modelName");
			mModelThumbnail = data.getString("modelThumbnail");
			mModelDetailName = data.getString("modelDetailName");
			mModelDetailSlug = data.getString("modelDetailSlug");
			mModelYear = data.getString("year");
			mModelMonth = data.getString("month");
			mIntent = data.getString("intent");
			// Overwrites the value read from "modelThumbnail" a few lines up, so the "logo_img"
			// extra decides the thumbnail.
			mModelThumbnail = data.getString("logo_img");
			// 判断是否包含条件参数
			if (data.containsKey("condition")) {
				// 如果包含条件参数，则里程由万公里换算成公里
				double km = Double.parseDouble(data.getString("mile")) * 10000;
				// Mileage arrives in units of ten thousand km. For example "1.5" becomes 15000.0
				// and then "15000", with the cast dropping any fraction. A missing or non-numeric
				// "mile" makes parseDouble throw here.
				mModelMile = String.valueOf((int) km);
				mCondition = data.getString("condition");
			} else {
				// Without a condition extra, the condition defaults to "good" and the mileage is
				// passed on unconverted.
				mCondition = "good";
				mModelMile = data.getString("mile");
			}
			try {
				// If jsonData cannot be parsed, the error is only logged and mJsonObject stays
				// null for the fragment.
				mJsonObject = new JSONObject(data.getString("jsonData"));
			} catch (JSONException e) {
				Util.LogE("估值报告异常：" + e.getMessage());
			}
		}

		// 获取Application
		GPJApplication application = (GPJApplication) getApplication();
		// 获取application中的城市数据
		mCityData = application.getCityData();

		// 添加估值Fragment
		mPriceKbbFragment = new PriceKbbFragment();
		// 传入基本信息
		mPriceKbbFragment.mBrandSlug = mBrandSlug;
		mPriceKbbFragment.mBrandName = mBrandName;
		mPriceKbbFragment.mModelSlug = mModelSlug;
		mPriceKbbFragment.mModelName = mModelName;
		mPriceKbbFragment.mModelDetailSlug = mModelDetailSlug;
		mPriceKbbFragment.mModelDetailName = mModelDetailName;
		mPriceKbbFragment.mModelYear = mModelYear;
		mPriceKbbFragment.mModelMonth = mModelMonth;
		mPriceKbbFragment.mModelMile = mModelMile;
		mPriceKbbFragment.mModelThumbnail = mModelThumbnail;
		mPriceKbbFragment.mIntent = mIntent;
		mPriceKbbFragment.mModelThumbnail = mModelThumbnail;
		// Either the condition from the extras or the "good" default.
		mPriceKbbFragment.mUserCondition = mCondition;
		// 传入评估得到的Kbb等基本信息
		mPriceKbbFragment.mJsonObject = mJsonObject;
		// 获取FragmentManager
		FragmentManager manager = getSupportFragmentManager();
		// 得到Transaction
		FragmentTransaction beginTransaction = manager.beginTransaction();
		// 添加估值的Fragment
		beginTransaction.add(R.id.kbb_fragment, mPriceKbbFragment);
		// 提交修改
		beginTransaction.commit();

		// Tapping this view builds and opens the share panel. The options menu's action_share item
		// repeats the same steps.
		share_txt = (TextView) findViewById(R.id.share_txt);
		share_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				umSNS umSNS_share = new umSNS(PriceActivity.this);

				// Read at click time, so the URL is whatever the fragment holds at that moment.
				// Concatenating a null value below yields the text "null".
				String reportUrl = mPriceKbbFragment.eval_report_url;

				String share_title = mModelYear + "年上牌 " + mModelName
						+ " 估值报告";
				String share_content = "我在@示例应用 上估值了" + mModelYear + "年上牌的 "
						+ mModelName + mModelDetailName + " 。估值价格："
						+ mPriceKbbFragment.showPrice
						+ "元。查看详情估值报告，请猛戳这里：" + reportUrl
						+ " 示例应用，专为车商定制的收车神器！";
				// The image address joins a fixed host, a path looked up by the application under
				// "brand_model_logo_img", and the thumbnail name.
				UMImage image = new UMImage(
						PriceActivity.this,
						"http://images.example"
								+ GPJApplication.getInstance().getApiUrlFromMeta(
										"brand_model_logo_img") + mModelThumbnail);

				umSNS_share.setShareTitle(share_title);
				umSNS_share.setShareContent(share_content);
				umSNS_share.setTargetUrl(reportUrl);
				umSNS_share.setShareImage(image);
				// Success and failure each show a short toast. The error code is not used.
				umSNS_share.openShare(new umSNS.OnShareResponse() {

					@Override
					public void onShareSuccess() {
						Toast.makeText(PriceActivity.this, "分享成功",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onShareError(int erroCode) {
						Toast.makeText(PriceActivity.this, "分享失败",
								Toast.LENGTH_SHORT).show();
					}
				});

				return;
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result code falls through to default, so returned results have no effect.
		switch (resultCode) {
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(PriceActivity.this, MainActivity.class);
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_OK.
		this.setResult(Activity.RESULT_OK, intent);// 设置返回结果
		super.onBackPressed();

	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// No items are inflated here; the share item is added in onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button goes through onBackPressed, so it also returns RESULT_OK.
			onBackPressed();
			break;

		case R.id.action_share:

			// Builds the same title, content, target URL and image as the share_txt click handler.
			umSNS umSNS_share = new umSNS(PriceActivity.this);

			String reportUrl = mPriceKbbFragment.eval_report_url;

			String share_title = mModelYear + "年上牌 " + mModelName + " 估值报告";
			String share_content = "我在@示例应用 上估值了" + mModelYear + "年上牌的 "
					+ mModelName + mModelDetailName + " 。估值价格："
					+ mPriceKbbFragment.showPrice + "元。查看详情估值报告，请猛戳这里："
					+ reportUrl + " 示例应用，专为车商定制的收车神器！";
			UMImage image = new UMImage(
					PriceActivity.this,
					"http://images.example"
							+ GPJApplication.getInstance().getApiUrlFromMeta(
									"brand_model_logo_img") + mModelThumbnail);

			umSNS_share.setShareTitle(share_title);
			umSNS_share.setShareContent(share_content);
			umSNS_share.setTargetUrl(reportUrl);
			umSNS_share.setShareImage(image);
			umSNS_share.openShare(new umSNS.OnShareResponse() {

				@Override
				public void onShareSuccess() {
					Toast.makeText(PriceActivity.this, "分享成功",
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onShareError(int erroCode) {
					Toast.makeText(PriceActivity.this, "分享失败",
							Toast.LENGTH_SHORT).show();
				}
			});

			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause so that umeng analytics records the time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// This runs each time the menu is prepared. With mCurrentFragment fixed, the share menu is
		// inflated every time.
		switch (mCurrentFragment) {
		case KBB_FRAGMENT:
			// 展开MENU菜单内容
			getSupportMenuInflater().inflate(R.menu.share, menu);
			break;
		case REPORT_FRAGMENT:
			// 不展开MENU菜单内容
			break;

		default:
			break;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onMenuChecked(int id) {

		// Every id falls to default, so menu selections from MenuFragment are ignored.
		switch (id) {
		default:
			break;
		}
	}

}
