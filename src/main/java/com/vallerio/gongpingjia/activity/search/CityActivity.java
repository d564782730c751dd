/*
 * Lets the user pick a city from a province-and-city list and hands the choice back to the
 * activity that started it. Groups come from the application's shared CityData province list, and
 * children come from the city list at the same index, so the two lists must stay parallel. Tapping
 * a child puts "prov" and "city" into a result Intent, sets RESULT_OK and finishes. A RESULT_OK
 * result from an activity launched from here is relayed the same way. The needProvince extra
 * decides whether the first group and the leading child of most groups are hidden.
 */
package com.vallerio.gongpingjia.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.main.MainActivity;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.umeng.analytics.MobclickAgent;

public class CityActivity extends BaseActivity {

    private ExpandableListAdapter mAdapter;
    /**
     * Stays true only when no extras arrive; when an extras Bundle lacks "needProvince",
     * getBoolean yields false.
     */
    private boolean mNeedProvince = true;

    private CityData mCityData;
    private Button mBackImg;
    private ExpandableListView mExpListView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled or other result leaves this screen open. The
        // incoming prov and city are copied unchanged into a new result.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle extras = data.getExtras();
                String prov = extras.getString("prov");
                String city = extras.getString("city");

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("prov", prov);
                intent.putExtra("city", city);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_city);

        // Shared list data held by the application object; the adapter reads it directly on every
        // call instead of copying it.
        mCityData = ((GPJApplication) getApplication()).getCityData();

        mExpListView = (ExpandableListView) findViewById(R.id.expandedList);
        mAdapter = new MyExpandableListAdapter();
        mExpListView.setAdapter(mAdapter);
        mExpListView.setFastScrollEnabled(true);
        mExpListView.setOnChildClickListener(mOnClcikListener);
        mBackImg = (Button)findViewById(R.id.backImg);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Read after the adapter is attached, which still works because rows are built in a later
        // layout pass that reads mNeedProvince then.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mNeedProvince = bundle.getBoolean("needProvince");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so this screen adds no options of its own.
        return true;
    }

    /**
     * groupPosition indexes both the province list and the matching inner city list. For example,
     * group 2, child 0 returns province 2 and the first city under it. Returning true marks the
     * click as handled.
     */
    public ExpandableListView.OnChildClickListener mOnClcikListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {

            // 回调并传值
            String prov = mCityData.mProvList.get(groupPosition);
            String city = mCityData.mCityList.get(groupPosition).get(childPosition);

            Intent intent = new Intent(CityActivity.this, MainActivity.class);

            intent.putExtra("prov", prov);
            intent.putExtra("city", city);

            CityActivity.this.setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
    };

    public class MyExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Ids are the raw positions (see getGroupId and getChildId), so they stay stable only
         * while the shared lists keep their order.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mCityData.mCityList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mCityData.mCityList.get(groupPosition).size();
        }

        /**
         * Builds a fresh row on each call; the 120 height and 80 left inset are raw pixels, not
         * density-scaled.
         */
        public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120);

            TextView textView = new TextView(CityActivity.this);
            textView.setLayoutParams(lp);

            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // Set the text starting position
            textView.setPadding(80, 0, 0, 0);
            return textView;
        }

        /**
         * Placeholder for hidden rows. The adapter must still return a view for every counted
         * position, so hidden entries get a 1-pixel GONE TextView instead of being dropped from
         * the counts.
         */
        public TextView getNullView() {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

            TextView textView = new TextView(CityActivity.this);
            textView.setVisibility(View.GONE);
            textView.setLayoutParams(lp);
            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            TextView textView = null;
            // Without provinces, the first child of each group is suppressed unless it is the
            // group's only child and the group is not group 0. For example, group 3 with one city
            // shows it, group 3 with five cities hides its first entry, and group 0 hides its
            // first entry in every case.
            if (!mNeedProvince && (childPosition == 0)) {
                if (getChildrenCount(groupPosition) == 1 && groupPosition != 0) {
                    textView = getGenericView();
                    String city = (String) getChild(groupPosition, childPosition);
                    textView.setText(city);
                    textView.setTextColor(Color.parseColor("#ff888888"));
                    textView.setTextSize(18);
                    textView.setBackgroundResource(R.drawable.listview_bg);
                } else {
                    textView = getNullView();
                }
            } else {
                textView = getGenericView();
                String city = (String) getChild(groupPosition, childPosition);
                textView.setText(city);
                textView.setTextColor(Color.parseColor("#ff888888"));
                textView.setTextSize(18);
                textView.setBackgroundResource(R.drawable.listview_bg);
            }

            return textView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mCityData.mProvList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mCityData.mProvList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            TextView textView = null;
            // Group 0's header becomes the placeholder when provinces are not needed; every other
            // header shows its province name.
            if (!mNeedProvince && (groupPosition == 0)) {
                textView = getNullView();
            } else {
                textView = getGenericView();
                String prov = mCityData.mProvList.get(groupPosition);
                textView.setText(prov);
                textView.setTextSize(18);
                textView.setBackgroundResource(R.drawable.listview_bg);
            }
            return textView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * 友盟统计页面启动
     */
    @Override
    public void onResume() {
        // Paired with MobclickAgent.onPause in onPause, so the timed analytics session covers only
        // the time this screen is in the foreground.
        super.onResume();
        MobclickAgent.onResume(this); // 统计时长
    }

    /**
     * 友盟统计页面结束
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
