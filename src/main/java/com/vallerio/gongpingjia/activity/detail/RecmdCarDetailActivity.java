/*
 * Shows one recommended used car, fetched by the car_id extra, and runs the dealer's bidding flow
 * for it. onCreate wires the views and tap handlers, then requests the detail. Its success
 * callback runs updateView, which fills the screen from the car_data object, builds the config
 * grid, the six condition lists and the image pager, and may seed a countdown. The countdown lives
 * in the shared CountdownBean cb and is advanced once a second by handler, which calls statusLoad
 * to redraw the bottom bar as the auction moves from waiting to open to expired. The flags
 * statusLoad sets decide which bottom-bar taps do anything, and the insurance, violation and
 * valuation taps read car_data and only log the failure if it has not loaded yet.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.driverassistant.InsuranceActivity;
import com.vallerio.gongpingjia.activity.driverassistant.LicenceResultActivity;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.main.SplashActivity;
import com.vallerio.gongpingjia.activity.price.PriceActivity;
import com.vallerio.gongpingjia.data.LicenceRecordData;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.CountdownBean;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.util.ImageUtil;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.DealPriceDialog;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.vallerio.gongpingjia.widget.TipsDialog;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view and the loaded car_data are kept in fields so the many anonymous listeners and the
 * handler can reach them. Most of this state is set in onCreate and updateView and read later by
 * taps and timer ticks.
 */
@SuppressLint("NewApi")
public class RecmdCarDetailActivity extends BaseActivity {
	/**
	 * Explicit reference to the activity so anonymous listeners can pass it as the Context and
	 * call its methods.
	 */
	private RecmdCarDetailActivity mySelf = this;
	private Button mBackImg = null;
	private TextView mTextViewTitle, mTextViewModelDetail, mTextViewCity, mTextViewEvalPrice, mTextViewYear,
			mTextViewMile, mTextViewColor, mTextViewCondition, mTextViewPhone, mTextViewContact,
			mTextViewRange, mTextViewListPrivice, mTextViewBuyPrivice,
			mTextViewPushTime,mTextViewBaoxian,mTextViewNianjian,mTextViewKeys,mTextViewDescription;
	public LinearLayout gridView_layout;
	private LinearLayout do_price_bottom, details_bottom, gpj_lay;
	public ImageView mAttenIv;
	/**
	 * mEvalPrice is the evaluation price in units of ten thousand, copied from car_data and
	 * forwarded to the bid screen; it stays empty until updateView runs.
	 */
	private String mMonth = "", mMile = "", mCity = "", mEvalPrice = "", mYear = "", mProductId, mThumbnailUrl;
	public GridView gridView;
	private JSONObject car_data;
	private TextView bottom_layout_1_txt_1, bottom_layout_1_txt_2, bottom_layout_2_txt_1, bottom_layout_2_txt_2,
			bottom_layout_3_txt_1, bottom_layout_3_txt_2, gpj_price_txt,emission_standard_txt;
	private LinearLayout bottom_layout_1, bottom_layout_2, bottom_layout_3, bottom_layout_4;
	public LinearLayout btn_layout,insurance_layout_top_lin,insurance_layout_bottom_lin;
	public LinearLayout goInsurance_btn,insurance_layout;
	public LinearLayout goLicence_btn;
	private final DecimalFormat wanDf = new DecimalFormat("0.00");
	private Button do_price_btn;
	private ImageView rec_time, status_iv, logo_gongpingjia;

	/**
	 * Request code for the bid screen opened by do_price_btn; onActivityResult switches on the
	 * result code only, so this value is not checked there.
	 */
	public final int DO_PRICE_TYPE = 1;
	/**
	 * Follow state of this car. It starts from car_data is_collected and then flips only after a
	 * follow or unfollow request succeeds.
	 */
	public boolean isAtten = false;
	/**
	 * Config strings for the grid, padded by addString to a multiple of three.
	 */
	public List<String> infoData = new ArrayList<String>();
	public InfoAdapter mAdapter;

	// 图片的layout部分
	private ViewPager viewPager;
	private RelativeLayout img_relalayout;
	private LinearLayout flyPagerGuidLayout;
	// 图片组
	private ArrayList<View> pageViews;
	private LayoutInflater inflater;
	/**
	 * Image URLs copied from car_data imgurls; the empty default keeps the length checks in
	 * updateView and the gallery tap from failing before data arrives.
	 */
	private String[] mProductImgsUrls = {};
	/**
	 * One dot per image page, rebuilt by initImg in the same order as pageViews, so one index
	 * selects both.
	 */
	private List<ImageView> guideImageList = new ArrayList<ImageView>();

	private UserManager mUserManager = null;
	/**
	 * Bottom-bar gates assigned only in statusLoad: isPriceOrStatus lets do_price_btn open the bid
	 * screen, isCallPhone lets bottom_layout_3 dial, isDealPrice lets bottom_layout_1 submit a
	 * deal price, and isEntrust is forwarded to the bid screen.
	 */
	private boolean isPriceOrStatus = true, isCallPhone = false, isDealPrice = false, isShowCarStatus = false,
			isEntrust = false;

	/**
	 * car_id comes from car_data and is used for follow requests; mPhone is the owner's number
	 * that can be dialled once a bid is accepted.
	 */
	private String car_status, car_id, ccar_id, mPhone, trade_price, buy_status = "Y";

	private LinearLayout car_tips_child_layout1, car_tips_child_layout2, car_tips_child_layout3, car_tips_child_layout4,
			car_tips_child_layout5, car_tips_child_layout6;
	private TextView time_txt;
	private TextView true_status_txt, transfer_owner_cnt, car_year_txt, price_bn_txt,edit_price_txt;
	private TextView volume_txt, transmission_txt, airbag_txt, car_structure_txt, commercial_insurance_txt, note_txt;
	private LinearLayout show_car_status_layout,time_layout;
	private RelativeLayout car_status_layout;
	private ImageView car_status_img;
	private TextView innerColor, hasLoan, carOwner, ownerTransfer, carModify, insuranceMoney;
	private LinearLayout car_tips_layout,look_guzhi_layout;
	private ScrollView scroll_view;
	private EditText mEditTextMyNote;
	private Button mButtonSubmitNote;
	private LoadingDialog loadingDialog;
	
