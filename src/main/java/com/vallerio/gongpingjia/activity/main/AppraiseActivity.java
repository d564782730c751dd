/*
 * Lists the user's reviews in a pull-to-refresh list that loads more pages as the user scrolls.
 * onUpdateData reloads page 1 and replaces the list, and LoadMoreData fetches the next page and
 * appends to it when the last row becomes visible. The two share mPage, mHasMore and
 * mIsLoadingMore. mIsLoadingMore blocks a new next-page request until updateListView clears it
 * after a non-empty load. mHasMore turns false once the page just loaded equals the server's
 * page_num. Each row shows the reviewer, the time and the text, with a happy or unhappy icon
 * chosen by rate.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppraiseActivity extends BaseActivity{
	private AppraiseActivity mySelf = this;
	private PullToRefreshListView mPullToRefreshListView = null;
    private LinearLayout mLoadingLayout = null;
    private ListView mListView = null;
    private List<MyAppraise> mMyAppraiseList;
    private MyCarListAdapter mAdapter = null;
    private UserManager mUserManager = null;
    private ImageView no_message;
    /**
     * The 1-based number of the last page requested; a refresh resets it to 1 and each load-more
     * adds one.
     */
    private int mPage;
    private boolean mHasMore;
    /**
     * Starts true, so LoadMoreData sends nothing until the first load has filled the list and
     * updateListView has cleared it.
     */
    private boolean mIsLoadingMore;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_appraise);
        initBase(mySelf);
        mIsLoadingMore = true;
        mHasMore = true;
		mPage = 1;
		mUserManager = new UserManager();
		// LoadUserInfo returns the manager that is used from here on, and every reviews request
		// goes through it.
		mUserManager = mUserManager.LoadUserInfo(); 
		mMyAppraiseList = new ArrayList<MyAppraise>();
        mAdapter = new MyCarListAdapter(this,mMyAppraiseList);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        mLoadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
        // Only pulling from the top is enabled, so further pages come from the last-item listener
        // and not from a pull-up gesture.
        mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        no_message = (ImageView)findViewById(R.id.no_message);
        no_message.setVisibility(View.GONE);
        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finshActivity();
			}
			
		});
        mPullToRefreshListView
        	.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	String label = DateUtils.formatDateTime(AppraiseActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                onUpdateData();
            }
        });
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
            @Override
            public void onLastItemVisible()
            {
            	LoadMoreData();
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setAdapter(mAdapter);
        MyAppraise appraise = new MyAppraise();
        mMyAppraiseList.add(appraise);
		mAdapter.notifyDataSetChanged();
		//首次打开自动刷新数据
		mPullToRefreshListView.setRefreshing();
		mMyAppraiseList.clear();
		onUpdateData();
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
	      this.mySelf.finish();
	      return true;
	    }
		// Any key other than back goes to the superclass's onKeyUp handler.
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * Does nothing when the list is empty, so in that case mIsLoadingMore keeps its value and the
	 * callers must end the refresh spinner themselves.
	 */
	public void updateListView(){
		if(mMyAppraiseList.size() != 0){
			mAdapter.notifyDataSetChanged();
			mPullToRefreshListView.onRefreshComplete();
			mIsLoadingMore = false;
		}
	}
	private void onUpdateData(){
		// A refresh always restarts from page 1 and assumes more pages exist until the reply says
		// otherwise.
		mPage = 1;
		mHasMore = true;
		no_message.setVisibility(View.GONE);
		mPullToRefreshListView.setRefreshing();
		mUserManager.GetUserReviews(String.valueOf(mPage),new UserManager.OnGetUserReviewsResponse(){

			@Override
			public void onGetUserReviewsSuccess(JSONObject json) {
				// Old rows are dropped before parsing, so a reply that fails to parse leaves an
				// empty list with the no-message image.
				mMyAppraiseList.clear();
				mAdapter.notifyDataSetChanged();
				mPullToRefreshListView.onRefreshComplete();
				try {
        			JSONObject data = json.getJSONObject("data");
        			int page_num = data.getInt("page_num");
        			JSONArray jsonArray = data.getJSONArray("customer_reviews");
        			// An empty first page shows the no-message image and returns before
        			// updateListView, so mIsLoadingMore is not cleared on this path.
        			if (jsonArray.length() == 0) {
        				mPullToRefreshListView.onRefreshComplete();
        				no_message.setVisibility(View.VISIBLE);
                		return;
                	}
        			if (jsonArray.length() > 0){
	        			for(int i=0;i<jsonArray.length();i++){
	        				MyAppraise app = new MyAppraise();
	            			JSONObject object = jsonArray.getJSONObject(i);
	            			app.rate = object.getString("rate");
	            			app.user = object.getString("user");
	            			app.review = object.getString("review");
	            			app.time = object.getString("time");
	            			mMyAppraiseList.add(app);
	                    };
        			}
        			//判断是否是最后一页，如果是刚设置标识位
                	if(page_num == mPage){
                		mHasMore  = false;
                	}
        		} catch (JSONException e) {
        			Util.LogE(e.getMessage());
        			no_message.setVisibility(View.VISIBLE);
        			mPullToRefreshListView.onRefreshComplete();
        			return;
        		}
				updateListView();
				
			}

			@Override
			public void onGetUserReviewsError(String errorMessage) {
				// On a failed refresh the list was not cleared, so the previous rows stay visible.
				showTips(4, errorMessage);
				mPullToRefreshListView.onRefreshComplete();
			}
			
		});
	}
	private void LoadMoreData(){
		// The footer is shown first and then hidden again on every path that ends or finishes a
		// request.
		mLoadingLayout.setVisibility(View.VISIBLE);
		if(!mHasMore){
			showTips(4,"没有更多了");
			mLoadingLayout.setVisibility(View.INVISIBLE);
		}else if (!mIsLoadingMore && mHasMore){
			mIsLoadingMore = true;
			// The page number is raised before the request, so the reply is compared with page_num
			// using the new value.
			mPage += 1;
			mUserManager.GetUserReviews(String.valueOf(mPage),new UserManager.OnGetUserReviewsResponse(){

    			@Override
    			public void onGetUserReviewsSuccess(JSONObject json) {
    				mLoadingLayout.setVisibility(View.INVISIBLE);
    				try {
            			JSONObject data = json.getJSONObject("data");
            			JSONArray jsonArray = data.getJSONArray("customer_reviews");
                    	// An empty page returns before updateListView, so mIsLoadingMore stays
                    	// true until a later non-empty refresh clears it.
                    	if (jsonArray.length() == 0) {
                    		showTips(4,"暂无数据");
                    		mPullToRefreshListView.onRefreshComplete();
                    		return;
                    	}

            			for(int i=0;i<jsonArray.length();i++){
            				MyAppraise app = new MyAppraise();
                			JSONObject object = jsonArray.getJSONObject(i);
                			app.rate = object.getString("rate");
                			app.user = object.getString("user");
                			app.review = object.getString("review");
                			app.time = object.getString("time");
                			mMyAppraiseList.add(app);
                        };  
                        // page_num is read here after the rows are appended, and not before them
                        // as in onUpdateData.
                        int page_num = data.getInt("page_num");
                    	//判断是否是最后一页，如果是刚设置标识位
                    	if(page_num == mPage){
                    		mHasMore  = false;
                    	}
            		} catch (JSONException e) {
            			e.printStackTrace();
            			showTips(4,"暂无数据");
            			mLoadingLayout.setVisibility(View.INVISIBLE);
            			return;
            		}
    				updateListView();
    				
    			}

    			@Override
    			public void onGetUserReviewsError(String errorMessage) {
    				showTips(4, errorMessage);
    				mLoadingLayout.setVisibility(View.INVISIBLE);
    			}
    			
    		});
		}
	}
	/**
	 * One review as received from "customer_reviews"; all four fields are stored as raw strings.
	 */
	public final class MyAppraise {
		//是否满意
		public String rate;
		//用户名
		public String user;
		//评价内容
		public String review;
		//评价时间
		public String time;
	}
	public class MyCarListAdapter extends BaseAdapter{
		private final List<MyAppraise> mMyAppraiseListAdapter;
    	Context context;  
    	public MyCarListAdapter(Context context,List<MyAppraise> appraiseList) {  
            this.context=context;  
            this.mMyAppraiseListAdapter = appraiseList;
        }
		@Override
		public int getCount() {
			return mMyAppraiseListAdapter.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			MyAppraise app = mMyAppraiseListAdapter.get(position);
			CarSourceViewHolder vh;  
            if (convertView == null) {  
                convertView=LayoutInflater.from(context).inflate(R.layout.list_appraise_item,null);
                vh=new CarSourceViewHolder();  
                vh.img = (ImageView)convertView.findViewById(R.id.img);
                vh.name_txt = (TextView)convertView.findViewById(R.id.name_txt);
                vh.time_txt = (TextView)convertView.findViewById(R.id.time_txt);
                vh.desc_txt = (TextView)convertView.findViewById(R.id.desc_txt);
                convertView.setTag(vh);  
            } else {  
                vh = (CarSourceViewHolder) convertView.getTag();  
            }
            vh.name_txt.setText(app.user);
            vh.time_txt.setText(app.time);
            vh.desc_txt.setText(app.review);
            // Only the exact value "Y" shows the happy icon; any other value shows the unhappy
            // one, and rate must not be null.
            if(app.rate.equals("Y")){
            	vh.img.setBackgroundResource(R.drawable.icon_happy);
            }
            else{
            	vh.img.setBackgroundResource(R.drawable.icon_unhappy);
            }
			return convertView;
		}
		public final class CarSourceViewHolder {
			public ImageView img;
			public TextView name_txt;
			public TextView time_txt;
			public TextView desc_txt;
		}
	}
}
