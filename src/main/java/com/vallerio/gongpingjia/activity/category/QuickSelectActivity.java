/*
 * Collects a car model, first-registration year and month, mileage, city and sell-or-buy intent,
 * then asks the server for a price valuation and opens the result screen with the reply. The model
 * comes back from CategoryActivity through onActivityResult into onBrandSelceted, which fetches
 * that model's selectable years and builds the year dialog. Picking a year opens a month dialog,
 * and only a picked month sets mYear and mMonth. The city comes from CityListActivity the same
 * way. The confirm button checks model, date and mileage in that order before sending the
 * valuation request.
 */
package com.vallerio.gongpingjia.activity.category;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.driverassistant.DetailAssessmentResultActivity;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.activity.search.CityListActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.widget.LoadingDialog;

import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own OnQuickSelectListener, so brand clicks are routed through mListener and can be
 * switched off while the activity is stopped.
 */
public class QuickSelectActivity extends BaseActivity implements QuickSelectFragment.OnQuickSelectListener {

    // UI对象
    private QuickSelectActivity mySelf = this;
    private EditText mEdtMile;
    private RadioButton mRadioBtnSell;
    private Button mBtnSure;
    private TextView mTxtBrand;
    private TextView mTxtDate;


    // 声明
    private QuickSelectFragment.OnQuickSelectListener mListener;
    /**
     * Read from the application singleton in onCreate.
     */
    public CategoryData mCategoryData;


    // 参数
    private String mMile;
    private String mBrandName;
    private String mBrandSlug;
    private String mModelThumbnail;
    private String mModelName;
    private String mModelDetailName;
    private String mModelDetailSlug;
    private String mModelSlug;
    /**
     * Both hold digits only: "2015" and "9" rather than the dialog labels.
     */
    private String mYear;
    private String mMonth;
    /**
     * Stays null until a model is picked; the year field refuses clicks while it is null.
     */
    private String mModelYear;

    /**
     * Request codes that onActivityResult switches on to tell a model pick from a city pick.
     */
    private final int REQUEST_BRAND = 0x01;
    private final int REQUEST_CITY = 0x02;
    /**
     * Empty until a city is picked; the valuation request then falls back to the application's
     * current city.
     */
    private String city = "";

    /**
     * Stays null until the year list for the chosen model has loaded, so clicks on the year field
     * do nothing before then.
     */
    private AlertDialog yearAlertDialog;
    private AlertDialog monthAlertDialog;

    /**
     * Holds labels such as "2015 年" and "9 月" that back the dialogs; the stored values are cut out
     * of them.
     */
    private String[] mYearArray = null;
    private String[] mMonthArray = null;
    private Context m_ClassContext;

    /**
     * Shared by the year and valuation requests; each request makes a new one and both of its
     * callbacks dismiss it.
     */
    private LoadingDialog loadingDialog;

