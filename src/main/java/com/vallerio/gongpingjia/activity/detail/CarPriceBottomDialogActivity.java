/*
 * Shows a bottom panel where the user bids a price on one car and, once the bid is accepted,
 * leaves a note for the seller. It reads the car id, a price and an entrust flag from the
 * launching intent. The bid goes to the server through UserManager, and success swaps the price
 * panel for the note panel and sets isPrice. That flag decides what the close icon and the back
 * key return: RESULT_OK with the bid under "price", or RESULT_CANCELED. Posting the note also
 * returns the bid and finishes the page.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.LoadingDialog;

import java.math.BigDecimal;

/**
 * 车辆出价页面
 */
public class CarPriceBottomDialogActivity extends BaseActivity {

    /**
     * 本页面上下文
     */
    private CarPriceBottomDialogActivity mySelf = this;

    /**
     * 关闭页面图标
     */
    private ImageView close_iv;

    /**
     * 车辆出价标头说明
     */
    private TextView title_txt;

    /**
     * 出价布局
     */
    private RelativeLayout price_layout;

    /**
     * 出价文本输入框
     */
    private EditText price_txt;

    /**
     * 出价说明
     */
    private TextView price_tips_txt;

    /**
     * 出价按钮
     */
    private Button price_btn;

    /**
     * 备注布局
     */
    private RelativeLayout desc_layout;

    /**
     * 备注文本框
     */
    private EditText desc_txt;

    /**
     * 备注按钮
     */
    private Button desc_btn;

    /**
     * 加载对话框
     */
    private LoadingDialog loadingDialog;

    /**
     * 车辆id
     */
    private String car_id = "";

    /**
     * 公平价
     */
    private String gpjPrice = "";

    /**
     * 用户出价
     */
    private String userPrice = "";

    /**
     * 用户管理类实例
     */
    private UserManager mUserManager = null;

    /**
     * 是否已经出价
     */
    private boolean isPrice = false;

