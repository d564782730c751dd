/*
 * Builds buy-car conditions from a brand and model, a price range, a year range, an area and a
 * mileage range, sends each one through UserManager, and lists the saved ones with a delete button
 * per row. onCreate loads the existing list first. One popup with two number pickers serves price,
 * year and mileage. Each tap on one of those buttons resets the pickers' ranges and rebinds the
 * popup's Complete handler. btn_status tracks which buttons hold a value, and tapping a filled
 * button clears it. Brand and area come back from other activities through onActivityResult, keyed
 * by REQUEST_BRAND and REQUEST_CITY.
 */
package com.vallerio.gongpingjia.activity.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.category.CategoryActivity;
import com.vallerio.gongpingjia.activity.search.CityActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are inflated with a null parent here, for the popup content and the list rows, so the lint
 * warning about that is suppressed for the class.
 */
@SuppressLint("InflateParams")
public class CarFilterActivity extends BaseActivity {

	private CarFilterActivity mySelf = this; // 自己
	private LayoutInflater inflater; // 定义一个LayoutInflater填充器对象
	private LoadingDialog loadingDialog; // loading进度条

	private Button mBackImg = null;

	private Button filterBrand = null;// 品牌
	private Button filterPrice = null; // 价格
	private Button filterYear = null; // 年份
	private Button filterLocation = null; // 位置
	private Button filterMile = null; // 里程
	private Button filterAdd = null; // 添加

	/* 判断是否输入条件，true表示已经输入 *///"品牌", "价格", "年份", "区域", "里程"
	private boolean[] btn_status = new boolean[5];

	/**
	 * These two pickers are shared by the price, year and mileage filters. Each filter's range for
	 * maxPicker is one entry longer than minPicker's, so max can always sit one step above min.
	 */
	private NumberPicker minPicker = null;
	private NumberPicker maxPicker = null;
	/**
	 * Stays the same instance for the whole activity. It is reshown for each range filter, and
	 * only its Complete handler changes.
	 */
	private PopupWindow mPopupWindow = null;

	private ListView mListView = null;
	private filterAdapter mAdapter = null;
	private ProgressBar mProgressBar = null;

	/**
	 * These are null before a brand is ever picked and "" after the brand button is cleared. Both
	 * forms are passed to AddBuyCarCondition as they are.
	 */
	private String brandSlug = null; // 品牌slug
	private String brandName = null; // 品牌名称
	private String modelSlug = null; // 车型slug
	private String modelName = null; // 车型名称
	private String minYear = null; // 年份最小值
	private String maxYear = null; // 年份最大值
	private String minPrice = null; // 价格最小值
	private String maxPrice = null; // 价格最大值
	private String minMile = null; // 里程最小值
	private String maxMile = null; // 里程最大值

	/**
	 * The add handler only sends a condition when both prov and city are non-empty, so these start
	 * as "" rather than null.
	 */
	private String prov = ""; // 城市省份
	private String city = ""; // 城市名称

	private UserManager mUserManager = null;

	/**
	 * The request codes let onActivityResult tell a city result from a brand result.
	 */
	private final int REQUEST_CITY = 0X1; // 位置

	private final int REQUEST_BRAND = 0X2; // 品牌

