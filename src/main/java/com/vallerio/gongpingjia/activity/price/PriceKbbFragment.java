/*
 * Shows a used-car valuation screen: server price data arrives as a JSON object set on the
 * fragment before its view is created, and onCreateView copies it into fields, fills the text
 * views and scales a price chart to the screen width. Two seek bars let the user change mileage
 * and condition; each change runs calculatePrice to recompute mListPrice from the server
 * coefficients, then updateView to redraw every label and move the price marker. A button opens
 * the sell or buy screen depending on mIntent, and each valuation with data is saved to the
 * application's history through onSaveLog.
 */
package com.vallerio.gongpingjia.activity.price;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.detail.CarBuyActivity;
import com.vallerio.gongpingjia.activity.detail.CarSellActivity;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.umSNS;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceKbbFragment extends Fragment {

    /**
     * Public inputs that onCreateView reads without null checks: mIntent is compared with "sell",
     * and mModelYear and mModelMonth must parse as integers for getCarOld.
     */
    public String mModelName;
    public String mModelMile;
    public String mModelMonth;
    public String mModelYear;
    public String mModelThumbnail;
    public String mModelSlug;
    public String mModelDetailName;
    public String mModelDetailSlug;
    public String mIntent;
    public String mBrandSlug;
    public String mBrandName;
    public String mUserCondition;
    /**
     * Mileage in kilometres that drives calculatePrice; set from mModelMile (or avg_mile when that
     * is empty), then from the mileage bar.
     */
    private int mUserMile;
    private TextView mTxtCtrlMileLow;
    private TextView mTxtCtrlMileMid;
    private TextView mTxtCtrlMileHigh;
    private TextView mTxtCondition;
    private TextView mTxtPriceLow;
    private TextView mTxtPriceAvg;
    private TextView mTxtPriceHigh;
    private TextView mTxtPrePrice;
    private TextView mTxtModelMile;
    private TextView mTxtModelDate;
    private TextView mTxtModelPriceNew;
    private TextView mTxtModelPriceNew2;
    private TextView mTxtModelPriceSheng;
    private TextView mTxtModelPrice;
    private TextView mTxtModelDetailName;
    private TextView mTxtCtrlMile;
    private TextView mTxtModelBaozhi;
    private RelativeLayout mLayoutChart;
    private RelativeLayout mLayoutPre;

    private int mPrivatePartyPrice;

    public Handler mHandler;

    private SeekBar mSeekbarMile;
    private SeekBar mSeekbarCondition;
    private Button mSellBuyButtrn;

    private NetDataJson mNetKbb;
    private RequestQueue mQueue;
    public JSONObject mJsonObject;

    private int mTradeInPrice;
    private OnFragmentInteractionListener mListener;
    /**
     * Displayed estimate in yuan. It starts as the server's trade_in_price and is replaced by
     * calculatePrice after each user change.
     */
    private int mListPrice;
    /**
     * Lets the first mileage-bar callback, fired by the setProgress in onCreateView, leave the
     * exact mileage and the server price untouched.
     */
    private boolean bFirst = true;
    private umSNS sns;
    /**
     * Pixels per chart unit; the 1.5 default is replaced in onCreateView before any layout uses
     * it.
     */
    private double mDisplayScale = 1.5;

    /**
     * Copies of the server JSON fields. Prices are whole yuan, except price_bn, which is shown in
     * units of ten thousand yuan.
     */
    private int trade_in_price;
    private int private_party_price;
    private int model_units;
    private int base_price;
    private int market_price;
    private int market_low_price;
    private int market_high_price;
    private int avg_mile;
    private int tradein_limit;
    private double price_bn;
    private double base_mile_rate;
    private double float_mile_rate;
    private double province_diff;
    private double profit_rate;
    private int list_price;
    private String condition;
    private double fair_condition_weight;
    private double excellent_condition_weight;
    private String baozhi;
    public String eval_report_url;
    private int sale_limit;
    private int option_price;

    public int showPrice;

    /**
     * Volley image cache that keeps recently used bitmaps up to a total byte budget and evicts the
     * least recently used first.
     */
    public class BitmapCache implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> mCache;

        public BitmapCache() {
            // Budget of 10 MiB, counted in bytes because sizeOf returns each bitmap's byte size
            // rather than an entry count.
            int maxSize = 10 * 1024 * 1024;
            mCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, bitmap);
        }
    }

    public PriceKbbFragment() {
    }

    // Age of the car in years, rounded up to the next whole year
    private int getCarOld() {
        Calendar carCal = Calendar.getInstance();
        // Only year and month are replaced, so day and time stay at the current moment; the
        // difference is whole months apart plus the current-day offset.
        carCal.set(Calendar.YEAR, Integer.parseInt(mModelYear));
        carCal.set(Calendar.MONTH, Integer.parseInt(mModelMonth) - 1);

        Calendar curCal = Calendar.getInstance();

        long away_time = curCal.getTimeInMillis() - carCal.getTimeInMillis();
        // Uses 365-day years, so for example 2.3 years gives 3 and exactly 2.0 gives 2.
        double d_away_year = (away_time / 1000.0 / 3600.0 / 24.0 / 365.0);

        if (d_away_year > (int) d_away_year) {
            return (int) d_away_year + 1;
        } else {
            return (int) d_away_year;
        }
    }

    public void updateView() {
        DecimalFormat df = new DecimalFormat();
        Currency currency = Currency.getInstance(Locale.getDefault());
        df.setCurrency(currency);
        DecimalFormat wanDf = new DecimalFormat("0.00");

        // price_bn is formatted directly as 万元 while yuan values are divided by 10000, so it is
        // already in ten-thousands; the new price shown adds price_bn divided by 11.7.
        mTxtModelPriceNew.setText("￥" + wanDf.format(price_bn + price_bn/11.7) + "万元");
        // Saving versus new: the new price above minus the current estimate converted from yuan to
        // ten-thousands.
        mTxtModelPriceSheng.setText("￥" + wanDf.format(price_bn + price_bn/11.7 - (float) mListPrice / 10000) + "万元");
        mTxtModelPriceNew2.setText("￥" + wanDf.format(price_bn) + "万元");
        // baozhi is the raw "auto_value_rate" string, shown next to the car's age in rounded-up
        // years.
        mTxtModelBaozhi.setText(String.valueOf(getCarOld()) + "年保值率:" + baozhi + "%");
        // The chart marker and both price labels follow the estimate, so the marker moves after
        // every recalculation.
        showPrice = mListPrice;

        mTxtModelPrice.setText("￥" + wanDf.format((float) showPrice / 10000) + "万元");
        mTxtPrePrice.setText("￥" + wanDf.format((float) showPrice / 10000) + "万元");
        mTxtCtrlMile.setText("您车的里程数：" + String.valueOf(mUserMile) + "公里");
        mTxtModelMile.setText(String.valueOf(mUserMile) + "公里");

        // Any condition other than "fair" or "excellent" is shown as the middle level.
        if (mUserCondition.equals("fair"))
            mTxtCondition.setText("您车的车况：一般");
        else if (mUserCondition.equals("excellent"))
            mTxtCondition.setText("您车的车况：优秀");
        else
            mTxtCondition.setText("您车的车况：较好");

        mTxtPriceLow.setText("￥" + wanDf.format((float) market_low_price / 10000) + "万元");
        mTxtPriceAvg.setText("￥" + wanDf.format((float) market_price / 10000) + "万元");
        mTxtPriceHigh.setText("￥" + wanDf.format((float) market_high_price / 10000) + "万元");

        // Position the price marker on the chart between low, average and high market price
        double scale_left = 0;
        double scale_right = 0;
        if (market_price > market_low_price)
            scale_left = 160.0 * mDisplayScale / (market_price - market_low_price);
        if (market_high_price > market_price)
            scale_right = 160.0 * mDisplayScale / (market_high_price - market_price);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutPre.getLayoutParams();
        int offset = 0;
        // Right edge of the marker's travel, 320 units, so prices above the high end stay on the
        // chart.
        int maxoffset = (int) (320 * mDisplayScale);
        if (showPrice < market_low_price)
            offset = 0;
        else if (showPrice < market_price)
            offset = (int) (0.0 + (showPrice - market_low_price) * scale_left);
        else {
            // Above average the offset starts from the centre at 160 units and grows on the
            // right-hand scale.
            offset = (int) (160.0 * mDisplayScale + (showPrice - market_price) * scale_right);
            if (offset > maxoffset)
                offset = maxoffset;
        }

        // Top margin matches the one set in onCreateView, so only the horizontal position changes.
        params.setMargins(offset, (int)mDisplayScale, 0, 0);
        mLayoutPre.setLayoutParams(params);
    }


    private final SeekBar.OnSeekBarChangeListener mMileSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Uses the fraction of the bar's own maximum, so the mapping holds whatever max the
            // layout sets.
            double pro = seekBar.getProgress();
            double num = seekBar.getMax();
            double result = pro / num;

            if (bFirst)
                bFirst = false;
            else {
                // Maps the fraction onto 0..tradein_limit, e.g. progress 50 of 100 with a limit of
                // 200000 gives 100000 km.
                mUserMile = (int)(tradein_limit * result);
                calculatePrice();
            }

            // Runs on the first callback too, so the labels are refreshed even when the price is
            // not recomputed.
            updateView();

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
    };

    private final SeekBar.OnSeekBarChangeListener mConditionSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Runs only when the user lifts the finger, so the price is recomputed once per drag,
            // not on every step.
            double pro = seekBar.getProgress();
            double num = seekBar.getMax();
            double result = pro / num * 100;

            // Snap the bar to one of the three condition levels
            if (result < 33) {
                mUserCondition = "fair";
                // setProgress fires this bar's onProgressChanged, which is empty, so snapping does
                // not trigger another recalculation.
                mSeekbarCondition.setProgress(0);
            } else if (result > 66) {
                mUserCondition = "excellent";
                mSeekbarCondition.setProgress((int)num);
            } else {
                mUserCondition = "good";
                mSeekbarCondition.setProgress((int)(num / 2));
            }

            calculatePrice();
            updateView();
        }
    };



    /**
     * Computes mListPrice from mUserMile, mUserCondition and the server coefficients; call it
     * before updateView, which only displays mListPrice.
     */
    public void calculatePrice() {

        double mileage = mUserMile;
        // Mileage weight is 0.5 at avg_mile and 0 at tradein_limit, rising as mileage falls.
        // Example with avg 60000 and limit 200000: 0 km gives 0.5 × (−60000 / −140000 + 1) ≈
        // 0.714.
        double mileageweight = 0.5 * ((mileage-avg_mile)/((double)avg_mile-(double)tradein_limit) + 1.0);

        // Mileage beyond tradein_limit would give a negative weight; clamping keeps the mileage
        // part no lower than base_mile_rate.
        if (mileageweight < 0)
            mileageweight = 0;



        // Example: base 100000, base rate 0.6, float rate 0.4 and weight 0.5 give 100000 × 0.8 =
        // 80000; each int cast drops fractions.
        mListPrice = (int)(base_price*(base_mile_rate + float_mile_rate*mileageweight));

        // The middle condition keeps the unweighted price; only fair and excellent apply their
        // server weights.
        if (mUserCondition.equals("fair"))
            mListPrice = (int) (mListPrice*fair_condition_weight);
        else if (mUserCondition.equals("excellent"))
            mListPrice = (int) (mListPrice*excellent_condition_weight);

        // Removes the profit margin and applies the regional factor, e.g. 72000 / 1.2 × 1.0 =
        // 60000.
        mListPrice = (int)(mListPrice/(profit_rate + 1.0)*province_diff);


        Util.LogD("..................mListPrice = " + mListPrice);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_price_kbb, container, false);

        NetworkImageView imgView = (NetworkImageView)view.findViewById(R.id.model_detail_img);

        mTxtModelDetailName = (TextView)view.findViewById(R.id.modelDetailTextView);
        mTxtModelDate = (TextView)view.findViewById(R.id.dateTextView);
        mTxtModelMile = (TextView)view.findViewById(R.id.mileTextView);
        mTxtModelPrice = (TextView)view.findViewById(R.id.priceTextView);
        mTxtModelPriceNew = (TextView)view.findViewById(R.id.newTextView);
        mTxtModelPriceSheng = (TextView)view.findViewById(R.id.shengTextView);
        mTxtCtrlMile = (TextView)view.findViewById(R.id.control_mile);
        mTxtCtrlMileLow = (TextView)view.findViewById(R.id.control_mile_low);
        mTxtCtrlMileMid = (TextView)view.findViewById(R.id.control_mile_mid);
        mTxtCtrlMileHigh = (TextView)view.findViewById(R.id.control_mile_high);
        mTxtCondition = (TextView)view.findViewById(R.id.control_condition);
        mTxtPriceLow = (TextView)view.findViewById(R.id.price_low);
        mTxtPriceAvg = (TextView)view.findViewById(R.id.price_mid);
        mTxtPriceHigh = (TextView)view.findViewById(R.id.price_high);
        mTxtPrePrice = (TextView)view.findViewById(R.id.pre_price);
        mTxtModelPriceNew2 = (TextView)view.findViewById(R.id.newTextView2);
        mTxtModelBaozhi = (TextView)view.findViewById(R.id.baozhiTextView);

        mSeekbarMile = (SeekBar)view.findViewById(R.id.seekBar_mile);
        mSeekbarCondition = (SeekBar)view.findViewById(R.id.seekBar_condition);

        mLayoutChart = (RelativeLayout)view.findViewById(R.id.div_chart);
        mLayoutPre = (RelativeLayout)view.findViewById(R.id.div_pre_price);

        mSeekbarMile.setOnSeekBarChangeListener(mMileSeekbarChangeListener);
        mSeekbarCondition.setOnSeekBarChangeListener(mConditionSeekbarChangeListener);

        mSellBuyButtrn = (Button) view.findViewById(R.id.sellbuyBtn);
        // The header also shows the current city from the application's city data.
        mTxtModelDetailName.setText(mModelName + " " + mModelDetailName + "  " + ((GPJApplication)getActivity().getApplication()).getCityData().mCurrentCity);
        mTxtModelDate.setText(mModelYear + "年" + mModelMonth + "月");
        mTxtModelMile.setText(mModelMile + "公里");


        String logo_img_url = "http://images.example" + ((GPJApplication) getActivity().getApplication()).getApiUrlFromMeta("brand_model_logo_img") + mModelThumbnail;
        // Each view creation builds a new request queue and cache, so cached bitmaps live only as
        // long as this ImageLoader. The queue's threads are stopped in onDestroyView.
        mQueue = Volley.newRequestQueue(getActivity());
        imgView.setImageUrl(logo_img_url, new ImageLoader(mQueue, new BitmapCache()));

        // "sell" hides the new-price group and opens the sell form; any other intent hides the
        // value-retention group and opens the buy list.
        if (mIntent.equals("sell")) {
            view.findViewById(R.id.newPriceGroup).setVisibility(View.GONE);
            mSellBuyButtrn.setBackgroundResource(R.drawable.mcb2);
            mSellBuyButtrn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("brandSlug", mBrandSlug);
                    intent.putExtra("modelSlug", mModelSlug);
                    intent.putExtra("model_detailSlug", mModelDetailSlug);
                    intent.putExtra("year", mModelYear);
                    intent.putExtra("month", mModelMonth);
                    intent.putExtra("mile", mModelMile);
                    intent.putExtra("condition", mUserCondition);
                    // Price in ten-thousands rounded to two decimals, e.g. 123456 → 12.3456 →
                    // 1234.56 → 1235 → 12.35.
                    intent.putExtra("price", Math.round((float) mPrivatePartyPrice / 10000 * 100) / 100f);
                    intent.putExtra("source", "android");
                    intent.setClass(getActivity(), CarSellActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            view.findViewById(R.id.baozhiGroup).setVisibility(View.GONE);

            mSellBuyButtrn.setBackgroundResource(R.drawable.mcb);
            mSellBuyButtrn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("brandSlug", mBrandSlug);
                    intent.putExtra("modelSlug", mModelSlug);
                    intent.putExtra("brandName", mBrandName);
                    intent.putExtra("modelName", mModelName);
                    // Age and price filters are passed empty.
                    intent.putExtra("age", "");
                    intent.putExtra("price", "");
                    intent.setClass(getActivity(), CarBuyActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Screen width in pixels picks the chart scale, which must be set before any of the layout
        // sizes below.
        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;

        if (screenWidth <= 480) {
            mDisplayScale = 1.0;
        }
        else if (screenWidth <= 720) {
            mDisplayScale = 1.5;
        }
        else if (screenWidth <= 960) {
            mDisplayScale = 2.0;
        }
        else
            mDisplayScale = 2.3;

        ViewGroup.LayoutParams paramsChart = mLayoutChart.getLayoutParams();
        // The chart's base size is 420 × 282 units, and the marker below is 100 × 199 units,
        // starting at the chart centre.
        paramsChart.width = (int)(420 * mDisplayScale);
        paramsChart.height = (int)(282 * mDisplayScale);
        mLayoutChart.setLayoutParams(paramsChart);

        RelativeLayout.LayoutParams paramsPre = (RelativeLayout.LayoutParams) mLayoutPre.getLayoutParams();
        paramsPre.width = (int)(100 * mDisplayScale);
        paramsPre.height = (int)(199 * mDisplayScale);
        paramsPre.setMargins((int)(160 * mDisplayScale), (int)mDisplayScale, 0, 0);


        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTxtPriceLow.getLayoutParams();
        // Fixed label positions in chart units, so labels line up with the marker at every scale.
        params.setMargins((int)(180 * mDisplayScale), (int)(254 * mDisplayScale), 0, 0);
        mTxtPriceLow.setLayoutParams(params);



        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mTxtPriceHigh.getLayoutParams();
        params1.setMargins(0, (int)(254 * mDisplayScale), 0, 0);
        mTxtPriceHigh.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mTxtPriceAvg.getLayoutParams();
        params2.setMargins((int)(250 * mDisplayScale), (int)(222 * mDisplayScale), 0, 0);
        mTxtPriceAvg.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) ((TextView)view.findViewById(R.id.zhi)).getLayoutParams();
        params3.setMargins(0, (int)(254 * mDisplayScale), 0, 0);
        ((TextView)view.findViewById(R.id.zhi)).setLayoutParams(params3);

        // Without server data only the model header and buttons are shown, and no price fields are
        // filled.
        if (mJsonObject != null) {
            // All keys are read in one try, so a missing key leaves it and every later field at
            // its default, and the code below still runs.
            try {
                mPrivatePartyPrice = mJsonObject.getInt("private_party_price");

                trade_in_price = mJsonObject.getInt("trade_in_price");
                private_party_price = mJsonObject.getInt("private_party_price");
                model_units = mJsonObject.getInt("model_units");
                base_price = mJsonObject.getInt("base_price");
                market_price = mJsonObject.getInt("market_price");
                market_low_price = mJsonObject.getInt("market_low_price");
                market_high_price = mJsonObject.getInt("market_high_price");
                avg_mile = mJsonObject.getInt("avg_mile");
                tradein_limit = mJsonObject.getInt("tradein_limit");
                price_bn = mJsonObject.getDouble("price_bn");

                base_mile_rate = mJsonObject.getDouble("base_mile_rate");
                float_mile_rate = mJsonObject.getDouble("float_mile_rate");
                province_diff = mJsonObject.getDouble("province_diff");
                profit_rate = mJsonObject.getDouble("profit_rate");
                list_price = mJsonObject.getInt("trade_in_price");
                condition = mJsonObject.getString("condition");

                fair_condition_weight = mJsonObject.getDouble("fair_condition_weight");
                excellent_condition_weight = mJsonObject.getDouble("excellent_condition_weight");

                baozhi = mJsonObject.getString("auto_value_rate");
                eval_report_url = mJsonObject.getString("eval_report_url");


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The first estimate comes straight from the server; calculatePrice runs only after a
            // user change.
            mListPrice = list_price;

            mPrivatePartyPrice = private_party_price;
            mTradeInPrice = trade_in_price;

            // Mileage axis labels show half and all of tradein_limit; the low label is left as in
            // the layout.
            mTxtCtrlMileMid.setText(String.valueOf(tradein_limit/2));
            mTxtCtrlMileHigh.setText(String.valueOf(tradein_limit));
            if (mModelMile == null || mModelMile.length() == 0) {
                mModelMile = String.valueOf(avg_mile);
                mUserMile = avg_mile;
            } else
                mUserMile = Integer.valueOf(mModelMile);

            // Progress as a percentage of tradein_limit, e.g. 60000 of 200000 gives 30; this
            // assumes a bar maximum of 100.
            double pro = (double)mUserMile/tradein_limit * 100;

            // Runs after the listeners are attached, so it fires the mileage callback that bFirst
            // skips.
            mSeekbarMile.setProgress((int) pro);

            if (condition.equals("fair")) {
                mSeekbarCondition.setProgress(0);
                mUserCondition = "fair";

            } else if (condition.equals("excellent")) {
                mSeekbarCondition.setProgress(mSeekbarCondition.getMax());
                mUserCondition = "excellent";
            } else {
                // For "good" the condition bar stays where the layout placed it.
                mUserCondition = "good";
            }

            updateView();
            // Saved only when server data exists, which onSaveLog needs for mJsonObject.toString.
            onSaveLog();
        }




        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue created in onCreateView so its worker threads do not outlive the view.
        mQueue.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener interface, or attaching fails with a
            // ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Builds one history record of the model, mileage, intent, full server JSON, private-party
     * price and time, and hands it to the application.
     */
    public void onSaveLog() {
        JSONObject data = new JSONObject();

        Date date = new Date();
        // 12-hour clock with an am/pm marker, stored as text.
        CharSequence sysTimeStr = DateFormat.format("yyyy-MM-dd h:mmaa", date);

        try {
            data.put("brandSlug", mBrandSlug);
            data.put("brandName", mBrandName);
            data.put("modelSlug", mModelSlug);
            data.put("modelName", mModelName);
            data.put("modelThumbnail", mModelThumbnail);

            data.put("modelDetailName", mModelDetailName);
            data.put("modelDetailSlug", mModelDetailSlug);
            data.put("year", mModelYear);
            data.put("month", mModelMonth);
            data.put("mile", mModelMile);
            // With the intent and the server's price data, HistoryActivity reopens this report.
            data.put("intent", mIntent);
            data.put("jsonData", mJsonObject.toString());

            data.put("price", mPrivatePartyPrice);
            data.put("time", sysTimeStr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((GPJApplication)getActivity().getApplication()).addHistoryItem(data);
    }
}