    /**
     * 是否委托出价
     */
    private boolean isEntrust = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_price_bottom_main);
        // Sizes the window to full width but only the height of its content, so the activity shows
        // as a panel rather than a full screen; it comes after setContentView so the layout is
        // already attached.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initBase(mySelf);
        mUserManager = new UserManager(this);
        // Kept as final locals so the anonymous text watchers below can use them: white text for
        // an enabled button, gray for a disabled one.
        final int whiteColor = mySelf.getResources().getColor(R.color.white);
        final int grayColor = mySelf.getResources().getColor(R.color.default_text_color);
        // getExtras() returns null when the intent carries no extras, and the next lines would
        // then throw, so the caller must pass "price", "car_id" and "isEntrust"; a missing boolean
        // reads as false.
        Bundle bundle = getIntent().getExtras();
        gpjPrice = bundle.getString("price");
        car_id = bundle.getString("car_id");
        isEntrust = bundle.getBoolean("isEntrust");
        title_txt = (TextView) findViewById(R.id.title_txt);
        close_iv = (ImageView) findViewById(R.id.close_iv);
        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPrice turns true only after a bid succeeds, so the caller gets the bid price
                // with RESULT_OK only then; before that it gets RESULT_CANCELED with an empty
                // intent, the same as the back key in onKeyDown.
                if (isPrice) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("price", userPrice);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    mySelf.finish();
                } else {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    mySelf.finish();
                }
            }
        });
        price_txt = (EditText) findViewById(R.id.price_txt);
        price_tips_txt = (TextView) findViewById(R.id.price_tips_txt);
        price_btn = (Button) findViewById(R.id.price_btn);
        price_layout = (RelativeLayout) findViewById(R.id.price_layout);

        desc_txt = (EditText) findViewById(R.id.desc_txt);
        desc_btn = (Button) findViewById(R.id.desc_btn);
        desc_layout = (RelativeLayout) findViewById(R.id.desc_layout);

        // Entrusted bids get a header saying the bid is sent when bidding starts; direct bids get
        // a warning that a low bid may get no reply.
        if (isEntrust) {
            title_txt.setText("您的出价将在竞拍开始时发送给车主");
        } else {
            title_txt.setText("出价过低车主可能不会和你联系哦");
        }

        // Both buttons start disabled; each field's text watcher enables its button once the field
        // holds any text.
        price_btn.setClickable(false);
        price_btn.setEnabled(false);

        desc_btn.setClickable(false);
        desc_btn.setEnabled(false);

        price_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any text at all, even spaces, enables the button; blank input is caught on click
                // after trimming. The entered value is shown at size 40, and an empty field drops
                // back to 14 and hides the tip.
                if (charSequence.length() > 0) {
                    price_btn.setClickable(true);
                    price_btn.setEnabled(true);
                    price_btn.setBackgroundResource(R.drawable.busi_car_price_button);
                    price_btn.setTextColor(whiteColor);
                    price_txt.setTextSize(40);
                    price_tips_txt.setVisibility(View.VISIBLE);
                } else {
                    price_btn.setClickable(false);
                    price_btn.setEnabled(false);
                    price_btn.setBackgroundResource(R.drawable.price_no_click_button_bg);
                    price_btn.setTextColor(grayColor);
                    price_txt.setTextSize(14);
                    price_tips_txt.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Makes the note field a multi-line box that starts at the top and wraps its lines instead
        // of scrolling sideways.
        desc_txt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        desc_txt.setGravity(Gravity.TOP);
        desc_txt.setSingleLine(false);
        desc_txt.setHorizontallyScrolling(false);

        desc_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same enable and disable switch as the price field, without the text size change.
                if (charSequence.length() > 0) {
                    desc_btn.setClickable(true);
                    desc_btn.setEnabled(true);
                    desc_btn.setBackgroundResource(R.drawable.busi_car_price_button);
                    desc_btn.setTextColor(whiteColor);
                } else {
                    desc_btn.setClickable(false);
                    desc_btn.setEnabled(false);
                    desc_btn.setBackgroundResource(R.drawable.price_no_click_button_bg);
                    desc_btn.setTextColor(grayColor);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        price_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in the field, not a local, so the close icon, back key and note success can
                // return the bid after it is accepted.
                userPrice = price_txt.getText().toString().trim();
                if (userPrice.equals("")) {
                    showTips(2, "价格不能为空");
                    return;
                }
                // Text that is no number, such as a lone ".", gets the format tip.
                try {
                    new BigDecimal(userPrice);
                } catch (NumberFormatException e) {
                    showTips(2, "价格格式不正确");
                    return;
                }
                // Rejects zero and negatives by value: "0.00" compares equal to ZERO and "-5"
                // gives -1, so both show the tip, while "0.5" gives 1 and passes.
                if (new BigDecimal(userPrice).compareTo(BigDecimal.ZERO) == -1 || (new BigDecimal(userPrice).compareTo(BigDecimal.ZERO) == 0)) {
                    showTips(2, "价格必须大于0");
                    return;
                }
                if (userPrice.indexOf("0") == 0 && Double.parseDouble(userPrice) < 0) {
                    showTips(2, "价格格式不正确");
                    return;
                }
                // Stored in a field so the server callbacks can dismiss it; each click makes a new
                // dialog.
                loadingDialog = new LoadingDialog(mySelf, "出价中...");
                loadingDialog.show();
                // The trimmed text is sent as the bid, in the form the user typed it, for the car
                // id taken from the intent.
                mUserManager.BidPriceRecCar(car_id, userPrice, new UserManager.OnBidPriceResponse() {
                    @Override
                    public void onBidPriceSuccess() {
                        loadingDialog.dismiss();
                        // Hides the price panel and shows the note panel in its place; focusing
                        // the note field lets the user type at once.
                        price_layout.setVisibility(View.GONE);
                        price_btn.setVisibility(View.GONE);
                        desc_layout.setVisibility(View.VISIBLE);
                        desc_btn.setVisibility(View.VISIBLE);
                        title_txt.setText("出价成功！");
                        title_txt.setTextColor(mySelf.getResources().getColor(R.color.text_red));
                        desc_txt.requestFocus();
                        // Set after the panel switch; from now on closing the page returns
                        // RESULT_OK with the bid.
                        isPrice = true;
                    }

                    @Override
                    public void onBidPriceError(String messsage) {
                        loadingDialog.dismiss();
                        // On failure the price panel stays as it was, so the user can change the
                        // value and tap again.
                        showTips(4, messsage);
                    }
                });
            }
        });

        desc_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = desc_txt.getText().toString().trim();
                if (message.equals("")) {
                    showTips(2, "留言不能为空");
                    return;
                }
                // Counts characters of the trimmed text, so a 200-character note passes and a
                // 201-character one is rejected.
                if (message.length() > 200) {
                    showTips(2, "留言长度不能大于100个字");
                    return;
                }
                try {
                    loadingDialog = new LoadingDialog(mySelf, "留言中...");
                    loadingDialog.show();
                    // Posts the note for the same car id with only the message filled in.
                    mUserManager.DealerPost(car_id, null, null, message, new UserManager.OnDealerPostResponse() {
                        @Override
                        public void onPostSuccess() {
                            loadingDialog.dismiss();
                            // After a note is posted, the page returns the bid exactly as the
                            // close icon would after a bid, then finishes.
                            showTips(3, "留言成功，请耐心等待车主回复。");
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("price", userPrice);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            mySelf.finish();
                        }

                        @Override
                        public void onPostError(String messsage) {
                            loadingDialog.dismiss();
                            showTips(4, messsage);
                        }
                    });
                } catch (Exception er) {
                    Util.LogE("提交备注异常：" + er.getMessage());
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the close icon, and returning true consumes the event so
        // the default back handling does not also run; other keys go on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isPrice) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("price", userPrice);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                mySelf.finish();
            } else {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                mySelf.finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
