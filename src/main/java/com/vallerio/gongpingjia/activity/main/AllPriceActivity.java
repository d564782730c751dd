/*
 * Shows other listings' prices for the same car and compares each one with the user's own price.
 * onCreate reads the car's details from the intent extras and hides both the list and the
 * empty-state image. It then shows a loading dialog and asks UserManager for comparison prices. A
 * successful reply goes to updateView, which parses the "car_list" array into ComparePrice objects
 * and copies them into the list the adapter reads. The adapter colours each row by comparing that
 * listing's price with the price extra. Tapping a row opens CarDetailActivity with that listing's
 * id.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.detail.CarDetailActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllPriceActivity extends BaseActivity {

	private String brand;
    private String model;
    private String model_detail;
    private String year;
    private String city;
    /**
     * The user's own price as a decimal string; it is read only in getView, where it is parsed
     * with BigDecimal for every row, so it must hold a valid number.
     */
    private String price;
    private String car_id;
    private UserManager mUserManager;
    private LoadingDialog loadingDialog;
    
    private AllPriceListAdapter adapter;
    private ListView listView;
    private ImageView no_price_iv;
    /**
     * The adapter holds this same list object, so updateView changes it in place instead of
     * assigning a new list; otherwise the adapter would keep drawing the old rows.
     */
    private List<ComparePrice> list = new ArrayList<ComparePrice>();
    private AllPriceActivity mySelf = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busi_all_price_main);
		initBase(this);
		mUserManager = new UserManager(this);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finshActivity();
			}
			
		});
		// Expects the seven string extras; all but price are passed to the price request, and
		// price is used only for the per-row comparison.
		Bundle extras = getIntent().getExtras();
		brand = extras.getString("brand");
		model = extras.getString("model");
		model_detail = extras.getString("model_detail");
		year = extras.getString("year");
		city = extras.getString("city");
		price = extras.getString("price");
		car_id = extras.getString("car_id");
		no_price_iv = (ImageView)findViewById(R.id.no_price_iv);
		// Both the empty image and the list stay hidden until the reply arrives, so neither shows
		// while the dialog is up.
		no_price_iv.setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.list_view);
		listView.setVisibility(View.GONE);
		adapter = new AllPriceListAdapter(mySelf, list, R.layout.list_all_price_item);
		listView.setAdapter(adapter);
		
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		// On success updateView dismisses the dialog; on error it is dismissed here and showTips
		// type 4 shows the message with the error icon.
		mUserManager.GetCarComparePrice(brand, model, model_detail, year, city, car_id, new UserManager.OnGetCarComparePriceResponse(){

			@Override
			public void onGetCarComparePriceSuccess(JSONObject json) {
				updateView(json);
			}

			@Override
			public void onGetCarComparePriceError(String errorMessage) {
				loadingDialog.dismiss();
				showTips(4, errorMessage);
				
			}
			
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the shared list directly, which lines up because no header
				// views are added to this ListView.
				ComparePrice cp = list.get(position);
				Intent intent = new Intent(mySelf,CarDetailActivity.class);
        		Bundle extras = new Bundle();
        		extras.putString("id", cp.id+"");
        		intent.putExtras(extras);
        		startActivity(intent);
			}}
    	);
		
		
	}
	/**
	 * Back finishes this screen and consumes the key; any other key is passed to the superclass's
	 * onKeyUp handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
	    boolean handled;
	    // The back key closes this screen directly.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	      this.mySelf.finish();
	      handled = true;
	    }
	    else
	    {
	      handled = super.onKeyUp(keyCode, event);
	    }
	    return handled;
	  }
	public void updateView(JSONObject json){
		// Rows are parsed into a temporary list first, so the shown list is replaced only after
		// parsing ends; if the third of five entries lacks a field, the exception stops the loop
		// and the first two entries are still shown.
		List<ComparePrice> retList = new ArrayList<ComparePrice>();
		try {
			JSONArray jsonArray = json.getJSONArray("car_list");
			for(int i = 0; i < jsonArray.length(); i++) {
				ComparePrice cp = new ComparePrice();
    			JSONObject object = jsonArray.getJSONObject(i);        			
    			cp.id = object.getInt("id");
    			cp.year = object.getString("year");
    			cp.company_name = object.getString("company_name");
    			cp.mile = object.getString("mile");
    			cp.thumbnail = object.getString("thumbnail");
    			cp.time = object.getString("time");
    			cp.price = object.getString("price");
    			cp.title = object.getString("title");
    			retList.add(cp);
			}
		} catch (JSONException e) {
			Util.LogE("全网比价解析异常："+e.getMessage());
		}
		loadingDialog.dismiss();
		// A missing "car_list", an empty array or a failure on the first entry all end here and
		// show the no-price image.
		if(retList.size() <= 0){
			listView.setVisibility(View.GONE);
			no_price_iv.setVisibility(View.VISIBLE);
		}else{
			list.clear();
			list.addAll(retList);
			adapter.notifyDataSetChanged();
			no_price_iv.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	public class AllPriceListAdapter extends BaseAdapter{
		private List<ComparePrice> data;
		private Context mContext;
		/**
		 * The layout argument is not stored; getView inflates list_all_price_item itself.
		 */
		public AllPriceListAdapter(Context context, List data, int listItemLayout) {  
			mContext = context;
			this.data = data;
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ComparePrice cp = data.get(position);
			ViewHolder holder = null;
			// Views are inflated and looked up once per new row and cached in the tag; a recycled
			// row reuses its ViewHolder.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_all_price_item,  
						null);
				holder = new ViewHolder();
				holder.title_txt = (TextView)convertView.findViewById(R.id.title_txt);
				holder.mile_txt = (TextView)convertView.findViewById(R.id.mile_txt);
				holder.time_txt = (TextView)convertView.findViewById(R.id.time_txt);
				holder.message_txt = (TextView)convertView.findViewById(R.id.message_txt);
				holder.company_name_txt = (TextView)convertView.findViewById(R.id.company_name_txt);
				holder.message_iv = (ImageView)convertView.findViewById(R.id.message_iv);
				holder.price_txt = (TextView)convertView.findViewById(R.id.price_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int  redColor = mContext.getResources().getColor(R.color.default_price_color);  
			int greenColor = mContext.getResources().getColor(R.color.default_green_color);  
			int grayColor = mContext.getResources().getColor(R.color.default_black_color); 
			holder.title_txt.setText(cp.title);
			holder.mile_txt.setText(cp.mile+" 万公里");
			holder.time_txt.setText(cp.year+"年上牌");
			holder.company_name_txt.setText(cp.company_name);
			holder.price_txt.setText("￥"+cp.price+"万");
			// The prices are compared as BigDecimal, whose compareTo ignores scale and returns -1,
			// 0 or 1; for a listing at "9.8" and a price of "10.5", diff is 0.7, so the row reads
			// lower by 0.7 and is green.
			BigDecimal uprice = new BigDecimal(cp.price); 
			BigDecimal mprice = new BigDecimal(price); 
			if(uprice.compareTo(mprice) == -1){
				BigDecimal diff = mprice.subtract(uprice);
				holder.message_txt.setText("比我低"+diff+"万");
				holder.message_iv.setBackgroundResource(R.drawable.icon_price_down);
				holder.message_txt.setTextColor(greenColor);
				holder.price_txt.setTextColor(greenColor);
			}else if(uprice.compareTo(mprice) == 1){
				BigDecimal diff = uprice.subtract(mprice);
				holder.message_txt.setText("比我高"+diff+"万");
				holder.message_iv.setBackgroundResource(R.drawable.icon_price_up);
				holder.message_txt.setTextColor(redColor);
				holder.price_txt.setTextColor(redColor);
			}else{
				holder.message_txt.setText("出价和我一样");
				holder.message_iv.setBackgroundResource(R.drawable.icon_price_equael);
				holder.message_txt.setTextColor(grayColor);
				holder.price_txt.setTextColor(grayColor);
			}
			
			return convertView;
		}
		
		class ViewHolder {
			public TextView title_txt;
			public TextView mile_txt;
			public TextView time_txt;
			public TextView message_txt;
			public TextView company_name_txt;
			public TextView price_txt;
			public ImageView message_iv;
		}

		
	}

	/**
	 * One listing parsed from a "car_list" entry; every field is kept as the string the server
	 * sent, except id.
	 */
	public final class ComparePrice{
		public int id;
		public String year;
		public String company_name;
		public String mile;
		public String domain;
		public String thumbnail;
		public String time;
		public String price;
		public String title;
	}
}