	/**
	 * Countdown state shared by three parts: updateView seeds it, the handler advances it each
	 * second, and statusLoad picks the bottom bar from its type when no named status matches.
	 */
	private CountdownBean cb = new CountdownBean();
	/**
	 * df parses and formats the server's auction and current times; df2 shows only the hour and
	 * minute of the start time, with Chinese unit characters.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat df2 = new SimpleDateFormat("HH时mm分");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recmdcar_detail3);
		initBase(mySelf);
		
		// 获取按钮
		mBackImg = (Button) findViewById(R.id.backImg);
		mUserManager = new UserManager(this);
		inflater = LayoutInflater.from(this);
		// Mirrors onKeyDown. When this is the only activity in its task, the splash screen is
		// started first, so leaving does not close the app outright.
		mBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mySelf.isTaskRoot()) {
					Intent intent = new Intent(mySelf, SplashActivity.class);
					mySelf.startActivity(intent);
				}
				mySelf.finish();
			}
		});

		// The launching intent must carry extras holding car_id; getExtras returns null otherwise
		// and this call throws.
		mProductId = getIntent().getExtras().getString("car_id");

		bottom_layout_1_txt_1 = (TextView) findViewById(R.id.bottom_layout_1_txt_1);
		bottom_layout_1_txt_2 = (TextView) findViewById(R.id.bottom_layout_1_txt_2);
		bottom_layout_2_txt_1 = (TextView) findViewById(R.id.bottom_layout_2_txt_1);
		bottom_layout_2_txt_2 = (TextView) findViewById(R.id.bottom_layout_2_txt_2);
		bottom_layout_3_txt_1 = (TextView) findViewById(R.id.bottom_layout_3_txt_1);
		bottom_layout_3_txt_2 = (TextView) findViewById(R.id.bottom_layout_3_txt_2);
		bottom_layout_1 = (LinearLayout) findViewById(R.id.bottom_layout_1);
		bottom_layout_2 = (LinearLayout) findViewById(R.id.bottom_layout_2);
		bottom_layout_3 = (LinearLayout) findViewById(R.id.bottom_layout_3);
		bottom_layout_4 = (LinearLayout) findViewById(R.id.bottom_layout_4);

		logo_gongpingjia = (ImageView) findViewById(R.id.logo_gongpingjia);
		gpj_price_txt = (TextView) findViewById(R.id.gpj_price_txt);

		gridView = (GridView) findViewById(R.id.gridView);
		gridView_layout = (LinearLayout) findViewById(R.id.gridView_layout);
		// The grid, both bottom bars and the scroll content stay hidden until updateView has data;
		// statusLoad later shows exactly one of the two bottom bars.
		gridView_layout.setVisibility(View.GONE);

		do_price_bottom = (LinearLayout) findViewById(R.id.do_price_bottom);
		do_price_bottom.setVisibility(View.GONE);
		details_bottom = (LinearLayout) findViewById(R.id.details_bottom);
		details_bottom.setVisibility(View.GONE);
		
		goInsurance_btn = (LinearLayout) findViewById(R.id.goInsurance_btn);
		goLicence_btn = (LinearLayout) findViewById(R.id.goLicence_btn);
		btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
		insurance_layout = (LinearLayout) findViewById(R.id.insurance_layout);
		img_relalayout = (RelativeLayout) findViewById(R.id.img_relalayout);
		insurance_layout_top_lin = (LinearLayout) findViewById(R.id.insurance_layout_top_lin);
		insurance_layout_bottom_lin = (LinearLayout) findViewById(R.id.insurance_layout_bottom_lin);
		
		// Opens the insurance query only when both the last six VIN characters and the engine
		// number are non-empty. If car_data has not loaded or a key is missing, the exception is
		// caught and only logged.
		goInsurance_btn.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				try {
					if(!car_data.getString("VIN_last_six").equals("") && !car_data.getString("engine_last_six_no").equals("")){
						Intent intent = new Intent();
						intent.setClass(mySelf, InsuranceActivity.class);
						Bundle extras = new Bundle();
						extras.putString("vin", car_data.getString("VIN_last_six"));
						extras.putString("engine", car_data.getString("engine_last_six_no"));
						intent.putExtras(extras);
						startActivity(intent);
					}
				} catch (Exception e) {
					Util.LogE("一键查保险异常："+e.getMessage());
				}
				
			}
		});
		// Violation lookup. It needs city, plate number and engine number, shows a loading dialog
		// and posts them as a query string on the path.
		goLicence_btn.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				try {
					if(!car_data.getString("city").equals("") && !car_data.getString("license_plate_num").equals("") && !car_data.getString("engine_last_six_no").equals("")){
						loadingDialog = new LoadingDialog(mySelf);
						loadingDialog.show();
						String url = "/mobile/violation-query/";
						// Builds ?cityname=...&license_plate_num=...&engine_no=... from car_data;
						// the values are appended as they are.
						StringBuffer para = new StringBuffer();
						para.append("?cityname=")
						.append(car_data.getString("city"))
						.append("&license_plate_num=")
						.append(car_data.getString("license_plate_num"))
						.append("&engine_no=")
						.append(car_data.getString("engine_last_six_no"));
						NetDataJson mNetDataJson = new NetDataJson(
								new NetDataJson.OnNetDataJsonListener() { 
									@Override
									public void onDataJsonUpdate(JSONObject json) {
										// Both callbacks dismiss the dialog opened above before
										// doing anything else.
										loadingDialog.dismiss();
										try {
											// A count of zero or less ends with a congratulation
											// tip. If count is missing, the exception is logged
											// and the result screen still opens with the raw json.
											if(json.getInt("count")<=0){
												showTips(3, "恭喜，您没有任何违章记录");
												return;
											}
										} catch (Exception e) {
											Util.LogE("异常："+e);
										}
										// The plate number and the full response are wrapped in a
										// serializable record for the result screen.
										LicenceRecordData recordData = new LicenceRecordData(car_data.optString("license_plate_num"), json );
										Intent intent = new Intent();
										intent.setClass(mySelf, LicenceResultActivity.class);
										Bundle extras = new Bundle();
										extras.putSerializable("LicenceRecordData", recordData);
										intent.putExtras(extras);
										startActivity(intent);  
									}
									@Override
									public void onDataJsonError(String errorMessage) {
										loadingDialog.dismiss();
										showTips(4, errorMessage);
									}
								});
						// url+para joins the path with the text of the StringBuffer through its
						// toString.
						mNetDataJson.requestData(url+para,"post");
					}
				} catch (Exception e) {
					Util.LogE("一键查违章异常："+e.getMessage());
				}
				
			}
		});
		
		time_txt = (TextView) findViewById(R.id.time_txt);
		time_layout = (LinearLayout) findViewById(R.id.time_layout);
		rec_time = (ImageView) findViewById(R.id.rec_time);
		emission_standard_txt = (TextView) findViewById(R.id.emission_standard_txt);
		
		// Hidden until updateView has set car_id and isAtten, so taps only happen once both are
		// known.
		mAttenIv = (ImageView) findViewById(R.id.atten_iv);
		mAttenIv.setVisibility(View.GONE);
		// 关注事件
		mAttenIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap sends the request that matches the current state. isAtten and the icon
				// change only in onSuccess, so a failed request leaves both as they were.
				if (isAtten) {
					// 取消关注
					loadingDialog = new LoadingDialog(mySelf,"取消关注中...");
					loadingDialog.show();
					mUserManager.CancleCollectRecmdCar(
							car_id,
							new UserManager.OnCancleCollectRecmdCarResponse() {

								@Override
								public void onSuccess() {
									loadingDialog.dismiss();
									isAtten = false;
									showTips(3, "取消关注成功");
									mAttenIv.setBackgroundResource(R.drawable.icon_atten_default);
								}

								@Override
								public void onError(String errorMessage) {
									loadingDialog.dismiss();
									showTips(4, errorMessage);
								}
							});
				} else {
					// 关注
					loadingDialog = new LoadingDialog(mySelf,"关注中...");
					loadingDialog.show();
					mUserManager.CollectRecmdCar(car_id,
							new UserManager.OnCollectRecmdCarResponse() {

								@Override
								public void onSuccess() {
									loadingDialog.dismiss();
									isAtten = true;
									showTips(3, "关注成功");
									mAttenIv.setBackgroundResource(R.drawable.icon_atten_focus);
								}

								@Override
								public void onError(String errorMessage) {
									loadingDialog.dismiss();
									showTips(4, errorMessage);
								}
							});
				}
			}
		});

		car_tips_child_layout1 = (LinearLayout) findViewById(R.id.car_tips_child_layout1);
		car_tips_child_layout2 = (LinearLayout) findViewById(R.id.car_tips_child_layout2);
		car_tips_child_layout3 = (LinearLayout) findViewById(R.id.car_tips_child_layout3);
		car_tips_child_layout4 = (LinearLayout) findViewById(R.id.car_tips_child_layout4);
		car_tips_child_layout5 = (LinearLayout) findViewById(R.id.car_tips_child_layout5);
		car_tips_child_layout6 = (LinearLayout) findViewById(R.id.car_tips_child_layout6);

		car_status_img = (ImageView) findViewById(R.id.car_status_img);

		show_car_status_layout = (LinearLayout) findViewById(R.id.show_car_status_layout);
		car_status_layout = (RelativeLayout) findViewById(R.id.car_status_layout);
		car_tips_layout = (LinearLayout) findViewById(R.id.car_tips_layout);

		do_price_btn = (Button) findViewById(R.id.do_price_btn);

		mTextViewTitle = (TextView) findViewById(R.id.title);
		mTextViewModelDetail = (TextView) findViewById(R.id.detail);

		mTextViewCity = (TextView) findViewById(R.id.city);
		mTextViewEvalPrice = (TextView) findViewById(R.id.eval_price);
		mTextViewMile = (TextView) findViewById(R.id.mile);
		mTextViewColor = (TextView) findViewById(R.id.color);

		mTextViewKeys = (TextView) findViewById(R.id.keysTextView);
		mTextViewDescription = (TextView) findViewById(R.id.note);
		
		mTextViewYear = (TextView) findViewById(R.id.car_date);
		mTextViewCondition = (TextView) findViewById(R.id.condition);
		mTextViewRange = (TextView) findViewById(R.id.range_price);
		mTextViewListPrivice = (TextView) findViewById(R.id.list_price);
		mTextViewBuyPrivice = (TextView) findViewById(R.id.actual_buy_price);
		mTextViewPushTime = (TextView) findViewById(R.id.push_time);
		mTextViewBaoxian = (TextView) findViewById(R.id.mandatory_insurance);
		mTextViewNianjian = (TextView) findViewById(R.id.examine_insurance);
		

		mEditTextMyNote = (EditText) findViewById(R.id.myNoteEditText);
		mButtonSubmitNote = (Button) findViewById(R.id.noteSubmit);
		
		look_guzhi_layout = (LinearLayout) findViewById(R.id.look_guzhi_layout);
		
		
		car_year_txt = (TextView) findViewById(R.id.car_year_txt);
		price_bn_txt = (TextView) findViewById(R.id.price_bn_txt);
		volume_txt = (TextView) findViewById(R.id.volume_txt);
		transmission_txt = (TextView) findViewById(R.id.transmission_txt);
		airbag_txt = (TextView) findViewById(R.id.airbag_txt);
		car_structure_txt = (TextView) findViewById(R.id.car_structure_txt);
		commercial_insurance_txt = (TextView) findViewById(R.id.commercial_insurance_txt);
		note_txt = (TextView) findViewById(R.id.note_txt);

		innerColor = (TextView) findViewById(R.id.inner_color);
		hasLoan = (TextView) findViewById(R.id.has_loan);
		carOwner = (TextView) findViewById(R.id.car_owner);
		ownerTransfer = (TextView) findViewById(R.id.transfer_owner);
		carModify = (TextView) findViewById(R.id.modify_car);
		insuranceMoney = (TextView) findViewById(R.id.insurance_money);

		flyPagerGuidLayout = (LinearLayout) findViewById(R.id.flyPagerGuidLayout);
		viewPager = (ViewPager) findViewById(R.id.guidePages);
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		scroll_view.setVisibility(View.GONE);
		status_iv = (ImageView) findViewById(R.id.status_iv);
		true_status_txt = (TextView) findViewById(R.id.true_status_txt);
		transfer_owner_cnt = (TextView) findViewById(R.id.transfer_owner_cnt);
		
		edit_price_txt = (TextView) findViewById(R.id.edit_price_txt);

		// 出价被接受后可拨打车主电话
		bottom_layout_3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the accepted-bid state sets isCallPhone, so earlier taps do nothing.
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				if (isCallPhone) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + mPhone));
					startActivity(intent);
				}
			}
		});
		
		// Requests a sell valuation for this car and opens the price report with the result.
		look_guzhi_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadingDialog = new LoadingDialog(mySelf,"估值中...");
				loadingDialog.show();
				try {
					// mile is in units of ten thousand kilometres, so it is scaled to whole
					// kilometres through BigDecimal to avoid floating error: "3.5" × 10000 =
					// 35000. A non-numeric mile or a missing key lands in the outer catch, which
					// closes the dialog.
					mUserManager.GetPriceData(car_data.getString("brand_slug"), car_data.getString("model_slug"), car_data.getString("model_detail_slug"), car_data.getString("year"), car_data.getString("month"), car_data.getString("city"), "sell",new BigDecimal(car_data.getString("mile")).multiply(new BigDecimal(10000)).intValue()+"", car_data.getString("condition"),new UserManager.OnGetPriceDataResponse() {
						
						@Override
						public void onGetPriceDataSuccess(JSONObject json) {
							try {
								JSONObject query = json.getJSONObject("price_data");
								Intent intent = new Intent();
								String condition = car_data.getString("condition");
								String mCondition;
								// The report screen takes an English condition key: 一般 maps to
								// fair, 较好 to good, and every other value, 优秀 included, to
								// excellent.
								if(condition.equals("一般")){
									mCondition ="fair";
								}
								else if(condition.equals("较好")){
									mCondition ="good";
								}else{
									mCondition ="excellent";
								}
								intent.putExtra("condition",  mCondition);
								intent.putExtra("brandSlug", car_data.getString("brand_slug"));
								intent.putExtra("brandName", car_data.getString("brand"));
								intent.putExtra("modelSlug", car_data.getString("model_slug"));
								intent.putExtra("modelName", car_data.getString("model"));
								intent.putExtra("modelThumbnail", car_data.getString("thumbnail"));
								intent.putExtra("modelDetailSlug", car_data.getString("model_detail_slug"));
								intent.putExtra("modelDetailName", car_data.getString("model_detail"));
								intent.putExtra("year", car_data.getString("year"));
								intent.putExtra("month", car_data.getString("month"));
								intent.putExtra("mile", car_data.getString("mile"));
								intent.putExtra("logo_img", car_data.getString("thumbnail"));
								// price_data travels as a JSON string because an intent extra
								// cannot hold a JSONObject.
								intent.putExtra("jsonData", query.toString());
								intent.putExtra("intent", "sell");
								intent.setClass(mySelf, PriceActivity.class);
								startActivity(intent);
								loadingDialog.dismiss();
							} catch (JSONException e) {
								Util.LogE("查看估值报告异常："+e.getMessage());
							}
						}
						
						@Override
						public void onGetPriceDataError(String errorMessage) {
							loadingDialog.dismiss();
							showTips(4, errorMessage);
						}
					});
				} catch (Exception e) {
					loadingDialog.dismiss();
					Util.LogE("查看估值报告异常："+e.getMessage());
				}
				
			}
		});

		bottom_layout_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Active only after statusLoad has shown the accepted-bid state; any other tap is
				// ignored.
				if (isDealPrice) {
					// 成交
					DealPriceDialog dialog = new DealPriceDialog(mySelf, "",
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// The deal-price dialog reports through this handler; message
									// 1 carries the entered price under the price key.
									if (msg.what == 1) {
										// Final so the nested callbacks below can reuse it when
										// redrawing the bar.
										final String userPrice = msg.getData()
												.get("price").toString();
										try {
											loadingDialog = new LoadingDialog(mySelf,"提交成交价...");
											loadingDialog.show();
											mUserManager
													.RecCarDealPrice(
															car_data.getString("car_id"),
															userPrice,
															new UserManager.OnRecCarDealPriceResponse() {

																@Override
																public void onRecCarDealPriceSuccess() {
																	loadingDialog.dismiss();
																	TipsDialog tipDialog = new TipsDialog(
																			mySelf,
																			"成交价已提交，待车主确认。",
																			new Handler() {
																				@Override
																				public void handleMessage(
																						Message msg) {
																					// Once the tip is confirmed, the bar switches to the
																					// finished state showing the submitted price, and
																					// the application singleton records that a deal
																					// price was submitted.
																					if (msg.what == 1) {
																						statusLoad(
																								"交易完成",
																								userPrice);
																						GPJApplication.getInstance()
																								.setSubmitDealPrice(
																										true);
																					}
																				}
																			});
																	tipDialog
																			.show();
																}

																@Override
																public void onRecCarDealPriceError(
																		String errorMessage) {
																	loadingDialog.dismiss();
																	showTips(
																			4,
																			errorMessage);
																}
															});
										} catch (Exception e) {
											Util.LogE("出价异常："+e.getMessage());
										}
									}
								}
							});
					dialog.show();
				}
			}
		});
		// 出价按钮
		do_price_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Allowed while a countdown state has set isPriceOrStatus; a placed bid or expiry
				// clears it. The bid screen gets the evaluation price, this car's id and whether
				// the bid is entrusted, and it reports back through onActivityResult.
				if (isPriceOrStatus) {
					try {
						Intent intent = new Intent(
								mySelf,
								CarPriceBottomDialogActivity.class);
						Bundle extras = new Bundle();
						extras.putString("price", mEvalPrice);
						extras.putString("car_id", mProductId);
						extras.putBoolean("isEntrust", isEntrust);
						intent.putExtras(extras);
						startActivityForResult(intent, DO_PRICE_TYPE);
					} catch (Exception e) {
						Util.LogE("出价异常："+e.getMessage());
					}
				}
			}
		});

		// Initial detail request. onGetDetailSuccess hands the json to updateView, which dismisses
		// this dialog; an error shows a tip and closes the page.
		loadingDialog = new LoadingDialog(mySelf);
		loadingDialog.show();
		mUserManager
				.GetDealerRecmdCarDetail(
						mProductId,
						new UserManager.OnGetDealerRecmdCarDetailResponse() {

							@Override
							public void onGetDetailSuccess(
									JSONObject json) {
								updateView(json);
							}

							@Override
							public void onGetDetailError(
									String errorMessage) {
								loadingDialog.dismiss();
								showTips(4, errorMessage);
								finish();
							}
						});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked. RESULT_OK from the bid screen means a bid was placed, and
		// any other code, such as a cancel, changes nothing.
		switch (resultCode) {
		case RESULT_OK:
			// The bid screen must return extras holding price. That value is shown at once as my
			// bid instead of refetching the detail, and statusLoad also stops the countdown.
			final String userPrice = data.getExtras().getString("price");
			statusLoad("已出价", userPrice);
			GPJApplication.getInstance().setBidPrice(true);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so it behaves like the on-screen back button, including opening
		// the splash screen when this is the task's root.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mySelf.isTaskRoot()) {
				Intent intent = new Intent(mySelf, SplashActivity.class);
				mySelf.startActivity(intent);
			}
			mySelf.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Fills the screen from json.car_data. Each getString throws JSONException when its key is
	 * missing, which ends the whole method in the catch at the bottom: views set before that key
	 * stay filled, and everything after it, including the images and the bottom bar, is skipped.
	 */
	private void updateView(JSONObject json) {

		// A null response shows a tip and leaves. The dialog must be dismissed on this path too,
		// because the success callback does nothing but call this method.
		if (json == null) {
			showTips(4, "没有相关数据");
			finshActivity();
			loadingDialog.dismiss();
			return;
		}

		// Dismiss and reveal the content before parsing, so a parse failure below still leaves the
		// page visible.
		loadingDialog.dismiss();
		scroll_view.setVisibility(View.VISIBLE);
		details_bottom.setVisibility(View.VISIBLE);
		try {
			car_data = json.getJSONObject("car_data");
			
			mTextViewTitle.setText(car_data.getString("model"));
			mTextViewModelDetail.setText(car_data.getString("title"));
			mEvalPrice = car_data.getString("eval_price");
			mTextViewEvalPrice.setText("￥" + mEvalPrice + "万");
			mYear = car_data.getString("year");
			mMonth = car_data.getString("month");
			mTextViewYear.setText(mYear + "年" + mMonth + "月");
			// Optional fields follow one rule here and below: an empty string is shown as 无
			// (none), anything else is shown as sent.
			mTextViewBaoxian.setText(car_data.getString("mandatory_insurance").equals("")?"无":car_data.getString("mandatory_insurance"));
			mTextViewNianjian.setText(car_data.getString("examine_insurance").equals("")?"无":car_data.getString("examine_insurance"));
			mMile = car_data.getString("mile");
			mTextViewMile.setText(mMile + "万公里");
			mCity = car_data.getString("city");
			// An empty city leaves the city view unchanged.
			if (mCity != null && !mCity.equals("")) {
				mTextViewCity.setText(mCity);
			}
			mTextViewCondition.setText(car_data.getString("condition"));
			mTextViewColor.setText(car_data.getString("color").equals("")?"无":car_data.getString("color"));
			
			mPhone = car_data.getString("phone");

			// The URLs are copied now, but the pager is built only at the end, after the condition
			// lists.
			JSONArray imageurls = car_data.getJSONArray("imgurls");
			mProductImgsUrls = new String[imageurls.length()];
			for (int i = 0; i < imageurls.length(); i++) {
				mProductImgsUrls[i] = imageurls.getString(i);
			}

			// Picks the condition badge; any value other than 较好, 优秀 or 一般 gets the bad-condition
			// icon.
			String condition = car_data.getString("condition");
			if (condition.equals("较好")) {
				status_iv
						.setBackgroundResource(R.drawable.icon_car_better);
			} else if (condition.equals("优秀")) {
				status_iv
						.setBackgroundResource(R.drawable.icon_car_excellent);
			} else if (condition.equals("一般")) {
				status_iv
						.setBackgroundResource(R.drawable.icon_car_general);
			} else {
				status_iv.setBackgroundResource(R.drawable.icon_car_bad);
			}

			// 车源状态
			car_status = car_data.getString("status");

			car_id = car_data.getString("car_id");

			
			ownerTransfer.setText(car_data.getString("transfer_owner"));
			insuranceMoney.setText(car_data.getString("insurance_money"));
			
			edit_price_txt.setText(car_data.getString("insurance_money").equals("")?"无":car_data.getString("insurance_money"));
			
			true_status_txt.setText(car_data.getString("maintenance").equals("")?"无":car_data.getString("maintenance"));
			transfer_owner_cnt.setText(car_data.getString("transfer_owner").equals("")?"无":car_data.getString("transfer_owner"));
			emission_standard_txt.setText(car_data.getString("emission_standard").equals("")?"无":car_data.getString("emission_standard"));
		
			// price_bn gets the 万 suffix only when present. new_car_year is wrapped in brackets
			// and left blank rather than 无 when absent.
			price_bn_txt.setText(car_data.getString("price_bn").equals("")?"无":car_data.getString("price_bn")+"万");
			car_year_txt.setText(car_data.getString("new_car_year").equals("")?"":("("+car_data.getString("new_car_year")+")"));
			volume_txt.setText(car_data.getString("volume").equals("")?"无":car_data.getString("volume"));
			transmission_txt.setText(car_data.getString("transmission")
					.equals("")?"无":car_data.getString("transmission"));
			airbag_txt.setText(car_data.getString("airbag")
					.equals("")?"无":car_data.getString("airbag"));
			car_structure_txt.setText(car_data.getString("car_structure")
					.equals("")?"无":car_data.getString("car_structure"));
			commercial_insurance_txt.setText(car_data.getString("commercial_insurance")
					.equals("")?"无":car_data.getString("commercial_insurance"));
			note_txt.setText(car_data.getString("note")
					.equals("")?"无":car_data.getString("note"));
			
			
				mTextViewKeys.setText(car_data.getString("car_key"));
				
				// is_collected of exactly N means not followed; any other value counts as
				// followed.
				if(car_data.getString("is_collected").equals("N")){
					isAtten = false;
				}else{
					isAtten = true;
				}
				
				if(isAtten){
					mAttenIv.setBackgroundResource(R.drawable.icon_atten_focus);
				}else{
					mAttenIv.setBackgroundResource(R.drawable.icon_atten_default);
				}
				// The follow icon appears only now, once car_id and isAtten are both set.
				mAttenIv.setVisibility(View.VISIBLE);
				
			// The query block is hidden when neither plate number nor VIN is known. Otherwise each
			// button shows when its own field is non-empty, and btn_layout only when both are.
			if(car_data.getString("license_plate_num").equals("") && car_data.get("VIN_last_six").equals("")){
				insurance_layout.setVisibility(View.GONE);
				insurance_layout_top_lin.setVisibility(View.GONE);
				insurance_layout_bottom_lin.setVisibility(View.GONE);
			}else{
				insurance_layout.setVisibility(View.VISIBLE);
				insurance_layout_top_lin.setVisibility(View.VISIBLE);
				insurance_layout_bottom_lin.setVisibility(View.VISIBLE);
				if(car_data.getString("license_plate_num").equals("")){
					goLicence_btn.setVisibility(View.GONE);
				}else{
					goLicence_btn.setVisibility(View.VISIBLE);
				}
				if(car_data.get("VIN_last_six").equals("")){
					goInsurance_btn.setVisibility(View.GONE);
				}else{
					goInsurance_btn.setVisibility(View.VISIBLE);
				}
				if(car_data.getString("license_plate_num").equals("") || car_data.get("VIN_last_six").equals("")){
					btn_layout.setVisibility(View.GONE);
				}else{
					btn_layout.setVisibility(View.VISIBLE);
				}
			}
			// Only a newly pushed car runs an auction countdown; every other status hides the
			// timer and relies on statusLoad alone.
			if(car_data.getString("status").equals("新推送")){
				String auction_time = car_data.getString("auction_time");// 开始时间
				String current_time = car_data.getString("current_time");// 系统当前时间
				
				String auction_duration_str = car_data.getString("auction_duration");// 全程时长（分钟）
				
				// An empty duration counts as zero minutes.
				int auction_duration = 0;
				if ((auction_duration_str == null) || (auction_duration_str.equals(""))) {
				} else {
					auction_duration = Integer.parseInt(auction_duration_str);
				}
				
				try {

					cb.setTimeTv(time_txt);
					cb.setTimeIv(rec_time);
					cb.setStartTime(auction_time);
					cb.setNowTime(current_time);
					// The bean keeps the duration in minutes; the handler turns it into
					// milliseconds when the open phase begins.
					cb.setLongTime(new Long(auction_duration));

					// End time is start plus duration: a start of 10:00:00 with 30 minutes ends at
					// 10:30:00. The branch below counts as not ended when compare_date of the
					// current time against that end returns neither 1 nor 0.
					Calendar cal = Calendar.getInstance();
					cal.setTime(df.parse(auction_time));
					cal.add(Calendar.MINUTE, auction_duration);
					if (!(Util.compare_date(current_time,df.format(cal.getTime())) == 1)
							&& !(Util.compare_date(current_time,df.format(cal.getTime())) == 0)) {
						// 未结束

						long[] t = Util.getTimeForHMS(current_time, auction_time, auction_duration);

						// If all four values from getTimeForHMS are non-negative, the auction is
						// open: type 1, with miao taken using the duration. Otherwise it is still
						// waiting: type 3 when t[0] is negative or t[1] is -4 or below, else type
						// 2, with miao taken without the duration.
						if (!(t[0] >= 0) || !(t[1] >= 0)
								|| !(t[2] >= 0) || !(t[3] >= 0)) {
							if (!(t[0] >= 0) || !(t[1] > -4)) {
								cb.setMiao(Util.getTimeMinSec(auction_time,current_time, 0));
								cb.setType(3);
								
							} else {
								cb.setMiao(Util.getTimeMinSec(auction_time,current_time, 0));
								cb.setType(2);

							}
						} else {
							cb.setMiao(Util.getTimeMinSec(auction_time, current_time,auction_duration));
							cb.setType(1);
							
						}
						time_layout.setVisibility(View.VISIBLE);
						
						// The first tick is posted after half a second; the handler then
						// reschedules itself every second while the countdown runs.
						Message message = handler.obtainMessage(1);
						handler.sendMessageDelayed(message, 500);
						
					} else {
						// 已结束----结束时间
						
						do_price_btn.setBackgroundResource(R.drawable.busi_no_click_button_bg);
						// The auction is already over, so the button is greyed to 已过期 (expired). A
						// type-0 tick is still posted, and the handler's final branch then shows
						// the expired text and calls statusLoad with 车源失效.
						do_price_btn.setText("已过期");
						
						time_layout.setVisibility(View.GONE);
						cb.setMiao(0L);
						cb.setType(0);
						
						Message message = handler
								.obtainMessage(1);
						handler.sendMessageDelayed(message,
								500);
					}

				} catch (Exception e) {
					// Any failure here, such as a time string df cannot parse, is only logged, and
					// no tick is posted.
					Util.LogE("格式化倒计时时间异常："+e.getMessage());
				}
			}else{
				time_layout.setVisibility(View.GONE);
			}
			
			
			// A missing configs key throws like the fields above; an empty array leaves the grid
			// hidden.
			JSONArray configs = car_data.getJSONArray("configs");

			if (configs.length() > 0) {
				List<String> lst = new ArrayList<String>();
				for (int i = 0; i < configs.length(); i++) {
					lst.add(configs.getString(i));
				}

				// Padding to a multiple of three lets the adapter's position % 3 borders fill
				// whole rows; with 7 configs, two blank cells are added.
				infoData = addString(lst);
				mAdapter = new InfoAdapter(mySelf,
						infoData);
				gridView.setAdapter(mAdapter);
				gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				gridView_layout.setVisibility(View.VISIBLE);
			}
			
			// The six lists are cleared first so a repeated call does not append duplicate rows.
			car_tips_child_layout1.removeAllViews();
			car_tips_child_layout2.removeAllViews();
			car_tips_child_layout3.removeAllViews();
			car_tips_child_layout4.removeAllViews();
			car_tips_child_layout5.removeAllViews();
			car_tips_child_layout6.removeAllViews();
			// 车源状况信息 类别*6
							JSONArray jsonArray = car_data.getJSONArray("condition_detail");
		// condition_detail is read as six arrays in the order of the six layouts. A non-empty
		// array with fewer than six makes getJSONArray throw, which skips the images and the
		// bottom bar below.
		if (jsonArray.length() > 0) {

						// 01
						JSONArray json1 = jsonArray.getJSONArray(0);
						// First group fills the first layout with one inflated row per string.
						for (int i = 0; i < json1.length(); i++) {
							View view = inflater.inflate(
									R.layout.busi_car_status_list_item, null);
							TextView desc_txt = (TextView) view
									.findViewById(R.id.desc_txt);
							TextView status_txt = (TextView) view
									.findViewById(R.id.status_txt);

							// A row whose text contains 无, 没有 or 正常 (none, not, normal) gets the
							// no-problem marker; any other text gets the issue marker. The same
							// rule repeats for all six groups.
							if (json1.getString(i).contains("无")
									|| json1.getString(i).contains("没有")
									|| json1.getString(i).contains("正常")) {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status_none);
							} else {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status);
							}

							desc_txt.setText(json1.getString(i));
							car_tips_child_layout1.addView(view);
						}

						// 02
						JSONArray json2 = jsonArray.getJSONArray(1);
						// Second group, same rule, into the second layout; groups three to six
						// follow the same pattern.
						for (int i = 0; i < json2.length(); i++) {
							View view = inflater.inflate(
									R.layout.busi_car_status_list_item, null);
							TextView desc_txt = (TextView) view
									.findViewById(R.id.desc_txt);
							TextView status_txt = (TextView) view
									.findViewById(R.id.status_txt);

							if (json2.getString(i).contains("无")
									|| json2.getString(i).contains("没有")
									|| json2.getString(i).contains("正常")) {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status_none);
							} else {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status);
							}

