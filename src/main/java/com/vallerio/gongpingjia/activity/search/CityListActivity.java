/*
 * Shows a flat, letter-sectioned city list with a side letter bar, a floating section header and a
 * row for the device's current city, and returns the chosen city and province to its caller.
 * Section tags and their cities come from CityInfo. FirstLetterAdapter flattens them into one list
 * of tags and names, which the activity shares by reference for scroll, sidebar and click lookups.
 * Row 1 starts as a "locating" row and is filled either from CityData or from a Baidu location
 * lookup. A tap on a city row, or a RESULT_OK result from CitySearchActivity, resolves the name to
 * a city and province, records them in CityInfo, sets RESULT_OK and finishes.
 */
package com.vallerio.gongpingjia.activity.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.data.City;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.data.CityInfo;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.utility.BaiduLocationUtils;
import com.vallerio.gongpingjia.utility.LocationDecoder;
import com.vallerio.gongpingjia.utility.SideBarAToZView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CityListActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    private CityListActivity mySelf = this;
    private View search;

    private Map<String, ArrayList<String>> cityMap = new HashMap<String, ArrayList<String>>();
    private List<String> tags;
    /**
     * Same list object as the adapter's rows (taken from getDataList), so changes made through
     * cityAndTagSetter show here too. A row is a section header exactly when its text is in tags.
     */
    private List<String> cityAndTag;
    private List<String> provFullNames;

    private ListView cityListView;
    private TextView tagView;
    private SideBarAToZView sideBarView;

    /**
     * Row index where a header last reached the top, and the index in tags of the header before
     * it. Together they let the floating header fall back to the previous section when scrolling
     * upward.
     */
    private int lastFirstVisibleItem;
    private int indexOfLastTag;

    private Button backImg;
    private FirstLetterAdapter mAdapter;

    public CityData mCityData;
    private boolean needProvince;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_city_list);
        initBase(mySelf);

        mCityData = ((GPJApplication) mySelf.getApplication()).getCityData();

        cityListView = (ListView) findViewById(R.id.city_listview);
        tagView = (TextView) findViewById(R.id.citytag_item);
        sideBarView = (SideBarAToZView) findViewById(R.id.sidebar_view);
        backImg = (Button) findViewById(R.id.backImg);
        search = findViewById(R.id.search_button);


        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finshActivity();
            }
        });

        cityMap.clear();
        // Copies are taken so that inserting the province section does not alter CityInfo's own
        // lists. The map copy is shallow, so the inner city lists are still shared.
        cityMap = new HashMap<String, ArrayList<String>>(CityInfo.getCityHashMap());
        tags = new ArrayList<String>(CityInfo.getTagList());
        provFullNames = new ArrayList<String>(CityInfo.getProvNamesFull());


        needProvince = getIntent().getBooleanExtra("needProvince", false); //上个页面传过来是否需要省份

        // The province section is inserted as the third tag, so it follows the first two sections
        // in the flattened rows. The cast holds because provFullNames is created as an ArrayList.
        if (needProvince) {
            tags.add(2, "省份");
            cityMap.put("省份", (ArrayList<String>) provFullNames);
        }

        mAdapter = new FirstLetterAdapter(this, cityMap, tags);
        cityListView.setAdapter(mAdapter);
        cityListView.setFastScrollEnabled(false);

        cityAndTag = mAdapter.getDataList();

        //判断是否定位与城市信息初始化
        if ((mCityData != null) && (!mCityData.mCurrentCity.equals(""))) {
            mAdapter.cityAndTagSetter(1, mCityData.mCurrentCity);
            mAdapter.isLcatingSetter(false);
            mAdapter.notifyDataSetChanged();
        } else {
            requestLocation();
        }

        sideBarView.setOnTouchingLetterChangedListener(new SideBarListener());

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到搜索页面
                Intent intent = new Intent();
                intent.setClass(CityListActivity.this, CitySearchActivity.class);
                intent.putExtra("needProv", needProvince);
                // onActivityResult does not check request code 1001; it treats any RESULT_OK
                // result as a search choice.
                startActivityForResult(intent, 1001);
            }
        });

        cityListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // If the top row is a header, it becomes the floating text and indexOfLastTag
                // points at the header before it in tags. For example, with tags A, B, C and
                // header B at row 10, the text becomes B, lastFirstVisibleItem becomes 10 and
                // indexOfLastTag becomes 0. Scrolling back up so that row 9 is on top then shows
                // A.
                if (tags.contains(cityAndTag.get(firstVisibleItem))) {
                    tagView.setText(cityAndTag.get(firstVisibleItem));
                    lastFirstVisibleItem = firstVisibleItem;
                    indexOfLastTag = tags.indexOf(cityAndTag.get(firstVisibleItem)) - 1;
                } else if (lastFirstVisibleItem >= firstVisibleItem) {
                    tagView.setText(tags.get(indexOfLastTag));
                }
                // Hidden at the very top, where the first header row is itself visible.
                if (firstVisibleItem == 0) {
                    tagView.setVisibility(View.GONE);
                } else {
                    tagView.setVisibility(View.VISIBLE);
                }
            }
        });

        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String cityName = cityAndTag.get(position);
                // A tap on a header row does nothing.
                if (!tags.contains(cityName)) {
                    Intent result = new Intent();

                    // A province row returns the province name as both city and province. Rows at
                    // position 100 or later go through the city lookup even when their name
                    // matches a province.
                    if (provFullNames.contains(cityName) && position < 100) {
                        result.putExtra("city", cityName);
                        result.putExtra("prov", cityName);

                    } else {
                        List<City> cityList = CityInfo.getCityList();
                        // Fallback when no city of that name is in CityInfo's list: the result and
                        // CityInfo's current city become 南京, 江苏. Otherwise the first exact name
                        // match wins.
                        City city = new City("南京", "江苏");
                        for (int i = 0; i < cityList.size(); i++) {
                            if (cityList.get(i).getName().equals(cityName)) {
                                city = cityList.get(i);
                                break;
                            }
                        }

                        // Records the choice in CityInfo before returning it to the caller.
                        CityInfo.setCurrentCity(city.getName());
                        CityInfo.setCurrentProvince(city.getProvince());

                        result.putExtra("city", city.getName());
                        result.putExtra("prov", city.getProvince());
                    }

                    setResult(Activity.RESULT_OK, result);
                    finish();


                }

            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            case Activity.RESULT_OK:
                String cityName = data.getStringExtra("city");
                Intent result = new Intent();

                // Same resolution as a list tap but without the position limit, since the search
                // result carries only a name.
                if (provFullNames.contains(cityName)) {
                    result.putExtra("city", cityName);
                    result.putExtra("prov", cityName);
                } else {
                    List<City> cityList = CityInfo.getCityList();
                    City city = new City("南京", "江苏");
                    for (int i = 0; i < cityList.size(); i++) {
                        if (cityList.get(i).getName().equals(cityName)) {
                            city = cityList.get(i);
                            break;
                        }
                    }

                    CityInfo.setCurrentCity(city.getName());
                    CityInfo.setCurrentProvince(city.getProvince());

                    result.putExtra("city", city.getName());
                    result.putExtra("prov", city.getProvince());
                }

                setResult(Activity.RESULT_OK, result);
                finish();
                break;
        }
    }

    class SideBarListener implements SideBarAToZView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String letter) {


            // Scrolls to the row just after the letter's header. A letter with no header row gives
            // indexOf -1, so the selection becomes 0, the top of the list.
            cityListView.setSelection(cityAndTag.indexOf(letter) + 1);
            tagView.setText(letter);

        }
    }

    /**
     * 定位
     */
    public void requestLocation() {
        // The callback trims the administrative suffix from the located city name, writes the
        // result into row 1 and ends the locating state. For example, "南京市" ends in 市 and becomes
        // "南京". A name ending in neither 市 nor 区 has a trailing 特别行政区 cut off when it is longer
        // than five characters.
        BaiduLocationUtils mBaiduLocationUtils = new BaiduLocationUtils(this);
        mBaiduLocationUtils.getLocationName(null, new BaiduLocationUtils.OnGetLocationJson() {
            @Override
            public void onGetJson(JSONObject location) {
                String strCity = LocationDecoder.getCityFromJson(location);
                if (strCity != null) {
                    if (!strCity.substring(strCity.length() - 1).equals("市") && !strCity.substring(strCity.length() - 1).equals("区")){
                        if ((strCity.length()-5 > 0) && strCity.substring(strCity.length() - 5).equals("特别行政区")){
                            strCity = strCity.substring(0,strCity.length()-5);
                        }
                    }else {
                        strCity = strCity.substring(0,strCity.length()-1);
                    }
                }
                mAdapter.cityAndTagSetter(1, strCity);
                mAdapter.isLcatingSetter(false);
                mAdapter.notifyDataSetChanged();


            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    /**
     * Builds the flattened rows so that each tag with a city list in the map is followed by its
     * cities in order. Tags with no map entry are skipped and get no row. For example, tags A, B
     * with map {A: [x, y]} give rows A, x, y.
     */
    class FirstLetterAdapter extends BaseAdapter implements SectionIndexer {


        private LayoutInflater mLayoutInflater;

        private Context context;
        private Map<String, ArrayList<String>> cityMap;
        private List<String> tags;
        private List<String> cityAndTag = new ArrayList<String>();
        private boolean isLocating = true;

        public FirstLetterAdapter(Context context, Map<String, ArrayList<String>> cityMap, List<String> tags) {
            this.cityMap = cityMap;
            this.tags = tags;
            this.context = context;

            for (int i = 0; i < tags.size(); i++) {

                if (cityMap.get(tags.get(i)) != null) {
                    List<String> cities = cityMap.get(tags.get(i));
                    cityAndTag.add(tags.get(i));
                    for (int j = 0; j < cities.size(); j++) {
                        cityAndTag.add(cities.get(j));
                    }
                }

            }

        }
        /**
         * isLocating starts true; while it is true, row 1 shows the locating text instead of its
         * stored value.
         */
        public void isLcatingSetter(boolean isLocating) {
            this.isLocating = isLocating;
        }
        /**
         * Replaces a row's text in place without changing the row count.
         */
        public void cityAndTagSetter(int position, String value) {
            cityAndTag.set(position, value);
        }

        @Override
        public int getCount() {
            return cityAndTag.size();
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
            // The inflater is fetched on first use and then kept.
            if (mLayoutInflater == null) {

                mLayoutInflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }

            View messageView = null;
            // Row 1 uses the location layout whatever its text. Other rows use the header layout
            // when their text is a tag and the city layout otherwise. A new view is inflated on
            // every call.
            if (position == 1) {
                messageView = mLayoutInflater.inflate(R.layout.list_city_locating_item, null, false);
                TextView locationResult = (TextView) messageView.findViewById(R.id.location_result);
                if (isLocating) {
                    locationResult.setText("正在定位...");

                } else {
                    locationResult.setText(cityAndTag.get(1));
                }
            } else {
                if (tags.contains(cityAndTag.get(position))) {
                    messageView = mLayoutInflater.inflate(R.layout.list_citytag_item, null, false);
                    TextView textView = (TextView) messageView.findViewById(R.id.list_citytag_item);
                    textView.setText(cityAndTag.get(position));
                } else {
                    messageView = mLayoutInflater.inflate(R.layout.list_city_item, null, false);
                    TextView textView = (TextView) messageView.findViewById(R.id.list_city_item);
                    textView.setText(cityAndTag.get(position));
                }


            }

            return messageView;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int section) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {

            return 0;
        }

        /**
         * Returns the live list, not a copy; the activity holds it as cityAndTag.
         */
        public List<String> getDataList() {
            return cityAndTag;
        }
    }

}