	private void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		// INVISIBLE rather than GONE keeps the bar's space in the layout.
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_car_filter);
		initBase(mySelf);

		inflater = LayoutInflater.from(this);

		/* UI初始化 */
		mBackImg = (Button) findViewById(R.id.backImg);
		filterBrand = (Button) findViewById(R.id.filterBrand);
		filterPrice = (Button) findViewById(R.id.filterPrice);
		filterYear = (Button) findViewById(R.id.filterYear);
		filterLocation = (Button) findViewById(R.id.filterLocation);
		filterMile = (Button) findViewById(R.id.filterMile);
		filterAdd = (Button) findViewById(R.id.filterAdd);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBarCenter);
		mListView = (ListView) findViewById(R.id.conditionListView);

		/* popupWindow初始化 */
		View popupView = inflater.inflate(R.layout.range_seekbar, null);
		Button btnComplete = (Button) popupView.findViewById(R.id.complete);// 完成按钮
		minPicker = (NumberPicker) popupView.findViewById(R.id.minpicker);
		maxPicker = (NumberPicker) popupView.findViewById(R.id.maxpicker);
		minPicker.setFocusable(true);
		minPicker.setFocusableInTouchMode(true);
		maxPicker.setFocusable(true);
		maxPicker.setFocusableInTouchMode(true);
		// The last argument makes the popup focusable, so the pickers inside it can take focus and
		// the back key reaches it.
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		// On older Android releases a PopupWindow without a background does not close on outside
		// touches or on back, even with outside-touchable set.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
		mPopupWindow.getContentView().setFocusable(true);// 设置PopupWindow可获得焦点
		mPopupWindow.getContentView().setFocusableInTouchMode(true);// 设置PopupWindow可响应键盘
		mPopupWindow.setAnimationStyle(R.style.anim_menu_bottombar);// 设置动画

		/* 位置按钮默认设为已输入 */
		btn_status[3] = true;

		/* 已经输入的条件列表 */
		mConditionList = new ArrayList<ConditionData>();

		mUserManager = new UserManager(this);

		// mConditionList must exist before the adapter is attached, because getCount reads its
		// size.
		mAdapter = new filterAdapter();
		mListView.setAdapter(mAdapter);

		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		// The loading dialog stays up until one of the two callbacks dismisses it. On success,
		// initData appends the server rows and the list is then refreshed.
		mUserManager.CayBuyConditionList(new UserManager.OnBuyCarConditionListResponse() {

			@Override
			public void onListSuccess(JSONObject json) {
				initData(json);
				mAdapter.notifyDataSetChanged();
				loadingDialog.dismiss();
			}

			@Override
			public void onListError(String errorMessage) {
				loadingDialog.dismiss();
				showTips(4, errorMessage);
			}
		});

		/* minPicker滑动事件 */
		NumberPicker.OnValueChangeListener minListener = new NumberPicker.OnValueChangeListener() {
			@Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// This keeps max strictly above min. For example, with max at 15, sliding min to
				// 15 first leaves max alone and then the equality check moves max to 16. Sliding
				// min to 20 sets max to 20, and the equality check then bumps it to 21.
				if (newVal > maxPicker.getValue())
					maxPicker.setValue(newVal);
				if (newVal == maxPicker.getValue())
					maxPicker.setValue(newVal + 1);
			}
		};
		/* maxPicker滑动事件 */
		NumberPicker.OnValueChangeListener maxListener = new NumberPicker.OnValueChangeListener() {
			@Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// If max drops below min, min is pulled down to it. The equality check then moves
				// max back up by one. For example, with min at 10, sliding max to 8 sets min to 8
				// and max to 9.
				if (newVal < minPicker.getValue())
					minPicker.setValue(newVal);
				if (newVal == minPicker.getValue())
					maxPicker.setValue(newVal + 1);
			}
		};

		/* 品牌点击事件 */
		filterBrand.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The button acts as a toggle. When a brand is held, a tap wipes all four brand
				// and model fields. Otherwise it opens the category chooser.
				if (btn_status[0]) {
					brandName = null;
					brandSlug = null;
					modelName = null;
					modelSlug = null;
					filterBrand.setBackgroundResource(R.drawable.brand_button);
					filterBrand.setText("");
					btn_status[0] = false;
					brandName = "";
					brandSlug = "";
					modelName = "";
					modelSlug = "";
				} else {
					// The chooser only opens when the application reports it is ready. Otherwise
					// the tap does nothing.
					if (((GPJApplication) getApplication()).getReady()) {
						Intent intent = new Intent();
						intent.putExtra("isNotNeedDetail", true);
						intent.setClass(CarFilterActivity.this, CategoryActivity.class);
						startActivityForResult(intent, REQUEST_BRAND);
					}
				}
			}
		});

		/* 点击价格事件 */
		filterPrice.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (btn_status[1]) {
					minPrice = null;
					maxPrice = null;
					filterPrice.setBackgroundResource(R.drawable.price_button);
					filterPrice.setText("");
					btn_status[1] = false;
					minPrice = "";
					maxPrice = "";
				} else {
					// The previous filter's labels are removed first, so they are not paired with
					// the new range while it changes.
					minPicker.setDisplayedValues(null);
					maxPicker.setDisplayedValues(null);
					// The price index runs from 0 to 72 for min and 0 to 73 for max. The defaults
					// are 0 and 15, which getPriceString turns into 1 and 16.
					minPicker.setMaxValue(72);
					minPicker.setMinValue(0);
					minPicker.setDisplayedValues(getResources().getStringArray(R.array.priceArray));
					minPicker.setValue(0);
					maxPicker.setMinValue(0);
					maxPicker.setMaxValue(73);
					maxPicker.setDisplayedValues(getResources().getStringArray(R.array.priceArray));
					maxPicker.setValue(15);
					/* 设置滑动监听事件 */
					minPicker.setOnValueChangedListener(minListener);
					maxPicker.setOnValueChangedListener(maxListener);
					/* 显示popupWindow */
					mPopupWindow.showAtLocation((View) findViewById(R.id.layout_root), Gravity.BOTTOM, 0, 0);

					/* 设置按钮的显示及其点击事件 */
					btnComplete.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							// The Complete handler is replaced on every open, so it writes to
							// whichever filter opened the popup last. Picker indexes become price
							// strings here. For example, indexes 0 and 15 give "1" and "16".
							minPrice = getPriceString(minPicker.getValue());
							maxPrice = getPriceString(maxPicker.getValue());
							filterPrice.setBackgroundResource(R.drawable.c_button_bg);
							filterPrice.setText(minPrice + "万" + "\n" + maxPrice + "万");
							btn_status[1] = true;
							mPopupWindow.dismiss();
						}
					});
				}
			}
		});

		/* 年款点击事件 */
		filterYear.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (btn_status[2]) {
					minYear = null;
					maxYear = null;
					filterYear.setBackgroundResource(R.drawable.year_button);
					filterYear.setText("");
					btn_status[2] = false;
					minYear = "";
					maxYear = "";
				} else {
					minPicker.setDisplayedValues(null);
					maxPicker.setDisplayedValues(null);
					// The year index runs from 0 to 14 for min and 0 to 15 for max. The defaults
					// 12 and 15 show as 2011 and 2014.
					minPicker.setMaxValue(14);
					minPicker.setMinValue(0);
					minPicker.setDisplayedValues(getResources().getStringArray(R.array.yearArray));
					minPicker.setValue(12);
					maxPicker.setMinValue(0);
					maxPicker.setMaxValue(15);
					maxPicker.setDisplayedValues(getResources().getStringArray(R.array.yearArray));
					maxPicker.setValue(15);
					/* 设置滑动监听事件 */
					minPicker.setOnValueChangedListener(minListener);
					maxPicker.setOnValueChangedListener(maxListener);
					/* 显示popupWindow */
					mPopupWindow.showAtLocation((View) findViewById(R.id.layout_root), Gravity.BOTTOM, 0, 0);

					/* 设置按钮的显示及其点击事件 */
					btnComplete.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							// Each index is offset by 1999 to get the year, so index 12 gives
							// 2011.
							minYear = String.valueOf(minPicker.getValue() + 1999);
							maxYear = String.valueOf(maxPicker.getValue() + 1999);
							filterYear.setBackgroundResource(R.drawable.c_button_bg);
							filterYear.setText(minYear + "年" + "\n" + maxYear + "年");
							btn_status[2] = true;
							mPopupWindow.dismiss();
						}
					});
				}
			}
		});

		/* 点击收车位置事件 */
		filterLocation.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clearing the area empties prov and city, and the add handler then refuses to
				// send.
				if (btn_status[3]) {
					filterLocation.setBackgroundResource(R.drawable.location_button);
					filterLocation.setText("");
					btn_status[3] = false;
					prov = "";
					city = "";
				} else {
					if (GPJApplication.getInstance().getReady()) {
						Intent intent = new Intent();
						intent.putExtra("needProvince", false);
						intent.setClass(CarFilterActivity.this, CityActivity.class);
						startActivityForResult(intent, REQUEST_CITY);
					}
				}
			}
		});

		/* 里程点击事件 */
		filterMile.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (btn_status[4]) {
					minMile = null;
					maxMile = null;
					filterMile.setBackgroundResource(R.drawable.mile_button);
					filterMile.setText("");
					btn_status[4] = false;
					minMile = "";
					maxMile = "";
				} else {
					minPicker.setDisplayedValues(null);
					maxPicker.setDisplayedValues(null);
					// The mileage index runs from 0 to 29 for min and 0 to 30 for max, with
					// defaults 0 and 11.
					minPicker.setMaxValue(29);
					minPicker.setMinValue(0);
					minPicker.setDisplayedValues(getResources().getStringArray(R.array.mileArray));
					minPicker.setValue(0);
					maxPicker.setMinValue(0);
					maxPicker.setMaxValue(30);
					maxPicker.setDisplayedValues(getResources().getStringArray(R.array.mileArray));
					maxPicker.setValue(11);
					/* 设置滑动监听事件 */
					minPicker.setOnValueChangedListener(minListener);
					maxPicker.setOnValueChangedListener(maxListener);
					/* 显示popupWindow */
					mPopupWindow.showAtLocation((View) findViewById(R.id.layout_root), Gravity.BOTTOM, 0, 0);

					/* 设置按钮的显示及其点击事件 */
					btnComplete.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							// Unlike price, the mileage value sent is the raw picker index.
							minMile = String.valueOf(minPicker.getValue());
							maxMile = String.valueOf(maxPicker.getValue());
							filterMile.setBackgroundResource(R.drawable.c_button_bg);
							filterMile.setText(minMile + "万" + "\n" + maxMile + "万");
							btn_status[4] = true;
							mPopupWindow.dismiss();
						}
					});
				}
			}
		});

		/* 点击添加事件 */
		filterAdd.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				String year_range = null;
				String price_range = null;
				String mile_range = null;
				// Each range becomes a query fragment such as "&year_range=2011-2014", or stays
				// null when its min or max is null or cleared ("").
				if (minYear != null && maxYear != null && !minYear.equals(""))
					year_range = "&year_range=" + minYear + "-" + maxYear;
				if (minPrice != null && maxPrice != null && !minPrice.equals(""))
					price_range = "&price_range=" + minPrice + "-" + maxPrice;
				if (minMile != null && maxMile != null && !minMile.equals(""))
					mile_range = "&mileage_range=" + minMile + "-" + maxMile;

				// Area is the only required filter. Without it, no request is made and a tip asks
				// the user to choose one.
				if (!prov.equals("") && !city.equals("")) {
					loadingDialog = new LoadingDialog(mySelf, "添加收车条件...");
					loadingDialog.show();
					
					// Any range left unset goes in as null, and the brand and model slugs go in as
					// null or "".
					mUserManager.AddBuyCarCondition(prov, city, brandSlug, modelSlug, price_range, year_range, mile_range, new UserManager.OnAddBuyCarConditionResponse() {
						
						@Override public void onAddSuccess(String con_id, String condition) {
							loadingDialog.dismiss();
							// The server's con_id is kept with the row, so a later delete can name
							// this condition.
							ConditionData item = new ConditionData();
							item.con_id = con_id;
							item.condition = condition;
							mConditionList.add(item);
							mAdapter.notifyDataSetChanged();
							
							filterLocation.setBackgroundResource(R.drawable.location_button);
							filterLocation.setText("");
							filterBrand.setBackgroundResource(R.drawable.brand_button);
							filterBrand.setText("");
							filterPrice.setBackgroundResource(R.drawable.price_button);
							filterPrice.setText("");
							filterYear.setBackgroundResource(R.drawable.year_button);
							filterYear.setText("");
							filterMile.setBackgroundResource(R.drawable.mile_button);
							filterMile.setText("");
							
							/* 全部清空 */
							brandName = "";
							brandSlug = "";
							modelName = "";
							modelSlug = "";
							prov = "";
							city = "";
							// The ranges go back to null and the brand and area back to "", which
							// matches how each field is tested when the next condition is added.
							minYear = null;
							maxYear = null;
							minPrice = null;
							maxPrice = null;
							minMile = null;
							maxMile = null;
							// The blank buttons open their pickers again at one tap.
							btn_status = new boolean[5];
							showTips(3, "添加成功");
						}
						
						@Override public void onAddError(String errorMessage) {
							loadingDialog.dismiss();
							showTips(4, errorMessage);
						}
					});
				}
				else
					showTips(2, "请选择区域");
			}
		});

		mBackImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finshActivity();
			}
		});
	}

	/**
	 * Results are only applied on RESULT_OK. A cancelled chooser leaves the button and its status
	 * as they were.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CITY:
			if (resultCode == RESULT_OK) {
				// The chosen province and city fill the fields that the add handler requires.
				this.prov = data.getExtras().getString("prov");
				this.city = data.getExtras().getString("city");
				filterLocation.setBackgroundResource(R.drawable.c_button_bg);
				filterLocation.setText(prov + "\n" + city);
				btn_status[3] = true;
			}
			break;
		case REQUEST_BRAND:
			if (resultCode == RESULT_OK) {
				this.brandName = data.getExtras().getString("brandName");
				this.brandSlug = data.getExtras().getString("brandSlug");
				this.modelName = data.getExtras().getString("modelName");
				this.modelSlug = data.getExtras().getString("modelSlug");
				filterBrand.setBackgroundResource(R.drawable.c_button_bg);
				// The brand button shows the model name, not the brand name.
				filterBrand.setText(modelName);
				btn_status[0] = true;
			}
			break;
		}
	}

	/**
	 * Nothing is added to the menu, so it shows no items.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The page's pause is reported to the Umeng analytics SDK, which expects it to be paired with
	 * the onResume report below.
	 */
	@Override public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	

	/* 根据价格值获得中文价格 */
	String getPriceString(int x) {
		// The picker index maps to a price through piecewise steps. Index 30 gives 30*2-28 = 32.
		// Index 55 gives 55*5-175 = 100. Index 67 gives 67*10-470 = 200. Index 70 gives
		// 70*100-6500 = 500. Index 73, which only maxPicker can reach, returns "999".
		if (x >= 0 && x <= 29) // 1-30
			return String.valueOf(x + 1);
		else if (x <= 49) // 32-70
			return String.valueOf(x * 2 - 28);
		else if (x <= 59) // 75-120
			return String.valueOf(x * 5 - 175);
		else if (x <= 67) // 130-200
			return String.valueOf(x * 10 - 470);
		else if (x <= 72) // 300-700
			return String.valueOf(x * 100 - 6500);
		else
			return "999";
	} 

	/* 收车条件列表初始化 */
	List<ConditionData> mConditionList = null;

	/**
	 * Appends each con_id and condition from the "car_condition" array to mConditionList. If the
	 * JSON is bad, parsing stops at the first error and the rows already added are kept.
	 */
	public void initData(JSONObject json) {
		try {
			JSONArray car_condition = json.getJSONArray("car_condition");
			for (int i = 0; i < car_condition.length(); i++) {
				ConditionData mConditionData = new ConditionData();
				mConditionData.con_id = car_condition.getJSONObject(i).getString("con_id");
				mConditionData.condition = car_condition.getJSONObject(i).getString("condition");
				mConditionList.add(mConditionData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/* 收车条件列表适配器 */
	public class filterAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Only getCount and getView carry data. getItem and getItemId return fixed
			// placeholders.
			return mConditionList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override 
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row position is captured, so the delete button of this row removes this row's
			// entry.
			final int index = position;
			ConditionViewHolder holder = null;
			// Recycled rows reuse their holder. The text and the delete handler are rebound on
			// every call, so a reused row never keeps the previous position.
			if (convertView == null) {
				convertView = LayoutInflater.from(CarFilterActivity.this).inflate(R.layout.list_condition_item, null);
				holder = new ConditionViewHolder();

				holder.condition = (TextView) convertView.findViewById(R.id.condition);
				holder.delete = (Button) convertView.findViewById(R.id.deleteButton);

				convertView.setTag(holder);
			} else {
				holder = (ConditionViewHolder) convertView.getTag();
			}

			holder.condition.setText(mConditionList.get(position).condition);

			/* 点击事件 */
			holder.delete.setOnClickListener(new View.OnClickListener() {
				// The server is asked to cancel the condition by its con_id. The callbacks only
				// dismiss the dialog and show a tip.
				public void onClick(View v) {
					loadingDialog = new LoadingDialog(mySelf, "取消收车条件...");
					loadingDialog.show();
					
					mUserManager.CancelBuyCarCondition(mConditionList.get(index).con_id, new UserManager.OnCancelBuyCarCondition() {
						
						@Override public void onCancelSuccess() {
							loadingDialog.dismiss();
							showTips(3, "已取消");
						}
						@Override public void onCancelError(String errorMessage) {
							loadingDialog.dismiss();
							showTips(4, errorMessage);
						}
					});
					// The row is removed from the list right away, before the server answers and
					// whatever it answers.
					mConditionList.remove(index);
					mAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}

		public final class ConditionViewHolder {
			TextView condition = null;
			Button delete = null;
		}

	}
	/**
	 * Holds one saved condition: the server id used for cancelling, and the text shown in the row.
	 */
	public class ConditionData {
		public String con_id = null;
		public String condition = null;
	}
}