    //网络获取的数据
    private NetDataJson mNetDataJson;
    /**
     * Carries the year-choice request; mNetDataJson carries the valuation request.
     */
    private NetDataJson mNetKbb;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.busi_quick_select_main);
        initBase(this);

        // Brand clicks go through mListener, which onStop clears and onResume restores.
        mListener = mySelf;

        mCategoryData = GPJApplication.getInstance().getCategoryData();

        m_ClassContext = this;

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finshActivity();
            }
        });

        mBtnSure = (Button) findViewById(R.id.button);
        mTxtBrand = (TextView) findViewById(R.id.txt_model);
        mTxtDate = (TextView) findViewById(R.id.txt_year);
        mEdtMile = (EditText) findViewById(R.id.editText);
        city_txt = (TextView)findViewById(R.id.city_txt);
        // Only shows the application's current city; the city field stays empty until the user
        // picks one.
        city_txt.setText(((GPJApplication) mySelf.getApplication()).getCityData().mCurrentCity);
        setCityPickListener();

        mRadioBtnSell = (RadioButton) findViewById(R.id.radioSell);
        // Sell is the default intent.
        mRadioBtnSell.setChecked(true);

        // OnClick
        View.OnClickListener modelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onBrandSelect();
            }
        };

        View.OnClickListener yearListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A model must be chosen first, because the year list depends on it.
                if (mModelYear == null) {
                    showTips(2, "请选择车型");
                } else {
                    if (yearAlertDialog != null)
                        yearAlertDialog.show();
                }
            }
        };
        mTxtBrand.setOnClickListener(modelListener);
        mTxtDate.setOnClickListener(yearListener);

        mBtnSure.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			@Override
            public void onClick(View v) {
                // Checks run in order (model, then date, then mileage), so only the first problem
                // found is reported.
                if (mBrandSlug == null) {
                    showTips(2, "请选择车型");
                } else if (mYear == null) {
                    showTips(2, "请选择上牌时间");
                } else {
                    // Mileage is entered in units of ten thousand kilometres.
                    mMile = mEdtMile.getText().toString();
                    if (mMile.equals("")) {
                        showTips(2, "请输入行驶里程");
                    } else if (!mMile.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) {
                        // Not a number (a lone "." or "-"): BigDecimal below would throw.
                        showTips(2, "请输入正确的行驶里程（0-30万公里）");
                    } else if ((new BigDecimal(mMile).compareTo(BigDecimal.ZERO) == -1) || (new BigDecimal(mMile).compareTo(BigDecimal.ZERO) == 0)) {
                        // A signed value such as "-2" passes the pattern and is refused here, as
                        // is zero. compareTo ignores scale, so "0.00" also counts as zero.
                        showTips(2, "请输入正确的行驶里程（0-30万公里）");
                    } else if (new BigDecimal(mMile).compareTo(new BigDecimal(30)) == 1) {
                        // Exactly 30 passes, because compareTo returns 0; "30.01" is refused.
                        showTips(2, "请填写正确的行驶里程（0-30万公里）");
                    } else {

                        // send to server
                        loadingDialog = new LoadingDialog(mySelf, "正在估值...");
                        loadingDialog.show();

                        String url = "/mobile/evaluate/price-data/";
                        // Mileage is sent in kilometres: "5.5" times 10000 gives "55000.0",
                        // because the scale of the input carries over.
                        String param = "?brand=" + mBrandSlug + "&model=" + mModelSlug + "&d_model=" + mModelDetailSlug + "&year=" + mYear + "&month=" + mMonth + "&city=" + (city.equals("") ? ((GPJApplication) mySelf.getApplication()).getCityData().mCurrentCity : city) + "&intent=" + (mRadioBtnSell.isChecked() ? "sell" : "buy") + "&mileage=" + (new BigDecimal(mMile).multiply(new BigDecimal(10000))).toString();
                        mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
                            @Override
                            public void onDataJsonUpdate(JSONObject json) {
                                try {
                                    // A reply without "price_data" throws, which takes the error
                                    // branch below.
                                    JSONObject query = json.getJSONObject("price_data");
                                    Intent intent = new Intent();
                                    intent.putExtra("brandSlug", mBrandSlug);
                                    intent.putExtra("brandName", mBrandName);
                                    intent.putExtra("modelSlug", mModelSlug);
                                    intent.putExtra("modelName", mModelName);
                                    intent.putExtra("modelThumbnail", mModelThumbnail);
                                    intent.putExtra("modelDetailSlug", mModelDetailSlug);
                                    intent.putExtra("modelDetailName", mModelDetailName);
                                    intent.putExtra("year", mYear);
                                    intent.putExtra("month", mMonth);
                                    intent.putExtra("mile", mMile);
                                    intent.putExtra("intent", (mRadioBtnSell.isChecked() ? "sell" : "buy"));
                                    intent.putExtra("logo_img", mModelThumbnail);
                                    // The price data is passed on as a JSON string together with
                                    // every selection, so the result screen needs no request of
                                    // its own.
                                    intent.putExtra("jsonData", query.toString());
                                    intent.setClass(mySelf, DetailAssessmentResultActivity.class);
                                    startActivityForResult(intent, 1001);
                                    // Dismissed after the result screen has been started.
                                    loadingDialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    loadingDialog.dismiss();
                                    showTips(4, "数据异常，请稍后重试。");
                                }
                            }

                            @Override
                            public void onDataJsonError(String errorMessage) {
                                // Network failures show the message from NetDataJson as it is.
                                loadingDialog.dismiss();
                                showTips(4, errorMessage);
                            }
                        });
                        mNetDataJson.requestData(url + param, "get");

                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores routing after onStop cleared it.
        if (mListener == null)
            mListener = mySelf;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clicks on the model field are ignored until the next onResume.
        mListener = null;
    }

    @Override
    public void onBrandSelect() {
        // Until the application reports it is ready, a toast is shown and the category screen is
        // not opened.
        if (!((GPJApplication) getApplication()).getReady()) {
            Toast.makeText(getApplicationContext(), "数据加载中", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, CategoryActivity.class);
            startActivityForResult(intent, REQUEST_BRAND);
        }
    }

    private TextView city_txt;

    private void setCityPickListener() {
        city_txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(QuickSelectActivity.this, CityListActivity.class);
                startActivityForResult(intent, REQUEST_CITY);
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_BRAND:
                switch (resultCode) {

                    case RESULT_OK: {
                        // A cancelled or empty result leaves the current selection unchanged.
                        if (data != null) {
                            onBrandSelceted(data.getExtras());
                        }
                    }
                    break;
                    default:
                        break;
                }
                break;
            case REQUEST_CITY:
                switch (resultCode) {

                    case RESULT_OK: {
                        // Replaces the fallback city for all later valuation requests.
                        city = data.getExtras().getString("city");
                        city_txt.setText(city);
                    }
                    break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the picked model, clears any date picked for a previous model, then requests the
     * years this model offers.
     */
    public void onBrandSelceted(Bundle bundle) {
        mBrandSlug = bundle.getString("brandSlug");
        mBrandName = bundle.getString("brandName");
        mModelSlug = bundle.getString("modelSlug");
        mModelName = bundle.getString("modelName");
        mModelDetailName = bundle.getString("modelDetailName");
        mModelDetailSlug = bundle.getString("modelDetailSlug");
        // Only used as a flag that a model has been chosen.
        mModelYear = bundle.getString("modelDetailYear");
        mModelThumbnail = bundle.getString("modelThumbnail");

        mTxtBrand.setText(mModelName + " " + mModelDetailName);

        // A date picked for the previous model is cleared, from the display too, along with its
        // year and month lists.
        if (!mTxtDate.getText().toString().isEmpty()) {
            mTxtDate.setText("");
            mYearArray = null;
            mMonthArray = null;
            mYear = null;
            mMonth = null;
        }
        // Dropped even when no date was shown, so the previous model's years cannot be offered
        // while the new list loads.
        yearAlertDialog = null;
        String url = "/mobile/evaluate/year-choice/";
        String param = "?brand=" + mBrandSlug + "&model=" + mModelSlug + "&d_model=" + mModelDetailSlug;

        loadingDialog = new LoadingDialog(mySelf, "加载年份....");
        loadingDialog.show();

        // The callbacks fill mYearArray and build yearAlertDialog; the dialog is not shown here
        // but when the year field is clicked.
        mNetKbb = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {

            @Override
            public void onDataJsonUpdate(JSONObject json) {
                // Dismissed first, so a parse failure below does not leave the loading dialog
                // open.
                loadingDialog.dismiss();
                try {
                    JSONArray yearArray = json.getJSONArray("years");

                    mYearArray = new String[yearArray.length()];

                    for (int i = 0; i < yearArray.length(); i++) {
                        // For example, "2015" from the server becomes "2015 年".
                        mYearArray[i] = yearArray.getString(i) + " 年";
                    }

                    yearAlertDialog = new AlertDialog.Builder(m_ClassContext).setTitle("请选择年份").setItems(mYearArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The year is the first four characters of the label, so server years
                            // must be four digits. It is kept only once a month is picked, so a
                            // cancelled month leaves the date shown (or none) as it was.
                            final String year = mYearArray[i].substring(0, 4);
                            // A past year offers all twelve months.
                            int monthNum = 12;
                            // For the current year the list stops at the current month: in April,
                            // Calendar.MONTH is 3, giving 4 entries.
                            if (String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).equals(year)) {
                                monthNum = Calendar.getInstance().get(Calendar.MONTH) + 1;
                            }
                            mMonthArray = new String[monthNum];

                            for (int j = 0; j < mMonthArray.length; j++) {
                                mMonthArray[j] = String.valueOf(j + 1) + " 月";
                            }

                            // Rebuilt on every year pick, so its length always matches the year
                            // just chosen.
                            monthAlertDialog = new AlertDialog.Builder(m_ClassContext).setTitle("请选择月份").setItems(mMonthArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mYear = year;
                                    mMonth = mMonthArray[i];

                                    // Strips the " 月" suffix: "9 月" has length 3 and gives "9";
                                    // "12 月" gives "12".
                                    if (mMonthArray[i].length() == 3)
                                        mMonth = mMonthArray[i].substring(0, 1);
                                    else
                                        mMonth = mMonthArray[i].substring(0, 2);
                                    // Shows, for example, "2015年9月".
                                    mTxtDate.setText(mYear + "年" + mMonth + "月");
                                }
                            }).setNegativeButton("取消", null).create();

                            // Opens straight after the year pick, so year and month are chosen in
                            // one sequence.
                            monthAlertDialog.show();
                        }
                    }).setNegativeButton("取消", null).create();
                } catch (JSONException e) {
                    // On a parse error the year dialog stays null, so the year field stays inert
                    // until another model is picked.
                    Log.e("json error", e.toString());
                }
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                loadingDialog.dismiss();
                showTips(4, errorMessage);
            }
        });
        // Called with no method argument, unlike the valuation request, which passes "get".
        mNetKbb.requestData(url + param);

    }


}
