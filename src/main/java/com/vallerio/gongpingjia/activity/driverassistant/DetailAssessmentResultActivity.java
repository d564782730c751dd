/*
 * Shows a car valuation result that the launching Intent passes in. Titles and the logo come from
 * string extras. A JSON string in the "jsonData" extra feeds the PriceLine, the mileage, the
 * starting condition tab and the share link. The header holds a row of condition tabs above a
 * list. tabCheck ties them together: it gives the adapter one of four description lists, moves the
 * PriceLine to the same index and recolours the tabs. initView runs initData and initTab before
 * initPriceLine, because the first tabCheck needs both the lists and tabV. The share button posts
 * a title, text, price, report URL and thumbnail through umSNS.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.adapter.CheKuangBestAdapter;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.PriceLine;
import com.vallerio.gongpingjia.utility.umSNS;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailAssessmentResultActivity extends BaseActivity {

	ListView listV;
	View headV;
	PriceLine priceLine;
	Button sellB;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_assessment_result_activity);
		initBase(this);
		
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	/**
	 * onelist through fourlist back tab indices 0 to 3 in that order. Each holds six entries, with
	 * the same kind of line at each position, so switching tabs swaps the list row for row.
	 */
	CheKuangBestAdapter adapter;
	LinearLayout tabV;
	List<String> onelist;
	List<String> twolist;
	List<String> threelist;
	List<String> fourlist;
	TextView timeT;
	TextView mileT;
	TextView carNameT;
	/**
	 * Parsed from the "jsonData" extra in initView. The mileage, the condition and the share URL
	 * are all read from it.
	 */
	JSONObject jo;
	private TextView title_txt;
	private void initData(){
		fourlist = new ArrayList<String>();
		fourlist.add("没有出过任何事故");
		fourlist.add("有完整的4S店保养记录");
		fourlist.add("全车仅少量剐蹭痕迹需要补漆");
		fourlist.add("车辆内饰轻微磨损或少量污渍");
		fourlist.add("发动机，变速箱没有任何问题");
		fourlist.add("电子设备全部正常");
		
		threelist = new ArrayList<String>();
		threelist.add("仅发生过少量小碰擦事故，只伤及车辆表面");
		threelist.add("有完整或部分4S店保养记录");
		threelist.add("全车需补漆不超过4处，局部钣金不超过3处");
		threelist.add("车辆内饰磨损或污渍不超过4处，使用故障不超过1处");
		threelist.add("动机变速箱能正常工作，没有维修过");
		threelist.add("电子设备最多不超过1处故障");
		
		twolist = new ArrayList<String>();
		twolist.add("发生过一些轻微撞击事故，更换或修复过零部件，但不伤及车辆骨架");
		twolist.add("有部分4S店保养记录或无保养记录");
		twolist.add("全车有多处剐蹭痕迹需要喷漆或做钣金修复");
		twolist.add("车辆内饰有多处明显的磨损和污渍，需要进行整理清洗");
		twolist.add("发动机，变速箱未大修过，允许做过轻微维修");
		twolist.add("部分电子设备存在故障");
		
		onelist = new ArrayList<String>();
		onelist.add("发生过严重撞击事故伤及车辆骨架，或是泡过水、被烧过");
		onelist.add("有部分4S店保养记录或无保养记录");
		onelist.add("全车有大量剐蹭痕迹需要喷漆或做钣金修复");
		onelist.add("车辆内饰磨损严重或有大量污渍，需要进行翻新整理");
		onelist.add("发动机，变速箱大修过或需要更换");
		onelist.add("大量电子设备存在故障");
	}

	private void initView() {
		title_txt = (TextView) findViewById(R.id.title_txt);
		listV = (ListView) findViewById(R.id.listview);
		headV = LayoutInflater.from(this).inflate(
				R.layout.head_chekuang_result, null);
		// The header is added before setAdapter so that it sits above the condition list.
		listV.addHeaderView(headV);
		adapter = new CheKuangBestAdapter(getApplicationContext());
		listV.setAdapter(adapter);
		priceLine = (PriceLine) headV
				.findViewById(R.id.priceline);
		NetworkImageView imgView = (NetworkImageView) headV.findViewById(R.id.pic);
		final Intent it = getIntent();
		
		// The model name and the detail name are joined with no separator; the same text is used
		// again for carNameT.
		title_txt.setText(it.getStringExtra("modelName") +it.getStringExtra("modelDetailName"));
	
    	String logo_img_url = "http://images.example" + GPJApplication.getInstance().getApiUrlFromMeta("brand_model_logo_img") + it.getStringExtra("logo_img");
    	// Each activity creates its own request queue and bitmap cache, so nothing is shared with
    	// other screens. The queue's threads are stopped in onDestroy.
    	mQueue = Volley.newRequestQueue(this);
    	imgView.setImageUrl(logo_img_url, new ImageLoader(mQueue,new BitmapCache()));

		
		String intent = it.getStringExtra("intent");
		try {
			// The JSON is parsed once here, and priceLine receives the whole object to set its
			// price texts.
			jo = new JSONObject(it.getStringExtra("jsonData"));
			priceLine.setPriceText(jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		timeT = (TextView) headV.findViewById(R.id.time);
		mileT = (TextView) headV.findViewById(R.id.mile);
		carNameT = (TextView) headV.findViewById(R.id.carName);
		timeT.setText("上牌时间 : " + it.getStringExtra("year") + "年" + it.getStringExtra("month") + "月");
		try {
			// The divisor 10000 matches the label's unit of ten thousand kilometres, and 2 is
			// passed as the last argument.
			mileT.setText("行驶里程 : " + Util.DigitalFormatDivide(jo.getString("mileage"), 10000, 2) + "万公里");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		carNameT.setText(it.getStringExtra("modelName") +it.getStringExtra("modelDetailName"));
		
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// If the "intent" extra equals "buy", PriceLine is switched with setBuyText; any other
		// value keeps its default text. This runs before initPriceLine selects the first tab.
		if (intent.equals("buy"))
			priceLine.setBuyText();
		
		Button sharB = (Button) findViewById(R.id.share);
		sharB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The price is read when the button is tapped, not during setup.
				String price = priceLine.getCurrentPrice(); 
				umSNS sns = new umSNS(DetailAssessmentResultActivity.this);
				
				String url = null;
				try {
					// If "eval_report_url" is missing, url stays null and is passed on unchanged
					// as the share target.
					url = jo.getString("eval_report_url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String title = new StringBuilder().append(it.getStringExtra("year")).append("年上牌 ").append(it.getStringExtra("modelName")).append(" 二手车源").toString();
				String content = new StringBuilder().append("我刚刚通过公平价评估了一辆").append(it.getStringExtra("year")).append("年的 ").append(it.getStringExtra("modelName")).append(",只要").append(price).append("元。").toString();
				UMImage image = new UMImage(DetailAssessmentResultActivity.this, "http://images.example" + 
						GPJApplication.getInstance().getApiUrlFromMeta("car_thumbnail_img") + it.getStringExtra("logo_img"));
				
				sns.setShareTitle(title);
				sns.setShareContent(content);
				sns.setTargetUrl(url);
				sns.setShareImage(image);
				sns.openShare(new umSNS.OnShareResponse() {
					
					@Override
					public void onShareSuccess() {
						Toast.makeText(DetailAssessmentResultActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onShareError(int errorCode) {
						Toast.makeText(DetailAssessmentResultActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		
		// The order matters: tabCheck, called from initPriceLine, uses the lists from initData and
		// tabV from initTab.
		initData();
		initTab();
		initPriceLine();
	}

	/**
	 * Maps the server condition to a starting tab. "bad" gives 0, "fair" gives 1 and "good" gives
	 * 2; any other value gives 3. For example, "fair" calls tabCheck(1), which shows twolist and
	 * orange tab text. If the key is absent, the exception is printed and no tab is selected.
	 */
	private void initPriceLine() {
		try {
			String condition = jo.getString("condition");
			if(condition.equals("bad")){
				tabCheck(0);
			}else if(condition.equals("fair")){
				tabCheck(1);
			}else if(condition.equals("good")){
				tabCheck(2);
			}else{
				tabCheck(3);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
	}

	/**
	 * Each child's position in tabV becomes its tab index. The final copy made per iteration gives
	 * each listener its own index rather than the loop's last value.
	 */
	private void initTab() {
		tabV = (LinearLayout) headV.findViewById(R.id.tab);
		for (int i = 0; i < tabV.getChildCount(); i++) {
			final int tab = i;
			View childV = tabV.getChildAt(i);
			childV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tabCheck(tab);
				}
			});
		}

	}

	/**
	 * Only indices 0 to 3 change the adapter data. Any index is still passed to PriceLine, and the
	 * highlight loop below uses it as well.
	 */
	private void tabCheck(int index) {
		switch (index) {
		case 0:
			adapter.setData(onelist);
			break;
		case 1:
			adapter.setData(twolist);
			break;
		case 2:
			adapter.setData(threelist);
			break;
		case 3:
			adapter.setData(fourlist);
			break;
		default:
			break;
		}

		priceLine.setLineChange(index);
		priceLine.setTextChange(index);
		priceLine.setPriceTextChange(index);

		// Each tab child is looked up for a text view and a line view. The selected child shows
		// its line and takes a colour by index (red, orange, yellow or green for 0 to 3). Every
		// other child turns grey and its line is removed.
		for (int i = 0; i < tabV.getChildCount(); i++) {
			View childV = tabV.getChildAt(i);
			TextView text = (TextView) childV.findViewById(R.id.text);
			View lineV = childV.findViewById(R.id.line);
			if (index == i) {
				lineV.setVisibility(View.VISIBLE);
				switch(index){
				case 0:
					text.setTextColor(getResources().getColor(R.color.text_red_result));
					break;
				case 1:
					text.setTextColor(getResources().getColor(R.color.text_orange_result));
					break;
				case 2:
					text.setTextColor(getResources().getColor(R.color.text_yellow_result));
					break;
				case 3:
					text.setTextColor(getResources().getColor(R.color.text_green_result));
					break;
				default:break;
				}
			} else {
				lineV.setVisibility(View.GONE);
				text.setTextColor(getResources().getColor(R.color.text_grey_dark));
			}
		}
	}
	
	/**
	 * In-memory LRU image cache keyed by URL. It is capped at 10 * 1024 * 1024 = 10485760 units,
	 * and sizeOf counts bytes as row bytes times height. For example, a 100 by 100 ARGB_8888
	 * bitmap counts 400 * 100 = 40000 bytes. Once the total passes the cap, the least recently
	 * used entries are evicted.
	 */
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;
		public BitmapCache() {        
			int maxSize = 10 *1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {              
				@Override            
				protected int sizeOf(String key, Bitmap bitmap) {                
					return bitmap.getRowBytes() * bitmap.getHeight();            
				}    
			};    
		}
		@Override
		public Bitmap getBitmap(String url) {
			// A miss returns null, and Volley's ImageLoader then fetches the image from the
			// network and stores it through putBitmap.
			return mCache.get(url);    
		}
		@Override    
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);    
		}
	}

}
