/*
 * Lets the user pick dealers from a list passed in the starting intent and posts the chosen ones.
 * onCreate parses the dealer_json extra into one map per dealer for DealerAdapter and records
 * ticks by row position as rows are tapped. On submit it sends tc_id with the adapter's dealer id
 * string as a POST. The activity closes after a successful post and stays open with a toast on
 * error, and Umeng analytics calls bracket each visible period.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerListActivity  extends BaseActivity{
	private Button mBackImg = null;
	private Button mSubmitButton = null;
	private ListView mDealerListView = null;
	private UserManager mUserManager = null;
	private String tc_id = null;
	private ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dealer_list);
		initBase(this);
		
		mSubmitButton = (Button) this.findViewById(R.id.submitButton);
		
		
		mBackImg = (Button) this.findViewById(R.id.backImg);
		mDealerListView = (ListView) this.findViewById(R.id.dealerListView);
		
		mUserManager = new UserManager(this);

		mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();

            }
        });
		// Declared final so the submit listener can read the adapter's selection later.
		final DealerAdapter mDealerAdapter = new DealerAdapter(this);
		
		Bundle bundle = this.getIntent().getExtras();
		// Submit sends nothing while tc_id is null.
		this.tc_id = bundle.getString("tc_id");
		
		JSONObject json = null;
        List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
        try {
            // If dealer_json is not valid JSON the error is only logged and the list gets no
            // adapter.
            json = new JSONObject(bundle.getString("dealer_json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 解析经销商列表
        if( json != null ) {
            try {
                // Each dealer must carry all five fields; a missing one throws JSONException, so
                // no adapter is set and the dealers parsed so far are dropped.
                final JSONArray dealerJsonArray = json.getJSONArray("dealers");
                for (int i = 0; i < dealerJsonArray.length(); i++) {
                    JSONObject dealerJson = (JSONObject)dealerJsonArray.get(i);
                    Map<String, String> dealer = new HashMap<String, String>();
                    dealer.put("company_name", dealerJson.getString("company_name"));
                    dealer.put("phone",dealerJson.getString("phone") );
                    dealer.put("address",dealerJson.getString("address") );
                    dealer.put("dealer_id", dealerJson.getString("dealer_id"));
                    dealer.put("amount", dealerJson.getString("amount"));
                    mData.add(dealer);
                }
                mDealerAdapter.initData(mData);
                mDealerListView.setAdapter(mDealerAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        mDealerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			    // Flips the row's checkbox through the tagged view holder and stores the new state
			    // by position in the adapter's selection map.
			    DealerAdapter.ViewHolder holder=(DealerAdapter.ViewHolder)view.getTag();
			    holder.cBox.toggle();
			    DealerAdapter.getIsSelected().put(position, holder.cBox.isChecked());
			 }
		});
        
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null or empty string means nothing is selected, and then no request is sent.
				String dealers = mDealerAdapter.getDealers();

		        if(tc_id != null && dealers != null && !dealers.equals("")) {
		            // The indeterminate dialog stays up until one of the callbacks below dismisses
		            // it.
		            progressDialog = ProgressDialog.show(DealerListActivity.this, "请稍等...","正在提交至服务器...", true);
		            // 将所选经销商提交至服务器
		            NetDataJson mNetDataJson = new NetDataJson( new NetDataJson.OnNetDataJsonListener() {
		                @Override
		                public void onDataJsonUpdate(JSONObject result) {
		                	progressDialog.dismiss();
		                    Toast.makeText(DealerListActivity.this.getApplicationContext(), "提交成功。", Toast.LENGTH_SHORT).show();
		                    finish();
		                }

		                @Override
		                public void onDataJsonError(final String errorMessage) {
		                	progressDialog.dismiss();
		                    Toast.makeText(DealerListActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
		                }
		            } );

		            String url = "/mobile/sell-car/contact/dealer/add/";
		            String params = "?tc_id=" + tc_id + "&dealer_ids=" + dealers;
		            
		            // Sent as a POST with the parameters in the query string, e.g.
		            // ?tc_id=<id>&dealer_ids=<ids>.
		            mNetDataJson.requestData( url + params, "post");
		        }
				
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// No items are added; returning true still lets the menu be created.
		return true;
	}



	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so the analytics session covers only the time the activity is in
		// the foreground.
		MobclickAgent.onPause( this );
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume( this );
	}
}