							desc_txt.setText(json2.getString(i));
							car_tips_child_layout2.addView(view);
						}

						// 03
						JSONArray json3 = jsonArray.getJSONArray(2);
						for (int i = 0; i < json3.length(); i++) {
							View view = inflater.inflate(
									R.layout.busi_car_status_list_item, null);
							TextView desc_txt = (TextView) view
									.findViewById(R.id.desc_txt);
							TextView status_txt = (TextView) view
									.findViewById(R.id.status_txt);

							if (json3.getString(i).contains("无")
									|| json3.getString(i).contains("没有")
									|| json3.getString(i).contains("正常")) {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status_none);
							} else {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status);
							}
							desc_txt.setText(json3.getString(i));
							car_tips_child_layout3.addView(view);
						}

						// 04
						JSONArray json4 = jsonArray.getJSONArray(3);
						for (int i = 0; i < json4.length(); i++) {
							View view = inflater.inflate(
									R.layout.busi_car_status_list_item, null);
							TextView desc_txt = (TextView) view
									.findViewById(R.id.desc_txt);
							TextView status_txt = (TextView) view
									.findViewById(R.id.status_txt);

							if (json4.getString(i).contains("无")
									|| json4.getString(i).contains("没有")
									|| json4.getString(i).contains("正常")) {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status_none);
							} else {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status);
							}
							desc_txt.setText(json4.getString(i));
							car_tips_child_layout4.addView(view);
						}

						// 05
						JSONArray json5 = jsonArray.getJSONArray(4);
						for (int i = 0; i < json5.length(); i++) {
							View view = inflater.inflate(
									R.layout.busi_car_status_list_item, null);
							TextView desc_txt = (TextView) view
									.findViewById(R.id.desc_txt);
							TextView status_txt = (TextView) view
									.findViewById(R.id.status_txt);

							if (json5.getString(i).contains("无")
									|| json5.getString(i).contains("没有")
									|| json5.getString(i).contains("正常")) {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status_none);
							} else {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status);
							}
							desc_txt.setText(json5.getString(i));
							car_tips_child_layout5.addView(view);
						}

						// 06
						JSONArray json6 = jsonArray.getJSONArray(5);
						for (int i = 0; i < json6.length(); i++) {
							View view = inflater.inflate(
									R.layout.busi_car_status_list_item, null);
							TextView desc_txt = (TextView) view
									.findViewById(R.id.desc_txt);
							TextView status_txt = (TextView) view
									.findViewById(R.id.status_txt);

							if (json6.getString(i).contains("无")
									|| json6.getString(i).contains("没有")
									|| json6.getString(i).contains("正常")) {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status_none);
							} else {
								status_txt.setBackgroundResource(R.drawable.icon_car_detail_status);
							}
							desc_txt.setText(json6.getString(i));
							car_tips_child_layout6.addView(view);
						}

					}
					// 设置图片
					if (mProductImgsUrls.length > 0) {
						// The pager is built only when there is at least one image; otherwise the
						// whole image area is hidden.
						img_relalayout.setVisibility(View.VISIBLE);
						initImg();
					} else {
						img_relalayout.setVisibility(View.GONE);
					}

					// Draws the bottom bar for the server status; for 新推送 it falls through to the
					// countdown type set above.
					statusLoad(car_data.getString("status"), "");

		} catch (JSONException e) {
			Util.LogE("推荐车源详情异常："+e.getMessage());
		}
	
	}

	/**
	 * 类别描述组装：补空项使数量为3的倍数
	 */
	public List<String> addString(List<String> lst) {

		// Pads lst in place and returns the same list. A list of 4 grows to 5, recurses, and stops
		// at 6; an empty list or one of size 3 is returned untouched.
		if (lst.size() % 3 != 0) {
			lst.add("");
			if ((lst.size()) % 3 != 0) {
				addString(lst);
			}
		}
		return lst;
	}

	// 根据不同的状态显示底部导航
	public void statusLoad(String status, String bid_price) {
		// Chooses which bottom bar to show and what its cells say. Named statuses are matched
		// first; any other status falls through to the type in cb. A non-empty bid_price overrides
		// the price read from car_data, so a fresh bid or deal price shows without reloading. A
		// missing car_data key throws inside the try, leaving the bar half updated with the error
		// only logged.
		final int redColor = getResources().getColor(
				R.color.default_price_color);
		final int blackColor = getResources().getColor(R.color.black);
		final int blueColor = getResources().getColor(
				R.color.default_phone_color);
		final int greenColor = getResources().getColor(R.color.default_green_color);

		try {
			// Bid placed: the countdown is stopped so later ticks cannot redraw the bid button,
			// and every action stays disabled until the status changes.
			if (status.equals("已出价")) {
				details_bottom.setVisibility(View.VISIBLE);
				do_price_bottom.setVisibility(View.GONE);
				
				if (handler != null) {
					handler.removeMessages(1);
				}
				
				time_layout.setVisibility(View.GONE);
				bottom_layout_1_txt_1.setText("出价状态");
				bottom_layout_1_txt_2.setText("已出价");
				bottom_layout_1_txt_2.setTextColor(redColor);
				bottom_layout_2_txt_1.setText("我的出价");
				if (bid_price.equals("")) {
					bottom_layout_2_txt_2.setText("￥"
							+ car_data.getString("bid_price") + "万");
				} else {
					bottom_layout_2_txt_2.setText("￥" + bid_price + "万");
				}

				// The owner's phone is displayed in black under a label saying it shows after the
				// bid is accepted; tapping does nothing, since isCallPhone is false.
				bottom_layout_3_txt_1.setText("出价接受后显示");
				bottom_layout_3_txt_2.setText(car_data
						.getString("phone"));
				bottom_layout_3_txt_2.setTextColor(blackColor);

				isEntrust = false;
				isCallPhone = false;
				isPriceOrStatus = false;
				isDealPrice = false;

			} else if (status.equals("出价已接受")) {
				// Bid accepted: the phone turns blue and dialable, and bottom_layout_1 invites the
				// dealer to submit the deal price.
				details_bottom.setVisibility(View.VISIBLE);
				do_price_bottom.setVisibility(View.GONE);
				
				
				bottom_layout_1_txt_1.setText("交易已完成？");
				bottom_layout_1_txt_2.setText("提交成交价");
				bottom_layout_1_txt_2.setTextColor(greenColor);
				bottom_layout_2_txt_1.setText("我的出价");
				bottom_layout_2_txt_2.setText("￥"
						+ car_data.getString("bid_price") + "万");
				bottom_layout_3_txt_1.setText(car_data.getString("contact"));
				bottom_layout_3_txt_2.setText(car_data
						.getString("phone"));
				bottom_layout_3_txt_2.setTextColor(blueColor);

				isEntrust = false;
				isCallPhone = true;
				isPriceOrStatus = false;
				isDealPrice = true;
			} else if (status.equals("交易完成")) {

				// Deal done by this dealer: both the bid and the deal price are shown. After a
				// submission, the bid_price argument carries the submitted deal price.
				details_bottom.setVisibility(View.VISIBLE);
				do_price_bottom.setVisibility(View.GONE);
				
				bottom_layout_1_txt_1.setText("出价状态");
				bottom_layout_1_txt_2.setText("交易结束");
				bottom_layout_1_txt_2.setTextColor(redColor);
				bottom_layout_2_txt_1.setText("我的出价");
				bottom_layout_2_txt_2.setText("￥"
						+ car_data.getString("bid_price") + "万");
				bottom_layout_3_txt_1.setText("我的成交价");
				
				if (bid_price.equals("")) {
					bottom_layout_3_txt_2.setText("￥"
							+ car_data.getString("deal_price") + "万");
				}else{
					bottom_layout_3_txt_2.setText("￥"
							+ bid_price + "万");
				}

				bottom_layout_3_txt_2.setTextColor(redColor);

				isEntrust = false;
				isCallPhone = false;
				isPriceOrStatus = false;
				isDealPrice = false;

			} else if (status.equals("交易结束")) {
				// Deal closed by someone else: this dealer's bid and the other deal price are
				// shown, both in red.
				details_bottom.setVisibility(View.VISIBLE);
				do_price_bottom.setVisibility(View.GONE);
				
				bottom_layout_1_txt_1.setText("出价状态");
				bottom_layout_1_txt_2.setText("交易结束");
				bottom_layout_1_txt_2.setTextColor(redColor);
				bottom_layout_2_txt_1.setText("我的出价");
				bottom_layout_2_txt_2.setText("￥"
						+ car_data.getString("bid_price") + "万");
				bottom_layout_2_txt_2.setTextColor(redColor);
				bottom_layout_3_txt_1.setText("他人成交价");
				bottom_layout_3_txt_2.setText("￥"
						+ car_data.getString("deal_price") + "万");
				bottom_layout_3_txt_2.setTextColor(redColor);

				isEntrust = false;
				isCallPhone = false;
				isPriceOrStatus = false;
				isDealPrice = false;

			} else if (status.equals("车源失效")) {
				// Expired: the price bar is shown with the evaluation price and an expired button,
				// and the countdown stops.
				details_bottom.setVisibility(View.GONE);
				do_price_bottom.setVisibility(View.VISIBLE);
				gpj_price_txt.setText("￥"+mEvalPrice+"万");
				if (handler != null) {
					handler.removeMessages(1);
				}
				
				do_price_btn
						.setBackgroundResource(R.drawable.busi_no_click_button_bg);
				do_price_btn.setText("已过期");

				isEntrust = false;
				isCallPhone = false;
				isPriceOrStatus = false;
				isCallPhone = false;

			}else if (cb.getType()==3||cb.getType()==2) {
				// Before the auction opens (types 3 and 2), the button offers an entrusted bid,
				// and isEntrust passes that on to the bid screen.
				details_bottom.setVisibility(View.GONE);
				do_price_bottom.setVisibility(View.VISIBLE);
				
				gpj_price_txt.setText("￥"+mEvalPrice+"万");
				
				do_price_btn
						.setBackgroundResource(R.drawable.busi_register_btn);
				do_price_btn.setText("委托出价");

				isEntrust = true;
				isCallPhone = false;
				isPriceOrStatus = true;
				isCallPhone = false;

			} else if (cb.getType()==1) {
				// Open auction, so this is a normal bid. The handler calls this method every
				// second in this state and re-applies the same values.
				details_bottom.setVisibility(View.GONE);
				do_price_bottom.setVisibility(View.VISIBLE);
				
				gpj_price_txt.setText("￥"+mEvalPrice+"万");
				
				do_price_btn
						.setBackgroundResource(R.drawable.busi_register_btn);
				do_price_btn.setText("我要出价");

				isEntrust = false;
				isCallPhone = false;
				isPriceOrStatus = true;
				isCallPhone = false;

			} else if (cb.getType()==0) {
				// Type 0 is an expired countdown. It looks like 车源失效 but is reached through cb
				// rather than through a server status.
				details_bottom.setVisibility(View.GONE);
				do_price_bottom.setVisibility(View.VISIBLE);
				
				gpj_price_txt.setText("￥"+mEvalPrice+"万");
				
				if (handler != null) {
					handler.removeMessages(1);
				}
				
				do_price_btn
						.setBackgroundResource(R.drawable.busi_no_click_button_bg);
				do_price_btn.setText("已过期");

				isEntrust = false;
				isCallPhone = false;
				isPriceOrStatus = false;
				isCallPhone = false;
			}
		} catch (Exception e) {
			Util.LogE("判断底部导航异常："+e.getMessage());
		}
	}

	/**
	 * 初始化图片
	 */
	public void initImg() {
		// Builds one full-width image page per URL plus a matching dot, then attaches a fresh
		// pager adapter. The only call shown is from updateView, after it has checked that URLs
		// exist.
		pageViews = new ArrayList<View>();
		for (int i = 0; i < mProductImgsUrls.length; i++) {
			ImageView iv = new ImageView(mySelf);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.FILL_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(lp);
			// The URL is kept in the tag so the loop below can load each page's image.
			iv.setTag(mProductImgsUrls[i]);
			// Any page opens the gallery with the whole URL array; the tapped position is not
			// passed.
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mProductImgsUrls != null && mProductImgsUrls.length > 0) {
						Intent intent = new Intent();
						intent.putExtra("imgurls", mProductImgsUrls);
						intent.setClass(mySelf, ImageGallery.class);
						startActivity(intent);
					}
				}
			});
			pageViews.add(iv);
		}

		// Dots from an earlier call are dropped so indices keep matching pageViews.
		guideImageList.clear();
		flyPagerGuidLayout.removeAllViews();

		for (View iv : pageViews) {
			ImageUtil.setImageSource((ImageView) iv, iv.getTag().toString());
			ImageView guideIv = new ImageView(mySelf);
			guideIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ActionBar.LayoutParams guideIvIp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			guideIv.setLayoutParams(guideIvIp);
			guideIv.setImageResource(R.drawable.page_indicator);
			guideImageList.add(guideIv);
			flyPagerGuidLayout.addView(guideIv);
		}

		// The first dot starts focused, matching the page the pager shows first.
		if (guideImageList.size() > 0) {
			guideImageList.get(0)
					.setImageResource(R.drawable.page_indicator_focused);
		}

		if (guideImageList.size() == 0) {
			flyPagerGuidLayout.setVisibility(View.GONE);
		} else {
			flyPagerGuidLayout.setVisibility(View.VISIBLE);
		}

		// The listener is set before the adapter, and a new adapter each call picks up the rebuilt
		// pageViews count.
		initViewPager();
		viewPager.setAdapter(new GuidePageAdapter());
	}

	/**
	 * Sets the page-change animation duration to 1000 through Util, hooks the dot listener, and
	 * marks page 0 selected by calling the listener directly, since setting a listener does not
	 * fire it.
	 */
	private void initViewPager() {
		Util.flySetViewPagerDuration(viewPager, 1000);
		viewPager.setOnPageChangeListener(mOnPageChangeListener);
		if (pageViews.size() > 0) {
			mOnPageChangeListener.onPageSelected(0);
		}
	}

	/**
	 * ViewPager 滑动监听事件
	 */
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// With no dots, nothing happens; otherwise every dot but the selected one reverts to
			// the plain image.
			if (guideImageList.size() > 0) {
				for (int i = 0; i < guideImageList.size(); i++) {
					if (position != i) {
						guideImageList.get(i).setImageResource(
								R.drawable.page_indicator);
						guideImageList.get(i).refreshDrawableState();
					}
				}
				// The dots and pages are built from the same list, so position is always below the dot
				// count.
				guideImageList.get(position).setImageResource(
						R.drawable.page_indicator_focused);
				guideImageList.get(position).refreshDrawableState();
			}
		}
	};

	// 滚动图片适配器
	class GuidePageAdapter extends PagerAdapter {
		/**
		 * Serves the prebuilt pageViews as pages, and each page view is its own key object.
		 */
		int mCount;

		GuidePageAdapter() {
			// The count is fixed at construction, so after pageViews changes a new adapter must be
			// set, as initImg does.
			mCount = pageViews.size();
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself, so identity is the match.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			// A position past the current list is ignored.
			if (position < pageViews.size()) {
				((ViewPager) view).removeView(pageViews.get(position));
			}
		}

		@Override
		public Object instantiateItem(View view, int position) {
			// Any exception from addView is swallowed, and the view is still returned as the page
			// key.
			try {
				((ViewPager) view).addView(pageViews.get(position), 0);
			} catch (Exception e) {
			}
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState receives nothing from this adapter.
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}

	}

	/**
	 * Fills the config grid; empty padding strings render as blank cells.
	 */
	public class InfoAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<String> data;
		public InfoAdapter(Context c, List<String> data) {
			this.mContext = c;
			this.data = data;
			this.mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			// Returns null instead of throwing for an index outside the list.
			Object o = null;
			try {
				o = data.get(position);
			}
			catch (Exception e){
				Util.LogE("异常"+e);
			}
			return o;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			String str = data.get(position);
			ViewHolder holder;
			// Holder reuse: a recycled cell keeps its looked-up children in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_recmdcar_info_item, null);
				holder = new ViewHolder();
				holder.info_txt = (TextView) convertView
						.findViewById(R.id.info_txt);
				holder.list_item = (LinearLayout) convertView
						.findViewById(R.id.list_item);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The first cell of each row of three gets only a bottom border and the others a left
			// and bottom border, which draws the column dividers; this depends on the list being
			// padded to whole rows.
			if (position % 3 == 0) {
				holder.list_item
						.setBackgroundResource(R.drawable.listview_item_border_bottom);
			} else {
				holder.list_item
						.setBackgroundResource(R.drawable.listview_item_border_left_bottom);
			}

			holder.info_txt.setText(str);
			// Padding cells get a transparent icon; real configs get the check icon.
			if(str.equals("")){
				holder.img.setBackgroundResource(R.drawable.trans);
			}else{
				holder.img.setBackgroundResource(R.drawable.icon_choose);
			}
			
			return convertView;
		}

	}

	/**
	 * Looked-up children of one grid cell, stored in that cell's tag.
	 */
	private static class ViewHolder {
		public ImageView img;
		public LinearLayout list_item;
		public TextView info_txt;
	}

	/**
	 * Countdown driver. Each message 1 reads cb, updates the timer view, may move cb to the next
	 * type, and may post the next tick a second later. Type 3 waits in grey while more than two
	 * hours remain, type 2 waits in blue, type 1 counts the open auction down in red, and type 0
	 * is expired.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:

				boolean isContinue = false;
				final int blueColor = mySelf.getResources().getColor(
						R.color.default_phone_color);
				final int grayColor=mySelf.getResources().getColor(
						R.color.default_txt_gray_big_color);
				final int redColor=mySelf.getResources().getColor(
						R.color.default_price_color);
				long miao = cb.getMiao();
				// Type 3 with more than 2 × 60 × 60 × 1000 = 7,200,000 ms left shows the start
				// time in grey and takes one second off.
				if (cb.getType()==3 && cb.getMiao() > 2 * 60L * 60L * 1000L) {
					try {
						cb.getTimeIv().setBackgroundResource(
								R.drawable.icon_rec_time_gray);
						cb.getTimeTv().setTextColor(grayColor);
						cb.getTimeTv().setText(df2.format(df.parse(cb.getStartTime()))+" 开始");
						isContinue = true;
						miao = miao - 1000L;
						cb.setMiao(miao);
						cb.setType(3);
					} catch (Exception e) {
						Util.LogE("异常："+e);
					}
					time_layout.setVisibility(View.VISIBLE);
				} else if (cb.getType()==2 && cb.getMiao() > 1000L) {
					// Type 2 with more than one second left gets the same display in blue.
					try {
						cb.getTimeIv().setBackgroundResource(R.drawable.icon_rec_time_blue);				
						cb.getTimeTv().setTextColor(blueColor);
						cb.getTimeTv().setText(df2.format(df.parse(cb.getStartTime()))+" 开始");
						isContinue = true;
						miao = miao - 1000L;
						cb.setMiao(miao);
						cb.setType(2);
					} catch (Exception e) {
						Util.LogE("异常："+e);
					}
					time_layout.setVisibility(View.VISIBLE);
				} else if (cb.getType()==3 && cb.getMiao() <= 2 * 60L * 60L * 1000L){
					// Type 3 at two hours or less switches to type 2 without redrawing; the blue
					// display appears on the next tick.
					isContinue = true;
					miao = miao - 1000L;
					cb.setMiao(miao);
					cb.setType(2);
				}else if(cb.getType()==2 && cb.getMiao() <=  1000L){
					// Waiting is over, so miao restarts as the full duration and the open phase
					// begins: 30 minutes becomes 30 × 60 × 1000 = 1,800,000 ms.
					isContinue = true;
					cb.setMiao(cb.getLongTime()*60*1000L);
					cb.setType(1);
				}else if(cb.getType()==1 && cb.getMiao() <=  0L){
					// The open phase reached zero: show expired and redraw the bar, with no
					// further tick posted.
					cb.getTimeIv().setBackgroundResource(
							R.drawable.icon_clockcrash);
					cb.getTimeTv().setTextColor(grayColor);
					cb.getTimeTv().setText("车源失效 ");
					isContinue = false;
					cb.setType(0);
					
					time_layout.setVisibility(View.GONE);
					statusLoad("车源失效","");
				}else if (cb.getType()==1 && cb.getMiao() > 0L) {
					// Open phase: subtract a second, then display, so 1,800,000 shows as 00:29:59
					// on the first tick. statusLoad with 新推送 falls through to the type-1 bid
					// button.
					cb.getTimeIv().setBackgroundResource(
							R.drawable.icon_rec_time_red);
					cb.getTimeTv().setTextColor(redColor);
					isContinue = true;
					miao = miao - 1000L;
					cb.setMiao(miao);
					cb.setType(1);
					cb.getTimeTv().setText(
							getShowTime(miao));
					time_layout.setVisibility(View.VISIBLE);
					
					statusLoad("新推送","");
				} else {
					// Everything else ends as expired, including the type-0 tick that updateView
					// posts for an ended auction.
					cb.getTimeIv().setBackgroundResource(
							R.drawable.icon_clockcrash);
					cb.getTimeTv().setTextColor(grayColor);
					cb.getTimeTv().setText("车源失效 ");
					isContinue = false;
					cb.setType(0);
					
					time_layout.setVisibility(View.GONE);
					statusLoad("车源失效","");
				}

				// The loop stops only because no branch asked to reschedule. statusLoad also
				// removes pending what 1 messages once a bid is placed or the car expires, and
				// onDestroy when the page goes.
				if (isContinue) {
					Message message = handler.obtainMessage(1);
					handler.sendMessageDelayed(message, 1000);
				}

				break;
			}

		}
	};
	
	/**
	 * Formats milliseconds as zero-padded HH:MM:SS: 3,725,000 ms gives 1 h, 2 min and 5 s, so
	 * "01:02:05". Hours above 99 print all their digits, and a value from -999 to 0 shows
	 * 00:00:00, since the divisions truncate toward zero.
	 */
	private String getShowTime(long diff) {
		long time_1hour = 1000 * 60 * 60;
		long time_1min = 1000 * 60;

		long l_hour = diff / time_1hour;
		long l_min = (diff - l_hour * time_1hour) / time_1min;
		long l_sec = (diff - l_hour * time_1hour - l_min * time_1min) / 1000;

		String s_hour, s_min, s_sec;
		if (l_hour <= 9) {
			s_hour = "0" + l_hour;
		} else {
			s_hour = l_hour + "";
		}

		if (l_min <= 9) {
			s_min = "0" + l_min;
		} else {
			s_min = l_min + "";
		}

		if (l_sec <= 9) {
			s_sec = "0" + l_sec;
		} else {
			s_sec = l_sec + "";
		}

		return s_hour + ":" + s_min + ":" + s_sec;
	}

	/**
	 * Returning true without inflating anything leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * 推送与统计的生命周期回调
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Each call here has a counterpart in onPause, made in reverse order.
		XGPushManager.onActivityStarted(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		XGPushManager.onActivityStoped(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown stops with the page.
		handler.removeMessages(1);
	}
}
