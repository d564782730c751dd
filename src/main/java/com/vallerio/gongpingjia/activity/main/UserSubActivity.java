/*
 * Shows the user's subscription list in a pull-to-refresh list. onUpdateData reloads page 1 and
 * LoadMoreData appends later pages; both fetch through UserManager.GetUserSubList, parse the JSON
 * rows into SubItem objects and then call updateListView. mSubItemList is shared by the activity
 * and the adapter. isSelected has to be rebuilt with one false entry per row whenever the list
 * changes, because getView reads it for every position. The action text drives a three-state edit
 * mode (EDIT, FINISH, DELETE) that shows checkboxes, counts checked rows and cancels the checked
 * subscriptions, while brand logos are matched by slug and loaded through a Volley ImageLoader
 * backed by an in-memory bitmap cache.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.detail.CarBuyActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * UserSubActivity
 * 消息订阅页面
 * 调后台API加载订阅列表并更新UI
 * 页面的进出是<-这种
 */
public class UserSubActivity extends BaseActivity{
    /*
     * 自定义下拉刷新控件
     */
    private PullToRefreshListView mPullToRefreshListView = null;
    
    /**
     * Volley loader that getView hands to each NetworkImageView; it uses the BitmapCache created
     * in onCreate.
     */
    private ImageLoader mImageLoader = null;
    
    /**
     * Footer indicator that is visible only while LoadMoreData has a request in flight; every
     * outcome of that request hides it again.
     */
    private TextView mLoading = null;

    private SubItemListAdapter mAdapter = null;
    
    /**
     * The adapter keeps this same list reference, so adding or removing here and then calling
     * notifyDataSetChanged is what updates the screen.
     */
    private List<SubItem> mSubItemList;
    
    /**
     * Logo URL prefix; each row's logo URL is this prefix followed by the matching brand entry's
     * logo_img value.
     */
    private String url = null;
    
    private ListView mListView = null;
    
    /**
     * Last page requested, counted from 1; onUpdateData resets it to 1 and LoadMoreData advances
     * it before each request.
     */
    private int mPage;
    
    /**
     * Cleared once a response reports a page_num equal to the page just requested; after that
     * LoadMoreData only shows a toast.
     */
    private boolean mHasMore;  
    
    /**
     * Blocks overlapping next-page requests, because the last-item listener can fire again while a
     * request is still running.
     */
    private boolean mIsLoadingMore;
    
    /**
     * Replaced in onCreate by the instance LoadUserInfo returns; every list and cancel request
     * goes through it.
     */
    private UserManager mUserManager = null;
    
    private Button mBackImg = null;// 返回按钮
    
    private TextView actionTextView = null;
    
    private final int ACTION_STATUS_EDIT = 0;   // 未进入编辑状态
    
    private final int ACTION_STATUS_FINISH = 1; // 处于编辑状态
    
    private final int ACTION_STATUS_DELETE = 2; // 编辑状态下已勾选待删除元素
    
    /**
     * Follows each checkbox toggle in the item click handler, and is reset to 0 when leaving edit
     * mode or starting a delete.
     */
    private int  toDeleteNum;                   // 被勾选删除的元素数量
    
    /**
     * Starts at EDIT; only the action text click handler and the item click handler change it.
     */
    private int  actionStatus;                  // ACTION_STATUS属性
    
    private boolean isCBVisible;                // 是否可显示删除的CheckBox
    
