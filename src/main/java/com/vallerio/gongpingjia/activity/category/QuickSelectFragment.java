/*
 * Collects a car model, a first registration year and month, a mileage and a sell-or-buy choice,
 * then asks the server for a price estimate and opens PriceActivity with the answer. Tapping the
 * model row only notifies the host activity through OnQuickSelectListener, and the chosen model
 * comes back in a Bundle passed to onBrandSelceted. That call clears any earlier date and fetches
 * the valid years, which become a year dialog. Picking a year opens a month dialog, and only a
 * month pick stores mYear and mMonth. The confirm button checks every field, sends the price-data
 * request and forwards the results.
 */
package com.vallerio.gongpingjia.activity.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.price.PriceActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Fragment} subclass.
 * Use the {@link QuickSelectFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class QuickSelectFragment extends Fragment {

    /**
     * Taken from getActivity in onCreate and used as the context for the year and month dialogs,
     * which are built later in network callbacks.
     */
    private Context m_ClassContext;

    /**
     * Set in onAttach and cleared in onDetach, so the model click listener checks it for null
     * before calling it.
     */
    private OnQuickSelectListener mListener;
    public CategoryData mCategoryData;
    private Button mBtnSure;
    private TextView mTxtBrand, mTxtDate;
    private EditText mEdtMile;
    private NetDataJson mNetDataJson, mNetKbb;
    private ProgressDialog progressDialog;
    private String mModelYear;
    /**
     * Dialog labels, each with a unit suffix. A dialog's click index points back into these
     * arrays, so each array must not change while its dialog is open.
     */
    private String[] mYearArray = null;
    private String[] mMonthArray = null;
    private AlertDialog yearAlertDialog, monthAlertDialog;
    /**
     * mYear and mMonth stay null until a month is picked. The confirm button uses them as the sign
     * that a date has been chosen.
     */
    private String mYear, mMonth, mMile;
	private String mBrandSlug, mBrandName, mModelSlug, mModelName, mModelDetailSlug, mModelDetailName, mModelThumbnail;
	private RadioButton mRadioBtnSell;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment QuickSelectFragment.
     */
    public static QuickSelectFragment newInstance(String param1, String param2) {
        QuickSelectFragment fragment = new QuickSelectFragment();
        // An empty Bundle is attached, so getArguments returns a non-null value even though
        // nothing is stored in it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public QuickSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so getActivity already returns the host here.
        mCategoryData = GPJApplication.getInstance().getCategoryData();
        m_ClassContext = getActivity();
    }

    /**
     * Writes to mTxtBrand and mTxtDate, which only exist after onCreateView, so it must be called
     * once the view has been created. Keys missing from the bundle leave the matching fields null.
     * A null mModelYear keeps the year picker blocked.
     */
    public void onBrandSelceted(Bundle bundle){
    	mBrandSlug = bundle.getString("brandSlug");
		mBrandName = bundle.getString("brandName");
		mModelSlug = bundle.getString("modelSlug");
		mModelName = bundle.getString("modelName");
		mModelDetailName = bundle.getString("modelDetailName");
		mModelDetailSlug = bundle.getString("modelDetailSlug");
		mModelYear = bundle.getString("modelDetailYear");
		mModelThumbnail = bundle.getString("modelThumbnail");
		
		mTxtBrand.setText(mModelName + " " +mModelDetailName);
		
		// Changing the model clears any date picked for the previous one, so a stale year and
		// month can't be sent with the new model.
		if(!mTxtDate.getText().toString().isEmpty()){
			mTxtDate.setText("");
			mYearArray = null;
			mMonthArray = null;
			mYear = null;
			mMonth = null;
		}
		// Dropped before the request so the old model's years can't be shown. Until the response
		// arrives, tapping the date row does nothing.
		yearAlertDialog = null;
		String urlpath = "/mobile/evaluate/year-choice/";
		String params = "?brand=" + mBrandSlug +
				"&model=" + mModelSlug +
				"&d_model=" + mModelDetailSlug;
		mNetKbb = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {

			@Override
			public void onDataJsonUpdate(JSONObject json) {
				try {
					JSONArray yearArray = json.getJSONArray("years");
					mYearArray = new String[yearArray.length()];
					for (int i = 0; i < yearArray.length(); i++) {
						// A server value of 2015 becomes the label "2015 年". The substring in the
						// click handler relies on this layout.
						mYearArray[i] = yearArray.getString(i) + " 年";
					}
					yearAlertDialog = new AlertDialog.Builder(m_ClassContext)  
			            .setTitle("请选择年份")  
			            .setItems(mYearArray, new DialogInterface.OnClickListener() {  
			                public void onClick(DialogInterface dialog, int which) {  
			                	// Takes the first four characters of a label such as "2015 年" to
			                	// get "2015", so this relies on the server sending four-digit
			                	// years. It is kept only once a month is picked, so a cancelled
			                	// month leaves the date shown (or none) as it was.
			                	final String year = mYearArray[which].substring(0, 4);
			                	
			                	// the current year only offers months up to now
			            		int maxMonth = 12;
			            		if(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).equals(year)){
			            			// Calendar.MONTH counts from 0, hence the +1. In June MONTH is
			            			// 5, so the dialog lists six entries, "1 月" through "6 月".
			            			maxMonth = Calendar.getInstance().get(Calendar.MONTH) +1;
			            		}
			            		mMonthArray = new String[maxMonth];
			            		for(int i=0; i<mMonthArray.length; i++){
									mMonthArray[i] = String.valueOf(i+1) + " 月";
								}
			            		monthAlertDialog = new AlertDialog.Builder(m_ClassContext)  
		                        .setTitle("请选择月份")  
		                        .setItems(mMonthArray, new DialogInterface.OnClickListener() {  
		                            public void onClick(DialogInterface dialog, int which) {  
		                            	mYear = year;
		                            	mMonth = mMonthArray[which];
		                            	// strip the " 月" suffix from one- or two-digit months
		                            	if(mMonthArray[which].length() == 3){
		                            		mMonth = mMonthArray[which].substring(0, 1);
		                            	}
		                            	else{
		                            		mMonth = mMonthArray[which].substring(0, 2);
		                            	}
		                            	mTxtDate.setText(mYear + "年" + mMonth + "月");
		                            }  
		                        }).setNegativeButton("取消", null).create(); 
			            		
			            		monthAlertDialog.show();
			                }  
			            }).setNegativeButton("取消", null).create(); 
				} catch (JSONException e) {
					// On malformed JSON, yearAlertDialog stays null, so the date row ignores taps
					// with no message.
					Log.e("json error", e.toString());
				}
			}

			@Override
			public void onDataJsonError(String errorMessage) {
				// On a failed year request, only a toast is shown. The year dialog stays unset
				// until another model is chosen.
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
		mNetKbb.requestData(urlpath + params);    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quick_select, container, false);
        mBtnSure = (Button) view.findViewById(R.id.button);
        mTxtBrand = (TextView) view.findViewById(R.id.txt_model);
        mTxtDate = (TextView) view.findViewById(R.id.txt_year);
        mEdtMile = (EditText) view.findViewById(R.id.editText);

        ImageView imgModel = (ImageView) view.findViewById(R.id.img_model);
        ImageView imgYear = (ImageView) view.findViewById(R.id.img_year);
        mRadioBtnSell = (RadioButton) view.findViewById(R.id.radioSell);
        // Selling is the default, so an untouched form sends intent=sell.
        mRadioBtnSell.setChecked(true);

        View.OnClickListener modelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onBrandSelect();
                }

            }
        };

        View.OnClickListener yearListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mModelYear only comes from onBrandSelceted, so this blocks the date picker until
                // a model has been chosen.
                if (mModelYear == null) {
                    Toast.makeText(getActivity(), "请选择品牌车型", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(yearAlertDialog != null){
                	yearAlertDialog.show();
                }
            }
        };
        imgModel.setOnClickListener(modelListener);
        mTxtBrand.setOnClickListener(modelListener);

        imgYear.setOnClickListener(yearListener);
        mTxtDate.setOnClickListener(yearListener);

        mBtnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks are made in form order: model, then date, then mileage. Only the first
                // missing field is reported.
                if (mBrandSlug == null) {
                    Toast.makeText(getActivity(), "请选择车型名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mYear == null || mMonth == null) {
                    Toast.makeText(getActivity(), "请选择上牌年代", Toast.LENGTH_SHORT).show();
                    return;
                }

                mMile = mEdtMile.getText().toString();
                
                // -1 marks "no usable number". Empty or non-numeric text throws
                // NumberFormatException and keeps it. Typing -1 gives the same "please fill in"
                // toast, while other negatives reach the range check below.
                int nMile = -1;
				try {
					nMile = Integer.valueOf(mMile);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
                if (-1 == nMile) {
                    Toast.makeText(getActivity(), "请填写行驶里程", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The accepted range is 0 to 300000 inclusive. For example, 350000 fails here and
                // no request is sent.
                if (nMile < 0 || nMile > 300000) {
                    Toast.makeText(getActivity(), "请填写正确的行驶里程（0-30万公里）", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shown before the request and dismissed in each callback path, on success, JSON
                // failure and network error, so the screen is never left blocked.
                progressDialog = ProgressDialog.show(getActivity(), "请稍等...", "正在连接公平价服务器估值", true);

                final String urlPath = "/mobile/evaluate/price-data/";
                // The city comes from the application's city data when the button is pressed, so
                // it follows the current city rather than the one at model selection.
                String params = "?brand=" + mBrandSlug +
                        "&model=" + mModelSlug +
                        "&d_model=" + mModelDetailSlug +
                        "&year=" + mYear +
                        "&month=" + mMonth +
                        "&city=" + ((GPJApplication) getActivity().getApplication()).getCityData().mCurrentCity +
                        "&intent=" + (mRadioBtnSell.isChecked() ? "sell" : "buy") + 
                        "&mileage=" + mMile;
                mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {

                    @Override
                    public void onDataJsonUpdate(JSONObject json) {
                        try {
                        	// A response without a price_data object goes to the catch below. The
                        	// user then gets a retry toast instead of a price screen.
                        	JSONObject priceData = json.getJSONObject("price_data");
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
                            // The thumbnail is sent twice, under modelThumbnail and under
                            // logo_img. Both keys are kept because they are read separately.
                            intent.putExtra("logo_img", mModelThumbnail);
                            intent.putExtra("jsonData", priceData.toString());
                            intent.setClass(getActivity(), PriceActivity.class);
                            // Request code 1001 marks results returned from the price screen.
                            startActivityForResult(intent, 1001);
                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), "数据异常，请稍后重试。", Toast.LENGTH_SHORT).show();
                        }
                    }


                    @Override
                    public void onDataJsonError(String error) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                });
                mNetDataJson.requestData(urlPath + params, "get");

            }
        });
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnQuickSelectListener. Otherwise attaching fails at
            // once with a ClassCastException, rather than later on the first click.
            mListener = (OnQuickSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * A single callback that reports only that the model row was tapped. The selection itself
     * returns through the public onBrandSelceted.
     */
    public interface OnQuickSelectListener {
        void onBrandSelect();
    }


}
