/*
 * Lets the user search dealers by phone or company name and, on tapping one, opens registration
 * with that phone and requests a registration captcha for it. onCreate starts a dealer data
 * request, then wires the views. Pressing Enter in the search field stores its text in search and
 * runs a new LoadTask. LoadTask reads the cached JSON from preferences off the UI thread, filters
 * it, and then either refills the shared list shown by the adapter or reveals the empty-result
 * layout.
 */
package com.vallerio.gongpingjia.activity.newmain;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.main.RegisterActivity;
import com.vallerio.gongpingjia.adapter.ConfirmListAdapter;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmActivity extends BaseActivity {

	private ConfirmActivity mySelf = this;
	/**
	 * Filter text, set on Enter and cleared by the clear icon; an empty value matches every dealer
	 * because contains("") is true for any string.
	 */
	private String search = "";
	private ImageView searchClearIv;
	private EditText searchAuto;
	private ListView listView;
	/**
	 * One dealer parsed from the cached JSON: phone from "phone" and name from "company_name".
	 */
	public final class DealerData {
		public String phone;
		public String name;
	
	}

	private ConfirmListAdapter adapter;
	/**
	 * Backs the adapter; onPostExecute refills this same instance with clear and addAll and then
	 * notifies the adapter, rather than assigning a new list.
	 */
	private List<DealerData> list = new ArrayList<DealerData>();
	private ImageView confirm_bg;
	private LinearLayout none_layout;
	private UserManager mUserManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.busi_confirm_main);
          initBase(mySelf);
          mUserManager = new UserManager(this);
          // The dealer search below filters the dealer data this request saves.
          mUserManager.GetDealerData(new UserManager.OnGetDealerDataResponse() {
              @Override
              public void onGetDealerSuccess() {
              }

              @Override
              public void onGetDealerError(String errorMessage) {
                  showTips(4, errorMessage);
              }
          });
          GPJApplication.getInstance().setConfirmActivity(this);
          hideLoading();
          
          Button back_layout = (Button) findViewById(R.id.btn_back);
  		  back_layout.setOnClickListener(new View.OnClickListener() {
  					@Override
  					public void onClick(View v) {
  						finshActivity();
  					}
  		  });
  		 
  		  confirm_bg = (ImageView) mySelf.findViewById(R.id.confirm_bg);
  		  
  		  none_layout = (LinearLayout) findViewById(R.id.none_layout);
  		  // The list is hidden too, so neither view shows until a search finishes.
  		  none_layout.setVisibility(View.GONE);

  		  searchAuto = (EditText) mySelf.findViewById(R.id.search_edit);
  		  searchAuto.clearFocus();
  		  searchAuto.setOnKeyListener(onKey);

  		  searchClearIv = (ImageView) mySelf.findViewById(R.id.search_clear);
  		  searchClearIv.setOnClickListener(new View.OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					// Resets both the stored filter and the field; the last results stay on screen
  					// until the next search.
  					search = "";
  					searchAuto.setText("");
  					searchAuto.clearFocus();
  				}
  		  });

  		  listView = (ListView) mySelf.findViewById(R.id.list_view);

  		  adapter = new ConfirmListAdapter(mySelf, list, R.layout.busi_confirm_list_item);

  		  listView.setAdapter(adapter);
  		  listView.setVisibility(View.GONE);
  		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  				@Override
  				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  					   // position indexes into list, which holds the same entries the adapter was
  					   // last notified about.
  					   final DealerData dealer = list.get(position);
  		               Intent intent = new Intent(mySelf,RegisterActivity.class);
  		               Bundle bundle = new Bundle();
  		               // The trimmed phone goes both into the "phone" extra and into the captcha
  		               // request, so both get the same value.
  		               bundle.putString("phone", dealer.phone.trim());
  		               intent.putExtras(bundle);
  		               startActivity(intent);
  		               
  		               // Runs after RegisterActivity is started; on success it closes the login
  		               // screen if the application holds one, and finishes this activity.
  		               mUserManager.GetRegCaptcha(dealer.phone.trim(), new UserManager.OnGetRegCaptchaResponse() {
			               @Override
			               public void onGetRegCaptchaError(String errorMessage) {
			   				   showTips(4, errorMessage);
			               }
			   
			               @Override
			               public void onGetRegCaptchaSuccess() {
						       showTips(3, "验证码通过短信方式发送到您选择的手机，请注意查收");
						       if(GPJApplication.getInstance().getLoginActivity()!=null){
						    	    GPJApplication.getInstance().getLoginActivity()
										.close();
						       }
		           	   	    	mySelf.finish();
			               }
	               });
  				}
  		  });
  		  
  		// Opens registration with no phone extra when no dealer matched.
  		none_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mySelf, RegisterActivity.class);
        		startActivity(intent);
			}
		});

	}

	@Override
	public void onResume() {
    	super.onResume();
    	// Umeng analytics session tracking, paired with onPause.
    	MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
	}
	
	
	// Enter key hides the keyboard and starts the dealer search
	View.OnKeyListener onKey = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning true consumes Enter; other keys return false so the field still receives
			// them.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				search = searchAuto.getText().toString();
				showLoading();
				confirm_bg.setVisibility(View.GONE);
				LoadTask loadTask = new LoadTask();
				loadTask.execute(0);
				return true;
			}
			return false;
		}
	};
	
	// Filters the cached dealer data by phone or company name
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Both lists are per task instance, and a new task runs for each search, so every search
		 * starts empty; retList is written in doInBackground and read in onPostExecute.
		 */
		List<DealerData> retList = new ArrayList<DealerData>();
		List<DealerData> dealerList = new ArrayList<DealerData>();
		@Override
		protected String doInBackground(Integer... params) {
			// "0" marks failure and "600" marks a parsed dealer array; onPostExecute only tests
			// for "0".
			String retString = "0";
			String cachedDealers = Util.getPreferemenceString(mySelf, "DEALER_DATA", "DEALER_DATA");
			if (cachedDealers.equals("")) {return retString;}
			try {
			JSONObject jsonData = new JSONObject(cachedDealers);
			  // Without a "data" key, retString stays "0" and the user sees the failure tip.
			  if(jsonData.has("data")){
					JSONArray jsonArray = new JSONArray(jsonData.getString("data"));
					for (int i = 0; i < jsonArray.length(); i++) {
						DealerData dealer = new DealerData();
					    JSONObject json = jsonArray.getJSONObject(i);   
					    dealer.name = json.getString("company_name");
					    dealer.phone= json.getString("phone");
						dealerList.add(dealer);
					}
					if (dealerList.size() < 0) {
						retString = "0";
						return retString;
					}    
					retString = "600";
					for (DealerData dealer : dealerList) {
		                // Case-sensitive substring match on either field; e.g. a search of "138"
		                // keeps any dealer whose phone contains 138.
		                if (dealer.phone.contains(search)||dealer.name.contains(search)) {
		                    retList.add(dealer);
				        }
			         }
				}
			} catch (JSONException e) {
				Util.LogE("验证车商信息异常：" + e.getMessage());
				retString = "0";
				return retString;
			}
			return retString;
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			String message = "";
			if (result.equals("0")) {
				message = "网络连接失败，请检查一下网络设置";
				showTips(4, message);
			} else {
				// On no match the list view is hidden, but list keeps its previous entries.
				if(retList.size()<=0){
    			listView.setVisibility(View.GONE);
    			none_layout.setVisibility(View.VISIBLE);
    			}else{
    				list.clear();
    				list.addAll(retList);
    				adapter.notifyDataSetChanged();
    				listView.setVisibility(View.VISIBLE);
    				none_layout.setVisibility(View.GONE);
    				super.onPostExecute(result);
    			}
			}
		}
	}
}