    /**
     * Keys are row indices in mSubItemList. It stays null until the first non-empty page is
     * parsed, and getView unboxes its value for every visible row.
     */
    private Map<Integer, Boolean> isSelected;    // 保存下标对应的selected状态
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取消标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_usersub);
        initBase(this);

        // Starts true so LoadMoreData does nothing until a non-empty first page has arrived and
        // updateListView clears this flag; an empty or failed next page clears it too.
        mIsLoadingMore = true;
        mHasMore = true;
        mPage = 1;
        toDeleteNum = 0;
        isCBVisible = false;
        actionStatus = ACTION_STATUS_EDIT;
        
        mUserManager = new UserManager();
        // LoadUserInfo returns the UserManager to use, so the freshly constructed instance only
        // serves to load it.
        mUserManager = mUserManager.LoadUserInfo();
        
        url = "http://images.example" + GPJApplication.getInstance().getApiUrlFromMeta(
                "brand_model_logo_img"); 
        
        mSubItemList = new ArrayList<SubItem>();

        // A request queue local to this activity and used only for images; the list data goes
        // through UserManager instead.
        RequestQueue mQueue = Volley.newRequestQueue(this);        
        mImageLoader = new ImageLoader(mQueue, new BitmapCache());
        
        mAdapter = new SubItemListAdapter(this, mSubItemList);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        mLoading = (TextView) findViewById(R.id.loadingInfo);
        mBackImg = (Button) findViewById(R.id.backImg);
        actionTextView = (TextView) findViewById(R.id.action);

        // Only a pull from the top triggers onUpdateData, and scrolling is locked during a
        // refresh. Later pages come from the last-item listener.
        mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        
        // 给返回按钮添加监听器
        mBackImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The current date and time, abbreviated, become the last-updated label before the
                // reload starts.
                String label = DateUtils.formatDateTime(UserSubActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                onUpdateData();
            }
        });

        // Fires when the last row becomes visible; LoadMoreData checks mHasMore and mIsLoadingMore
        // to decide whether a request is sent.
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                LoadMoreData();
            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();
        // The adapter is set on the inner ListView wrapped by the pull-to-refresh view, not on the
        // wrapper.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles that row's checkbox and updates the counter instead
                // of opening the detail page.
                if(isCBVisible){
                    // This is the holder that getView stored on the row view with setTag.
                    SubItemListAdapter.CarSourceViewHolder holder = (SubItemListAdapter.CarSourceViewHolder) view.getTag();
                    
                    // 编辑状态时，点击一个item，状态变为DELETE
                    actionTextView.setText("删除");
                    actionStatus = ACTION_STATUS_DELETE;
                    
                    holder.delete.toggle();     // 反选
                    // position counts the header row that the pull-to-refresh list puts ahead of the
                    // items, so position - 1 is the index into mSubItemList and isSelected.
                    isSelected.put(position -1, holder.delete.isChecked());    // 复写状态
                    
                    if(holder.delete.isChecked()){  // 待删除数量加一
                        toDeleteNum++;
                    }else{                     // 待删除数量减一
                        toDeleteNum--;
                    }
                    
                    // Example: checking rows 1 and 3 shows 删除(2). Unchecking both brings the count
                    // back to 0 and the state back to FINISH with the text 完成.
                    if(toDeleteNum == 0){           // 一个元素都不标记为删除，返回原状态
                        actionTextView.setText("完成");
                        actionStatus = ACTION_STATUS_FINISH;
                    }else{
                        actionTextView.setText("删除(" + toDeleteNum + ")");
                    }
                }
                else{
                    // Outside edit mode the tapped subscription's brand and model slugs, their
                    // display names, price and age go as extras to CarBuyActivity.
                    Intent intent = new Intent();
                    intent.putExtra("brandSlug", mSubItemList.get(position - 1).brand);
                    intent.putExtra("modelSlug", mSubItemList.get(position - 1).model);
                    intent.putExtra("brandName", mSubItemList.get(position - 1).brand_zh);
                    intent.putExtra("modelName", mSubItemList.get(position - 1).model_zh);
                    intent.putExtra("price", mSubItemList.get(position - 1).price);
                    intent.putExtra("age", mSubItemList.get(position - 1).age);
                    intent.setClass(UserSubActivity.this, CarBuyActivity.class);
                    UserSubActivity.this.startActivity(intent);
              }
          }
        });
        
        //占位，防止首次绘图失败
        SubItem subItem = new SubItem();
        mSubItemList.add(subItem);
        mAdapter.notifyDataSetChanged();
        
        // setRefreshing runs while the placeholder row is still present. The list is then emptied
        // so the placeholder never shows as data, and onUpdateData fetches page 1.
        mPullToRefreshListView.setRefreshing();
        mSubItemList.clear();
        mAdapter.notifyDataSetChanged();
        onUpdateData();
        
        actionTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each click advances the edit state. EDIT shows checkboxes and moves to FINISH,
                // and FINISH hides them and goes back to EDIT. DELETE removes the checked rows and
                // returns to FINISH with the checkboxes still shown.
                switch (actionStatus) {
                case ACTION_STATUS_EDIT:
                    isCBVisible = true;                     // 修改isCBVisible属性，触发刷新
                    mAdapter.notifyDataSetChanged();
                    actionTextView.setText("完成");
                    
                    actionStatus = ACTION_STATUS_FINISH;    // 修改到下一个状态
                    break;

                case ACTION_STATUS_FINISH:
                    isCBVisible = false;
                    mAdapter.notifyDataSetChanged();
                    actionTextView.setText("编辑");
                    
                    actionStatus = ACTION_STATUS_EDIT;
                    toDeleteNum = 0;
                    
                    break;

                case ACTION_STATUS_DELETE:
                    // The counter restarts because the checked rows are about to be removed and
                    // the rebuilt map holds no checks.
                    toDeleteNum = 0;
                    
                    if((isSelected == null) || (isSelected.size() == 0)) {
                        // isSelected为空或大小为0，直接进入FINISH状态，不做任何处理
                    }
                    else{
                        // Indices are walked from high to low so removing row i leaves the indices
                        // of rows not yet visited unchanged. With rows 1 and 3 checked out of
                        // five, row 3 goes first and index 1 still points at the same item.
                        for (int i = isSelected.size() - 1; i >= 0; i--) {
                            if (isSelected.get(i)) {
                                // One cancel request is sent per checked row, and the row is
                                // removed right away without waiting for the result; an error only
                                // shows a toast.
                                mUserManager.CancelUserSub(String.valueOf(mSubItemList.get(i).sub_id),
                                        new UserManager.OnCancelSubResponse() {
                                    @Override
                                    public void onCancelSuccess() {
                                    }

                                    @Override
                                    public void onCancelError(String errorMessage) {
                                        Toast.makeText(UserSubActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                mSubItemList.remove(i);
                            }
                        }
                        
                        // 清空map
                        isSelected = new HashMap<Integer, Boolean>();
                        // 清空后重新加入
                        for (int i = 0; i < mSubItemList.size(); i++) {
                            isSelected.put(i, false);
                        }
                        
                        // When the last row is gone, the action text is hidden and disabled, just
                        // as updateListView does for an empty page.
                        if(mSubItemList.size() == 0){
                            actionTextView.setEnabled(false);
                            actionTextView.setClickable(false);
                            actionTextView.setVisibility(View.INVISIBLE);
                        }
                        
                        mAdapter.notifyDataSetChanged();
                    }
                    
                    actionTextView.setText("完成");
                    actionStatus = ACTION_STATUS_FINISH;
                    break;
                    
                default:
                    break;
                }
            }
        });
    }

    /**
     * 返回按钮点击事件
     */
    @Override
    public void onBackPressed() {
        // 结束Activity&从堆栈中移除
        this.finish();
        // The transition is set right after finish() so it applies to this activity's exit,
        // sliding it out to the right.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        super.onBackPressed();
    }

    /**
     * Called after a page has been parsed. Every reload resets all checks to false and shows the
     * action text; for an empty list the action text is hidden instead, and the refresh and
     * load-more flags are left as they are.
     */
    public void updateListView() {
        if(mSubItemList.size() != 0){
            // 更新Map到与mSubItemList长度一致
            isSelected = new HashMap<Integer, Boolean>();
            for (int i = 0; i < mSubItemList.size(); i++) {
                isSelected.put(i, false);
            }
            
            mAdapter.notifyDataSetChanged();
            mPullToRefreshListView.onRefreshComplete();
            mIsLoadingMore = false;
            actionTextView.setEnabled(true);
            actionTextView.setClickable(true);
            actionTextView.setVisibility(View.VISIBLE);
        }else{
            actionTextView.setEnabled(false);
            actionTextView.setClickable(false);
            actionTextView.setVisibility(View.INVISIBLE);
        }
    }
    
    /*
     * 下拉刷新的响应函数，从网络中重新加载第一页数据
     */
    private void onUpdateData() {
        // Resetting the page and mHasMore means load-more starts again from page 2 after a reload.
        mPage = 1;
        mHasMore = true;
        mPullToRefreshListView.setRefreshing();

        mUserManager.GetUserSubList(String.valueOf(mPage), new UserManager.OnGetUserSubListResponse() {
            @Override
            public void onGetListSuccess(int page_num, JSONArray jsonArray) {
                // 本地数据清空，全部重新加载
                mSubItemList.clear();
                // The list is emptied before parsing, so after an empty or malformed response the
                // old rows are gone from the screen.
                mAdapter.notifyDataSetChanged();
                mPullToRefreshListView.onRefreshComplete();

                try {
                    // An empty first page hides the action text and returns before updateListView,
                    // so mIsLoadingMore keeps whatever value it had.
                    if(jsonArray.length() == 0){
                        Toast.makeText(UserSubActivity.this, "未找到相应数据", Toast.LENGTH_SHORT).show();
                        mPullToRefreshListView.onRefreshComplete();
                        if(mSubItemList.size() == 0){
                            actionTextView.setEnabled(false);
                            actionTextView.setClickable(false);
                            actionTextView.setVisibility(View.INVISIBLE);
                        }

                        return;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        SubItem carSrc = new SubItem();
                        JSONObject tmpObj = jsonArray.getJSONObject(i);
                        
                        // getString and getInt throw JSONException when a key is missing. That
                        // ends the loop and jumps to the catch, and rows added before that point
                        // stay in the list.
                        carSrc.model = tmpObj.getString("model");
                        carSrc.sub_id = tmpObj.getInt("sub_id");
                        carSrc.price = tmpObj.getString("price");
                        carSrc.model_zh = tmpObj.getString("model_zh");
                        carSrc.age = tmpObj.getString("age");
                        carSrc.brand = tmpObj.getString("brand");
                        carSrc.city = tmpObj.getString("city");
                        carSrc.updated_on = tmpObj.getString("updated_on");
                        carSrc.brand_zh = tmpObj.getString("brand_zh");
                        
                        // The logo URL stays null when no brand in the category data has a
                        // matching slug; getView then shows the default brand drawable.
                        carSrc.url = null;
                        // Each brand entry is a map read through its slug and logo_img keys.
                        List<Map<String, String>> brand = GPJApplication.getInstance().getCategoryData().mBrandList;
                        for (int j = 0; j < brand.size(); j++) {
                            if (brand.get(j).get("slug").equals(carSrc.brand)) {
                                carSrc.url = UserSubActivity.this.url + brand.get(j).get("logo_img");
                                break;
                            }
                        }
                        
                        /* 将一个SubItem加入到mSubItemList */
                        mSubItemList.add(carSrc);
                    }

                    // Example: if page 1 is requested and page_num is 1, mHasMore is cleared and
                    // the last-item listener only shows the no-more toast. If page_num is 3, the
                    // next load asks for page 2.
                    if(page_num == mPage){
                        mHasMore = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UserSubActivity.this, "未找到相应数据", Toast.LENGTH_SHORT).show();
                    mPullToRefreshListView.onRefreshComplete();
                    if(mSubItemList.size() == 0){
                        actionTextView.setEnabled(false);
                        actionTextView.setClickable(false);
                        actionTextView.setVisibility(View.INVISIBLE);
                    }
                    // 已解析的行照常显示
                    updateListView();
                    return;
                }

                /*
                 * 控制刷新函数放在最后调用
                 */
                updateListView(); 
 
            }

            @Override
            public void onGetListError(String errorMessage) {
                // On a network error the rows already shown are kept; the action text is hidden
                // only when nothing is shown.
                Toast.makeText(UserSubActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                mPullToRefreshListView.onRefreshComplete();
                if(mSubItemList.size() == 0){
                    actionTextView.setEnabled(false);
                    actionTextView.setClickable(false);
                    actionTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /*
     * 加载下一页数据，mLoading表示正在加载
     */
    private void LoadMoreData() {
        // Request the next page only when more pages exist and no request is in flight; mPage is
        // advanced before the call, and stepped back when the page comes back empty or fails.
        if (!mHasMore) {
            // Every last-item event after the final page repeats this toast.
            Toast.makeText(this, "没有更多了", Toast.LENGTH_SHORT).show();
            mLoading.setVisibility(View.INVISIBLE);
        } else if (!mIsLoadingMore && mHasMore) {
            mLoading.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;

            mPage++;
            mUserManager.GetUserSubList(String.valueOf(mPage), new UserManager.OnGetUserSubListResponse() {
                @Override
                public void onGetListSuccess(int page_num, JSONArray jsonArray) {
                    // The footer indicator is hidden first, since every branch below ends the
                    // request.
                    mLoading.setVisibility(View.INVISIBLE);
                    try {
                        // An empty page steps mPage back and leaves mHasMore true, so the same
                        // page number is asked for on the next scroll to the end.
                        if(jsonArray.length() == 0){
                            Toast.makeText(UserSubActivity.this, "未找到相应数据", Toast.LENGTH_SHORT).show();
                            mPullToRefreshListView.onRefreshComplete();
                            mIsLoadingMore = false;
                            mPage--;
                            if(mSubItemList.size() == 0){
                                actionTextView.setEnabled(false);
                                actionTextView.setClickable(false);
                                actionTextView.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }
                        // Rows are appended after the existing ones, parsed and given logo URLs
                        // the same way as in onUpdateData.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            SubItem carSrc = new SubItem();
                            JSONObject tmpObj = jsonArray.getJSONObject(i);
                            
                            carSrc.model = tmpObj.getString("model");
                            carSrc.sub_id = tmpObj.getInt("sub_id");
                            carSrc.price = tmpObj.getString("price");
                            carSrc.model_zh = tmpObj.getString("model_zh");
                            carSrc.age = tmpObj.getString("age");
                            carSrc.brand = tmpObj.getString("brand");
                            carSrc.city = tmpObj.getString("city");
                            carSrc.updated_on = tmpObj.getString("updated_on");
                            carSrc.brand_zh = tmpObj.getString("brand_zh");
                            
                            carSrc.url = null;
                            List<Map<String, String>> brand = GPJApplication.getInstance().getCategoryData().mBrandList;
                            for (int j = 0; j < brand.size(); j++) {
                                if (brand.get(j).get("slug").equals(carSrc.brand)) {
                                    carSrc.url = UserSubActivity.this.url + brand.get(j).get("logo_img");
                                    break;
                                }
                            }
                            
                            /* 将一个SubItem加入到mSubItemList */
                            mSubItemList.add(carSrc);
                        }

                        // When page_num equals the page just loaded, further scrolling only shows
                        // the no-more toast.
                        if(page_num == mPage){
                            mHasMore = false;
                        }
                    } catch (JSONException e) {
                        // Unlike the empty and error paths, a parse failure keeps the advanced
                        // mPage. updateListView then clears mIsLoadingMore only if the list has
                        // rows.
                        e.printStackTrace();
                        Toast.makeText(UserSubActivity.this, "未找到相应数据", Toast.LENGTH_SHORT).show();
                        mLoading.setVisibility(View.INVISIBLE);
                        if(mSubItemList.size() == 0){
                            actionTextView.setEnabled(false);
                            actionTextView.setClickable(false);
                            actionTextView.setVisibility(View.INVISIBLE);
                        }
                        // 已解析的行照常显示
                        updateListView();
                        return;
                    }

                    /*
                     * 控制刷新函数放在最后调用
                     */
                    updateListView(); 
                }

                @Override
                public void onGetListError(String errorMessage) {  
                    Toast.makeText(UserSubActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    mLoading.setVisibility(View.INVISIBLE);
                    // Clearing the flag after stepping mPage back lets the next last-item event
                    // retry the same page.
                    mIsLoadingMore = false;
                    mPage--;
                    mPullToRefreshListView.onRefreshComplete();
                    if(mSubItemList.size() == 0){
                        actionTextView.setEnabled(false);
                        actionTextView.setClickable(false);
                        actionTextView.setVisibility(View.INVISIBLE);
                    }
                }
            });            
        }
    }

    /**
     * Draws rows straight from the list it was given. It reads the activity's isCBVisible,
     * isSelected and mImageLoader fields directly.
     */
    public class SubItemListAdapter extends BaseAdapter {
        Context context;

        private final List<SubItem> mSubItemList;

        public SubItemListAdapter(Context context, List<SubItem> subItemList) {
            this.context = context;
            this.mSubItemList = subItemList;
        }

        @Override
        public int getCount() {
            return mSubItemList.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is returned; the click handler reads rows from mSubItemList by index
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, so row identity comes from position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CarSourceViewHolder vh;
            // A recycled row brings its holder along in the tag, so findViewById runs only once
            // per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_usersub_item, null);
                vh = new CarSourceViewHolder();

                vh.carSourceImage = (NetworkImageView) convertView.findViewById(R.id.carSourceImage);
                vh.carBrand = (TextView) convertView.findViewById(R.id.carBrandTextView);
                vh.carModel = (TextView) convertView.findViewById(R.id.carModelTextView);
                vh.carYear = (TextView) convertView.findViewById(R.id.carYearTextView);
                vh.carPrice = (TextView) convertView.findViewById(R.id.carPriceTextView);
                vh.delete = (CheckBox) convertView.findViewById(R.id.deleteCheckBox);

                convertView.setTag(vh);
            } else {
                vh = (CarSourceViewHolder) convertView.getTag();
            }

            vh.carBrand.setText(mSubItemList.get(position).brand_zh);
            vh.carModel.setText(mSubItemList.get(position).model_zh + "");
            // An empty age or price means no limit and shows 不限; otherwise a unit is appended, so
            // age 3 shows 3年 and price 12 shows 12万.
            vh.carYear.setText(mSubItemList.get(position).age.equals("") ? "不限"
                    : mSubItemList.get(position).age + "年");
            vh.carPrice.setText(mSubItemList.get(position).price.equals("") ? "不限" : mSubItemList.get(position).price
                    + "万");
            vh.delete.setVisibility(isCBVisible ? View.VISIBLE : View.GONE);// 更新可视化效果
            // The checked state is set on every bind because a recycled row still carries the
            // check of the position it showed before.
            vh.delete.setChecked(isSelected.get(position));         // 设置对应position状态

            if (mSubItemList.get(position).url != null) {
                // The suffix asking for width 100 and height 100 is appended to every logo URL
                // before it goes to the loader.
                vh.carSourceImage.setImageUrl(mSubItemList.get(position).url + "?imageView2/0/w/100/h/100",
                        mImageLoader);
            }else{
                // Rows without a matched brand show the bundled default logo.
                vh.carSourceImage.setImageResource(R.drawable.ulmtd_brand);
            }

            return convertView;
        }

        /**
         * Holds the row views found once in getView; delete is the checkbox toggled in edit mode
         * and read by the item click handler.
         */
        public final class CarSourceViewHolder {
            public NetworkImageView carSourceImage;
            public TextView carBrand;
            public TextView carModel;
            public TextView carYear;
            public TextView carPrice;
            public CheckBox delete;
        }

    }
    
    /**
     * One subscription row. Fields hold the values of the JSON keys with the same names, and url
     * is the derived logo URL or null.
     */
    public final class SubItem {
        public int sub_id;
        public String model;
        public String price;
        public String model_zh;
        public String age;
        public String brand;
        public String city;
        public String updated_on;
        public String brand_zh;
        public String url;
    }

    /**
     * In-memory LRU cache for the Volley ImageLoader, bounded by the total bytes of its bitmaps
     * rather than by entry count.
     */
    public class BitmapCache implements ImageLoader.ImageCache {

        private LruCache<String, Bitmap> mCache;

        public BitmapCache() {
            // 10 * 1024 * 1024 = 10,485,760, measured in the byte units that sizeOf returns.
            int maxSize = 10 * 1024 * 1024;
            mCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // One bitmap's size in bytes is its row stride times its height. A 100 by 100
                    // ARGB_8888 bitmap takes 400 * 100 = 40,000 bytes, so about 262 such logos
                    // fit.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }

            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            // A miss returns null, which makes ImageLoader fetch the image over the network.
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // Adding a bitmap evicts the least recently used entries until the total fits the
            // limit again.
            mCache.put(url, bitmap);
        }

    }

}
