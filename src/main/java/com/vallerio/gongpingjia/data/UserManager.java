/*
 * Wraps the app's account, profile and car-trading server calls, and doubles as the user profile
 * object that is saved between sessions. Each request method builds a NetDataJson with an
 * anonymous listener, puts together an endpoint path and a query string, and calls requestData
 * with "get" or "post". The listener then hands the JSONObject or the error text to a callback
 * interface declared right after that method. Profile fields are filled by the long constructor
 * during login and written through a PreferenceUtils kept in a static field, which every
 * context-taking constructor and initUserManager replaces, so saving and loading need one of those
 * to have run first. Login, logout and the login check also change the global login flag on
 * GPJApplication and register the device with XGPushManager.
 */
package com.vallerio.gongpingjia.data;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.CRequest;
import com.vallerio.gongpingjia.utility.PreferenceUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    /**
     * Static, so it is shared by every instance. Each constructor that takes a context, and
     * initUserManager, overwrites it, so the most recent context wins. The no-argument constructor
     * leaves it untouched: an object made that way can save and load only if some earlier call has
     * set this field. Otherwise SaveUserInfo, LoadUserInfo and CheckLogin reach a null reference.
     */
    private static PreferenceUtils mPreferenceUtils;

    /**
     * Per-instance context. GetDealerData uses it to write preferences, and login passes it to the
     * profile objects it builds. It stays null after the no-argument constructor until
     * initUserManager is called.
     */
    private Context mContext;

    /**
     * The profile fields from here down are what SaveUserInfo stores through saveObject. login
     * fills only some of them. It sets appraiserName, alias, commpanyName, resume, user, email,
     * user_type and dealer to empty strings and gold_coin to 0. phone receives the login account
     * string rather than a separate phone value.
     */
    private String appraiserName;
    private String alias;
    private String commpanyName;
    private String resume;
    private int gold_coin;
    private String avatar;
    private String name;
    private String isAppraiser;
    private String username;
    private String user;
    private String email;
    private String phone;
    private String user_type;
    private String dealer;
    /**
     * Holds the password string passed to login, so the saved profile carries it along with the
     * other fields.
     */
    private String password;
    private String dealer_name;
    /**
     * login fills this from the cars_amount key and recmd_cars_amount from recommend_cars_amount.
     * Each becomes 0 when its key is absent from the reply.
     */
    private int cars_amount;
    private int recmd_cars_amount;

    /**
     * Binds this instance to a context and rebuilds the shared preference helper from it. Later
     * SaveUserInfo, LoadUserInfo and CheckLogin calls, on this or any other instance, rely on
     * that.
     */
    public UserManager(Context context) {
        this.mContext = context;
        mPreferenceUtils = new PreferenceUtils(mContext);
    }

    /**
     * Leaves mContext null and the static preference helper as it was. Call initUserManager before
     * any method that touches preferences or mContext.
     */
    public UserManager() {
    }

    /**
     * Does the same work as the one-argument constructor, so an object made without a context can
     * be set up later.
     */
    public void initUserManager(Context context) {
        this.mContext = context;
        mPreferenceUtils = new PreferenceUtils(mContext);
    }


    /**
     * Builds a whole profile in one step; login calls it with values from the server reply. The
     * arguments are positional and most are Strings, so a swapped pair still compiles. Counting
     * context as the first argument, email is the seventh and phone the eighth, and the company
     * argument lands in commpanyName.
     */
    public UserManager(Context context, String user, String username,String name,
                       String avatar, int gold_coin, String email, String phone,
                       String user_type, String dealer, String password,
                       String dealer_name, String isAppraiser,int cars_amount,
                       int recmd_cars_amount,String appraiserName,String alias,String company,String resume) {

        mContext = context;
        this.user = user;
        this.username = username;
        this.email = email;
        this.phone = phone;
        this.user_type = user_type;
        this.dealer = dealer;
        this.password = password;
        this.dealer_name = dealer_name;
        this.cars_amount = cars_amount;
        this.recmd_cars_amount = recmd_cars_amount;
        this.isAppraiser = isAppraiser;
        this.name = name;
        this.avatar = avatar;
        this.gold_coin = gold_coin;

        this.appraiserName = appraiserName;
        this.alias = alias;
        this.commpanyName = company;
        this.resume = resume;

        // Also rebinds the shared helper. Because login passes its own mContext, every profile it
        // builds points saving back at the same context the calling object already uses.
        mPreferenceUtils = new PreferenceUtils(mContext);
    }

    /**
     * Plain accessors follow. None of them write to preferences, so a change made through a setter
     * is kept only when the object is passed to SaveUserInfo again.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAppraiserName() {
        return appraiserName;
    }

    public void setAppraiserName(String appraiserName) {
        this.appraiserName = appraiserName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getCommpanyName() {
        return commpanyName;
    }

    public void setCommpanyName(String commpanyName) {
        this.commpanyName = commpanyName;
    }

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public int getGold_coin() {
        return gold_coin;
    }

    public void setGold_coin(int gold_coin) {
        this.gold_coin = gold_coin;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Holds the raw text of the is_appraiser key from the login reply, not a boolean, so callers
     * compare strings.
     */
    public String getIsAppraiser() {
        return isAppraiser;
    }

    public void setIsAppraiser(String isAppraiser) {
        this.isAppraiser = isAppraiser;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getDealer() {
        return dealer;
    }

    public void setDealer(String dealer) {
        this.dealer = dealer;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDealer_name() {
        return dealer_name;
    }

    public void setDealer_name(String dealer_name) {
        this.dealer_name = dealer_name;
    }

    public int getCars_amount() {
        return cars_amount;
    }

    public void setCars_amount(int cars_amount) {
        this.cars_amount = cars_amount;
    }

    public int getRecmd_cars_amount() {
        return recmd_cars_amount;
    }

    public void setRecmd_cars_amount(int recmd_cars_amount) {
        this.recmd_cars_amount = recmd_cars_amount;
    }

    /**
     * Stores the object passed in, which need not be this one; login passes a freshly built
     * profile. It needs the static helper to have been set by a context constructor or
     * initUserManager.
     */
    public void SaveUserInfo(UserManager userManager) {

        mPreferenceUtils.saveObject(userManager);
    }

    /**
     * Returns whatever SaveUserInfo last stored. CheckLogin treats a null result as "no saved
     * user" and skips its network call.
     */
    public UserManager LoadUserInfo() {
        return mPreferenceUtils.loadObject(UserManager.class);
    }

    /**
     * Posts the account and password, both passed through CRequest.encode. On a reply the success
     * path builds the profile, saves it, reports it, marks the app logged in, registers push under
     * the username and starts the push service, in that order.
     */
    public void login(final String account, final String password, final OnLoginResponse onLoginResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                try {

                    // Example: a reply with cars_amount "12" and no recommend_cars_amount gives
                    // cars_amount 12 and recmd_cars_amount 0. getString also returns the text of a
                    // numeric JSON value, so parseInt sees "12" either way. A missing username,
                    // name, avatar, dealer_name or is_appraiser key throws JSONException here,
                    // before anything is saved.
                    UserManager mUserManager = new UserManager(mContext, "", json.getString("username"), json.getString("name"),
                            (json.getString("avatar") == null ? "" : json.getString("avatar")), 0, "",
                            account, "", "", password,
                            json.getString("dealer_name"), json.getString("is_appraiser"),
                            (json.has("cars_amount") ? Integer.parseInt(json.getString("cars_amount")) : 0),
                            (json.has("recommend_cars_amount") ? Integer.parseInt(json.getString("recommend_cars_amount")) : 0),
                            "", "", "", "");

                    // Runs before the success callback so a screen reacting to login can already
                    // load the stored profile.
                    SaveUserInfo(mUserManager);
                    onLoginResponse.onLoginSuccess(mUserManager);
                    // Set after the callback, so code inside onLoginSuccess that reads the login
                    // flag still sees its earlier value.
                    GPJApplication.getInstance().setIslogin(true);
                    // Registers the device for push with the username as the account. The outcome
                    // is only logged, and a failure does not undo the login already reported.
                    XGPushManager.registerPush(GPJApplication.getInstance().getApplicationContext(), mUserManager.getUsername(), new XGIOperateCallback() {
                        @Override
                        public void onSuccess(Object data, int flag) {
                            Log.d("TPush", "注册成功，设备token为：" + data);
                        }

                        @Override
                        public void onFail(Object data, int errCode, String msg) {
                            Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                        }
                    });
                    // Starts the push service with the application context rather than mContext,
                    // after registration has been requested.
                    Context context = GPJApplication.getInstance().getApplicationContext();
                    Intent service = new Intent(context, XGPushService.class);
                    context.startService(service);


                } catch (JSONException e) {
                    // Only JSON parsing failures land here, and they force the login flag to
                    // false. Every key is read while the constructor arguments are built, so a
                    // parse failure always comes before SaveUserInfo and nothing partial is
                    // stored.
                    e.printStackTrace();
                    onLoginResponse.onLoginError(e.toString());
                    GPJApplication.getInstance().setIslogin(false);
                }
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                // Network or server errors are passed straight through and, unlike the catch
                // above, leave the login flag unchanged.
                onLoginResponse.onLoginError(errorMessage);
            }
        });

        String url = "/appraiserapi/account/login/";
        // The credentials go in the query string even though the request is a post. requestData
        // receives the path and the parameters joined into one string.
        String params = "?account=" + CRequest.encode(account) + "&password=" + CRequest.encode(password);
        mNetDataJson.requestData(url + params, "post");
    }

    /**
     * onLoginSuccess receives the same object that was just saved. onLoginError gets either the
     * network layer's message or the text of a JSONException.
     */
    public interface OnLoginResponse {
        public void onLoginSuccess(UserManager userManager);

        public void onLoginError(String errorMessage);
    }

    /**
     * Sends a get to the logout endpoint. On success it reports first and then clears the login
     * flag; an error leaves the flag as it was. This method does not clear the profile saved in
     * preferences.
     */
    public void Logout(final OnLogoutResponse onLogoutResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {

            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onLogoutResponse.onLogoutSuccess();
                GPJApplication.getInstance().setIslogin(false);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onLogoutResponse.onLogoutError(errorMessage);
            }
        });

        String url = "/appraiserapi/account/logout/";

        mNetDataJson.requestData(url, "get");
    }

    public interface OnLogoutResponse {
        public void onLogoutSuccess();

        public void onLogoutError(String errorMessage);
    }

    /**
     * Loads the saved profile first and asks the server only when one exists. With no saved
     * profile it reports a fixed error message at once, makes no request and leaves the login flag
     * alone. The listener is built in both cases but used only on the request path.
     */
    public void CheckLogin(final OnCheckLoginResponse onCheckLoginResponse) {
        UserManager user = LoadUserInfo();

        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {

            @Override
            public void onDataJsonUpdate(JSONObject json) {
                // Success is reported and the flag set before push registration. A missing user
                // key in the reply is only printed, so a positive check stands even when
                // registration is skipped. This path registers under the reply's user value, while
                // login registers under username.
                onCheckLoginResponse.onCheckLoginSuccess();
                GPJApplication.getInstance().setIslogin(true);
                try {
                    XGPushManager.registerPush(GPJApplication.getInstance().getApplicationContext(), json.getString("user"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                // Any server or network error here clears the login flag, so a stale saved session
                // counts as logged out.
                onCheckLoginResponse.onCheckLoginError(errorMessage);
                GPJApplication.getInstance().setIslogin(false);
            }
        });

        String url = "/mobile/account/check-login/";

        // The saved profile is used only as a presence check; none of its fields are sent with the
        // request.
        if (user != null) {
            mNetDataJson.requestData(url, "post");
        } else {
            onCheckLoginResponse.onCheckLoginError("获取用户信息失败，请重新登录。");
        }
    }

    public interface OnCheckLoginResponse {
        public void onCheckLoginSuccess();

        public void onCheckLoginError(String errorMessage);
    }

    /**
     * Posts phone, password and captcha, all passed through CRequest.encode. The reply body is
     * ignored: the caller learns only success or the error text, and no profile is saved, so a
     * login call is still needed afterwards.
     */
    public void Register(final String phone, final String password, String captcha, final OnRegistResponse onRegistResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onRegistResponse.onRegistSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onRegistResponse.onRegistError(errorMessage);
            }
        });

        String url = "/appraiserapi/account/register/";
        String params = "?phone=" + CRequest.encode(phone) + "&password=" + CRequest.encode(password) + "&captcha=" + CRequest.encode(captcha);
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnRegistResponse {
        public void onRegistSuccess();

        public void onRegistError(String errorMessage);
    }

    /**
     * Asks the register-captcha endpoint about the encoded phone. Like Register, it passes no
     * reply data back, only success or the error text.
     */
    public void GetRegCaptcha(String phone, final OnGetRegCaptchaResponse onGetRegCaptchaResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {

            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetRegCaptchaResponse.onGetRegCaptchaSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetRegCaptchaResponse.onGetRegCaptchaError(errorMessage);
            }
        });

        String url = "/appraiserapi/account/register-captcha/";

        String params = "?phone=" + CRequest.encode(phone);
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnGetRegCaptchaResponse {
        public void onGetRegCaptchaSuccess();

        public void onGetRegCaptchaError(String errorMessage);
    }

    /**
     * car_id and price are appended as given, without CRequest.encode, so callers pass values that
     * already fit in a query string, such as plain digits.
     */
    public void BidPriceRecCar(String car_id, String price, final OnBidPriceResponse onBidPriceResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onBidPriceResponse.onBidPriceSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onBidPriceResponse.onBidPriceError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/re-cars/source/bid/";

        String params = "?car_id=" + car_id + "&bid_price=" + price;
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnBidPriceResponse {
        public void onBidPriceSuccess();

        public void onBidPriceError(String errorMessage);
    }

    /**
     * Caches the whole reply as text in preferences and then signals success without passing any
     * data, so callers read the cached copy. It needs a non-null mContext.
     */
    public void GetDealerData(final OnGetDealerDataResponse onGetDealerDataResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                // DEALER_DATA is used as both the preference name and the key. Saving happens
                // before the callback so the success handler can read the fresh copy at once.
                Util.savePreferemence(mContext, "DEALER_DATA", "DEALER_DATA", json.toString());
                onGetDealerDataResponse.onGetDealerSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetDealerDataResponse.onGetDealerError(errorMessage);
            }
        });

        String url = "/appraiserapi/dealer-data/";

        mNetDataJson.requestData(url, "get");
    }

    public interface OnGetDealerDataResponse {
        public void onGetDealerSuccess();

        public void onGetDealerError(String errorMessage);
    }

    /**
     * Posts the encoded phone and captcha to the retrieve endpoint. No new password is sent here;
     * ResetPsw carries that with the same phone and captcha.
     */
    public void RetrievePsw(String phone, String captcha, final OnRetrievePswResponse onRetrievePswResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onRetrievePswResponse.onRetrievePswSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onRetrievePswResponse.onRetrievePswError(errorMessage);
            }
        });

        String url = "/appraiserapi/account/password/retrieve/";
        String params = "?phone=" + CRequest.encode(phone) + "&captcha=" + CRequest.encode(captcha);
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnRetrievePswResponse {
        public void onRetrievePswSuccess();

        public void onRetrievePswError(String errorMessage);
    }

    /**
     * Same shape as GetRegCaptcha but against the retrieve-captcha endpoint. RetrievePsw and
     * ResetPsw both take a captcha along with the phone.
     */
    public void GetPwdCaptcha(String phone, final OnGetPwdCaptchaResponse onGetPwdCaptchaResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetPwdCaptchaResponse.onGetPwdCaptchaSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetPwdCaptchaResponse.onGetPwdCaptchaError(errorMessage);
            }
        });

        String url = "/appraiserapi/account/retrieve-captcha/";
        String params = "?phone=" + CRequest.encode(phone);
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnGetPwdCaptchaResponse {
        public void onGetPwdCaptchaSuccess();

        public void onGetPwdCaptchaError(String errorMessage);
    }

    /**
     * Sends both new password entries, each encoded. This method does not compare them itself, so
     * equal or unequal pairs are both passed on unchanged.
     */
    public void ResetPsw(String phone, String captcha, String new_password1, String new_password2, final OnResetPswResponse onResetPswResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onResetPswResponse.onResetPswSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onResetPswResponse.onResetPswError(errorMessage);
            }
        });

        String url = "/appraiserapi/account/password/reset/";
        String params = "?phone=" + CRequest.encode(phone) + "&captcha=" + CRequest.encode(captcha) + "&new_password1=" + CRequest.encode(new_password1) + "&new_password2=" + CRequest.encode(new_password2);
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnResetPswResponse {
        public void onResetPswSuccess();

        public void onResetPswError(String errorMessage);
    }

    /**
     * Unlike ResetPsw, it takes the old password instead of phone and captcha, and no account or
     * phone is sent with the request.
     */
    public void ModifyPsw(String old_password, String new_password1, String new_password2, final OnModifyPswResponse onModifyPswResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onModifyPswResponse.onModifySuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onModifyPswResponse.onModifyError(errorMessage);
            }
        });

        String url = "/appraiserapi/account/password/modify/";
        String params = "?old_password=" + CRequest.encode(old_password) + "&new_password1=" + CRequest.encode(new_password1) + "&new_password2=" + CRequest.encode(new_password2);
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnModifyPswResponse {
        public void onModifySuccess();

        public void onModifyError(String errorMessage);
    }

    /**
     * Passes the raw reply to the caller without touching the saved profile, so the stored
     * UserManager is not refreshed from it. The overload further down that takes
     * OnGetUserHomeDataResponse calls a different endpoint.
     */
    public void GetUserData(final OnGetUserDataResponse onGetUserDataResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetUserDataResponse.onGegUserDataSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetUserDataResponse.onGetUserDataError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/data/";

        mNetDataJson.requestData(url, "get");
    }

    public interface OnGetUserDataResponse {
        public void onGegUserDataSuccess(JSONObject user);

        public void onGetUserDataError(String errorMessage);
    }

    /**
     * Sends name and resume, both encoded. On success the local name and resume fields and the
     * saved profile stay as they were; the caller must update them if needed.
     */
    public void UpdateUserData(String name, String resume, final OnUpdateUserDataResponse onUpdateUserData) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onUpdateUserData.onUpdateUserDataSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onUpdateUserData.onUpdateUserDataError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/data/update/";
        String params = "?name=" + CRequest.encode(name) + "&resume=" + CRequest.encode(resume);

        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnUpdateUserDataResponse {
        public void onUpdateUserDataSuccess();

        public void onUpdateUserDataError(String errorMessage);
    }

    /**
     * The avatar parameter is String.valueOf(file): the File's path text, or the text "null" for a
     * null file. This method reads no bytes from the file. The success callback gets the full
     * reply so the caller can pick out what it needs.
     */
    public void UpdateUserAvatar(File file, final OnUpdateUserAvatarResponse onUpdateUserAvatarResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onUpdateUserAvatarResponse.onUpdateUserAvatarSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onUpdateUserAvatarResponse.onUpdateUserAvatarError(errorMessage);
            }
        });
        String url = "/appraiserapi/user/avatar/upload/";
        String params = "?avatar=" + CRequest.encode(String.valueOf(file));

        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnUpdateUserAvatarResponse {
        public void onUpdateUserAvatarSuccess(JSONObject json);

        public void onUpdateUserAvatarError(String errorMessage);
    }

    /**
     * Uses the /mobile path family rather than /appraiserapi. Both families go through the same
     * requestData call.
     */
    public void GetDealerInfo(final OnGetDealerInfoResponse onGetDealerInfoResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetDealerInfoResponse.onGetInfoSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetDealerInfoResponse.onGetInfoError(errorMessage);
            }
        });

        String url = "/mobile/user/dealer-info/";

        mNetDataJson.requestData(url, "get");
    }

    public interface OnGetDealerInfoResponse {
        public void onGetInfoSuccess(JSONObject json);

        public void onGetInfoError(String errorMessage);
    }

    /**
     * page is appended as given, with no encoding or default, so callers pass the page number as
     * text.
     */
    public void GetDealerCarList(String page, final OnGetDealerCarListResponse onGetDealerCarListResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetDealerCarListResponse.onGetListSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetDealerCarListResponse.onGetListError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/sell-cars/";
        String params = "?page=" + page;

        mNetDataJson.requestData(url + params, "get");

    }

    public interface OnGetDealerCarListResponse {
        public void onGetListSuccess(JSONObject json);

        public void onGetListError(String errorMessage);
    }

    /**
     * car_id is appended as given. The whole reply goes to the caller unparsed.
     */
    public void GetDealerCarDetail(String car_id, final OnGetDealerCarDetailResponse onGetDealerCarDetailResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetDealerCarDetailResponse.onGetDetailSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetDealerCarDetailResponse.onGetDetailError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/sell-cars/source/";
        String params = "?car_id=" + car_id;

        mNetDataJson.requestData(url + params, "get");
    }

    public interface OnGetDealerCarDetailResponse {
        public void onGetDetailSuccess(JSONObject json);

        public void onGetDetailError(String errorMessage);
    }

    /**
     * All six values are always appended in a fixed order and without encoding. A null argument
     * becomes the text "null" through Java string concatenation, for example "&city=null".
     */
    public void GetCarComparePrice(String brand, String model, String model_detail, String year, String city, String car_id, final OnGetCarComparePriceResponse onGetCarComparePriceResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetCarComparePriceResponse.onGetCarComparePriceSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetCarComparePriceResponse.onGetCarComparePriceError(errorMessage);
            }
        });

        String url = "/appraiserapi/car/compare-price/";
        String params = "?brand=" + brand + "&model=" + model + "&model_detail=" + model_detail + "&year=" + year + "&city=" + city + "&car_id=" + car_id;
        mNetDataJson.requestData(url + params, "get");
    }

    public interface OnGetCarComparePriceResponse {
        public void onGetCarComparePriceSuccess(JSONObject json);

        public void onGetCarComparePriceError(String errorMessage);
    }

    /**
     * page is always sent, and brand and date are added only when not null. Example: page "1",
     * brand null, date "d", isreset false gives "?page=1&date=d". An empty string is not null, so
     * it is still sent as an empty parameter.
     */
    public void GetDealerRecmdCarList(String page, String brand, String date, boolean isreset, final OnGetDealerRecmdCarListResponse onGetDealerRecmdCarListResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetDealerRecmdCarListResponse.onGetListSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetDealerRecmdCarListResponse.onGetListError(errorMessage);
            }
        });

        String url = "/appraiserapi/re-car/";
        String params = "?page=" + page;
        params += (brand == null ? "" : "&brand=" + brand);
        params += (date == null ? "" : "&date=" + date);
        // isreset adds only unread=true. false adds nothing rather than unread=false.
        params += (isreset ? "&unread=true" : "");

        mNetDataJson.requestData(url + params, "get");
    }

    /**
     * Same filters as GetDealerRecmdCarList but on the user re-cars endpoint, plus an accept flag.
     * Example: page "2", type 1, brand "x", date null, isreset true gives
     * "?page=2&accept=Y&brand=x&unread=true".
     */
    public void GetBidRecmdCarList(String page, int type, String brand, String date, boolean isreset, final OnGetDealerRecmdCarListResponse onGetDealerRecmdCarListResponse) {

        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetDealerRecmdCarListResponse.onGetListSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetDealerRecmdCarListResponse.onGetListError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/re-cars/";
        String params = "?page=" + page;

        // Only type 0 maps to N; every other value, negatives included, maps to Y.
        if (type == 0) {
            params += "&accept=N";
        } else {
            params += "&accept=Y";
        }
        params += (brand == null ? "" : "&brand=" + brand);
        params += (date == null ? "" : "&date=" + date);
        params += (isreset ? "&unread=true" : "");

        mNetDataJson.requestData(url + params, "get");

    }

    public interface OnGetDealerRecmdCarListResponse {
        public void onGetListSuccess(JSONObject json);

        public void onGetListError(String errorMessage);
    }

    /**
     * Hits the same endpoint as GetUserCollectionList but hands over the raw reply, and it does
     * not parse page_num or car_list or update UserFavSub.
     */
    public void GetRecmCarCollectList(String page, final OnGetRecmCarCollectResponse onGetRecmCarCoolectResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetRecmCarCoolectResponse.onSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetRecmCarCoolectResponse.onError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/collection/";
        String params = "?page=" + page;

        mNetDataJson.requestData(url + params, "get");
    }

    public interface OnGetRecmCarCollectResponse {
        public void onSuccess(JSONObject json);

        public void onError(String errorMessage);
    }

    /**
     * Posts to the same add endpoint as AddUserCollection but ignores the reply, so the
     * collection_id that AddUserCollection returns is not available here.
     */
    public void CollectRecmdCar(String car_id, final OnCollectRecmdCarResponse onCollectRecmdCarResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onCollectRecmdCarResponse.onSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onCollectRecmdCarResponse.onError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/collection/add/";
        String params = "?car_id=" + car_id;
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnCollectRecmdCarResponse {
        public void onSuccess();

        public void onError(String errorMessage);
    }

    /**
     * Same cancel endpoint as CancelUserCollection, but this one always sends car_id and never
     * collection_id.
     */
    public void CancleCollectRecmdCar(String car_id, final OnCancleCollectRecmdCarResponse onCancleCollectRecmdCarResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onCancleCollectRecmdCarResponse.onSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onCancleCollectRecmdCarResponse.onError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/collection/cancel/";
        String params = "?car_id=" + car_id;

        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnCancleCollectRecmdCarResponse {
        public void onSuccess();

        public void onError(String errorMessage);
    }

    /**
     * Detail request for a re-car. car_id is appended without encoding, and the reply goes to the
     * caller as is.
     */
    public void GetDealerRecmdCarDetail(String car_id, final OnGetDealerRecmdCarDetailResponse onGetDealerRecmdCarDetailResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetDealerRecmdCarDetailResponse.onGetDetailSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetDealerRecmdCarDetailResponse.onGetDetailError(errorMessage);
            }
        });

        String url = "/appraiserapi/re-car/source/";
        String params = "?car_id=" + car_id;
        mNetDataJson.requestData(url + params, "get");

    }

    public interface OnGetDealerRecmdCarDetailResponse {
        public void onGetDetailSuccess(JSONObject json);

        public void onGetDetailError(String errorMessage);
    }

    /**
     * Posts a buy request on the /mobile path family. Unlike most posts here, the success callback
     * receives the reply body.
     */
    public void DealerBuyCar(String car_id, final OnDealerBuyCarResponse onDealerBuyCarResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onDealerBuyCarResponse.onBuySuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onDealerBuyCarResponse.onBuyError(errorMessage);
            }
        });
        String url = "/mobile/user/re-cars/buy/";

        String params = "?car_id=" + car_id;
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnDealerBuyCarResponse {
        public void onBuySuccess(JSONObject json);

        public void onBuyError(String errorMessage);
    }

    /**
     * brand, model, year, eval_price, city, intent and source are always sent, without encoding.
     * At most one of model_detail or volume follows, chosen by the rule below.
     */
    public void PriceGood(String brand, String model, String model_detail, String volume, String year, String eval_price, String city, String intent, String source, final OnPriceGoodResponse onPriceGoodResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onPriceGoodResponse.onGoodSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onPriceGoodResponse.onGoodError(errorMessage);
            }
        });

        String url = "/mobile/evaluate/appraise-accuracy/";
        String params = "?brand=" + brand + "&model=" + model + "&year=" + year + "&eval_price=" + eval_price + "&city=" + city +
                "&intent=" + intent + "&source=" + source;
        // A non-empty model_detail wins and volume is then dropped even if set. Example:
        // model_detail "" and volume "2.0" sends "&volume=2.0"; when both are null or empty,
        // neither key is sent.
        if (model_detail != null && !model_detail.equals("")) {
            params += "&model_detail=" + model_detail;
        } else if (volume != null && !volume.equals("")) {
            params += "&volume=" + volume;
        }

        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnPriceGoodResponse {
        public void onGoodSuccess();

        public void onGoodError(String errorMessage);
    }

    /**
     * Reports a disputed valuation together with the user's own price. The fixed fields are always
     * appended unencoded; model_detail and volume follow the same one-of rule as PriceGood.
     */
    public void PriceBad(String brand, String model, String model_detail, String volume, String year, String mile, String condition, String city, String intent, String eval_price, String user_price, String source, final OnPriceBadResponse onPriceBadResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onPriceBadResponse.onBadSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onPriceBadResponse.onBadError(errorMessage);
            }
        });

        String url = "/mobile/evaluate/appraise-inaccuracy/";
        String params = "?brand=" + brand + "&model=" + model + "&year=" + year + "&mile=" + mile + "&condition=" + condition +
                "&eval_price=" + eval_price + "&user_price=" + user_price + "&city=" + city + "&intent=" + intent + "&source=" + source;
        if (model_detail != null && !model_detail.equals("")) {
            params += "&model_detail=" + model_detail;
        } else if (volume != null && !volume.equals("")) {
            params += "&volume=" + volume;
        }
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnPriceBadResponse {
        public void onBadSuccess();

        public void onBadError(String errorMessage);
    }

    /**
     * Parses page_num and car_list from the reply. A missing key or a wrong type lands in the
     * catch, which reports a fixed error message instead of the exception text.
     */
    public void GetUserCollectionList(String page, final OnGetUserCollectionListResponse onGetUserCollectionListResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                try {
                    int page_count = json.getInt("page_num");
                    JSONArray array = json.getJSONArray("car_list");
                    onGetUserCollectionListResponse.onGetListSucess(page_count, array);
                    // The list is stored in UserFavSub only after the callback has run, so the
                    // callback must not expect UserFavSub to already hold this page.
                    UserFavSub.saveFav(array);
                } catch (JSONException e) {
                    onGetUserCollectionListResponse.onGetListError("数据异常，请稍后重试。");
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetUserCollectionListResponse.onGetListError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/collection/";

        String params = "?page=" + page;
        mNetDataJson.requestData(url + params, "get");
    }

    public interface OnGetUserCollectionListResponse {
        public void onGetListSucess(int page_count, JSONArray array);

        public void onGetListError(String errorMessage);
    }

    /**
     * Returns the integer collection_id from the reply. CancelUserCollection can later cancel by
     * that id when it has no car_id.
     */
    public void AddUserCollection(String car_id, final OnAddUserCollectionResponse onAddUserCollectionResponse) {

        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                try {
                    int id = json.getInt("collection_id");
                    onAddUserCollectionResponse.onAddSuccess(id);
                } catch (JSONException e) {
                    onAddUserCollectionResponse.onAddError("数据异常，请稍后重试。");
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onAddUserCollectionResponse.onAddError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/collection/add/";
        String params = "?car_id=" + car_id;

        mNetDataJson.requestData(url + params, "post");

    }

    public interface OnAddUserCollectionResponse {
        public void onAddSuccess(int id);

        public void onAddError(String errorMessage);
    }

    public void CancelUserCollection(String car_id, String collection_id, final OnCancelUserCollectionResponse onCancelUserCollectionResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onCancelUserCollectionResponse.onCancelSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onCancelUserCollectionResponse.onCancelError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/collection/cancel/";
        String params = "";

        // car_id takes priority. Only when it is null is collection_id sent; if both are null the
        // request carries "?collection_id=null".
        if (car_id == null) {
            params = "?collection_id=" + collection_id;
        } else {
            params = "?car_id=" + car_id;
        }
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnCancelUserCollectionResponse {
        public void onCancelSuccess();

        public void onCancelError(String errorMessage);
    }


    /**
     * Works like GetUserCollectionList but reads the subscription array on the /mobile path
     * family, and stores the array with UserFavSub.saveSub after the callback.
     */
    public void GetUserSubList(String page, final OnGetUserSubListResponse onGetUserSubListResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                try {
                    int page_count = json.getInt("page_num");
                    JSONArray array = json.getJSONArray("subscription");
                    onGetUserSubListResponse.onGetListSuccess(page_count, array);
                    UserFavSub.saveSub(array);
                } catch (JSONException e) {
                    onGetUserSubListResponse.onGetListError("数据异常，请稍后重试。");
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetUserSubListResponse.onGetListError(errorMessage);
            }
        });

        String url = "/mobile/user/subscription/";
        String params = "?page=" + page;
        mNetDataJson.requestData(url + params, "get");
    }

    public interface OnGetUserSubListResponse {
        public void onGetListSuccess(int page_count, JSONArray array);

        public void onGetListError(String errorMessage);
    }

    /**
     * All five filters are always appended, unencoded. On success the integer sub_id from the
     * reply is passed on; CancelUserSub takes it back as a string.
     */
    public void AddUserSub(String brand, String model, String age, String price, String city, final OnAddUserSubResponse onAddUserSubResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                try {
                    int sub_id = json.getInt("sub_id");
                    onAddUserSubResponse.onAddSuccess(sub_id);
                } catch (JSONException e) {
                    onAddUserSubResponse.onAddError("数据异常，请稍后重试。");
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onAddUserSubResponse.onAddError(errorMessage);
            }
        });

        String url = "/mobile/user/subscription/add/";
        String params = "?brand=" + brand + "&model=" + model + "&age=" + age + "&price=" + price + "&city=" + city;

        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnAddUserSubResponse {
        public void onAddSuccess(int id);

        public void onAddError(String errorMessage);
    }


    /**
     * sub_id is the value AddUserSub returned, passed here as text and appended as given.
     */
    public void CancelUserSub(String sub_id, final OnCancelSubResponse onCancelSubResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onCancelSubResponse.onCancelSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onCancelSubResponse.onCancelError(errorMessage);
            }
        });

        String url = "/mobile/user/subscription/cancel/";
        String params = "?sub_id=" + sub_id;
        mNetDataJson.requestData(url + params, "post");

    }

    public interface OnCancelSubResponse {
        public void onCancelSuccess();

        public void onCancelError(String errorMessage);
    }

    /**
     * content is always sent with source=android. email and phone are added, encoded, only when
     * not null; an empty string is still sent as an empty value.
     */
    public void FeedBack(String eamil, String phone, String content, final OnFeedBackResponse onFeedBackResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onFeedBackResponse.onFeedBackSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onFeedBackResponse.onFeedBackError(errorMessage);
            }
        });

        String url = "/mobile/more/feedback/";
        String params = "?content=" + CRequest.encode(content) + "&source=android";

        if (eamil != null) {
            params += "&email=" + CRequest.encode(eamil);
        }
        if (phone != null) {
            params += "&phone=" + CRequest.encode(phone);
        }
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnFeedBackResponse {
        public void onFeedBackSuccess();

        public void onFeedBackError(String errorMessage);
    }

    /**
     * car_id is always sent, and status, deal_price and note only when not null. Only note goes
     * through CRequest.encode, so status and deal_price must already be query-safe text.
     */
    public void DealerPost(String car_id, String status, String deal_price, String note, final OnDealerPostResponse onDealerPostResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onDealerPostResponse.onPostSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onDealerPostResponse.onPostError(errorMessage);
            }
        });


        String url = "/appraiserapi/user/re-cars/source/update/";
        String params = "?car_id=" + car_id;
        if (status != null) {
            params += "&status=" + status;
        }
        if (deal_price != null) {
            params += "&deal_price=" + deal_price;
        }
        if (note != null) {
            params += "&note=" + CRequest.encode(note);
        }

        mNetDataJson.requestData(url + params, "post");
    }


    public interface OnDealerPostResponse {
        public void onPostSuccess();

        public void onPostError(String errorMessage);
    }


    /**
     * All nine values are always appended, unencoded and in this order, on a get request. A null
     * becomes the text "null", so callers pass placeholders rather than nulls for fields they
     * lack.
     */
    public void GetPriceData(String brand, String model, String d_model, String year, String month, String city, String intent, String mileage, String condition, final OnGetPriceDataResponse getPriceData) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                getPriceData.onGetPriceDataSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                getPriceData.onGetPriceDataError(errorMessage);
            }
        });

        String url = "/mobile/evaluate/price-data/";
        String param = "?brand=" + brand + "&model=" + model + "&d_model=" + d_model + "&year=" + year + "&month=" + month
                + "&city=" + city + "&intent=" + intent + "&mileage=" + mileage + "&condition=" + condition;
        mNetDataJson.requestData(url + param, "get");
    }

    public interface OnGetPriceDataResponse {
        public void onGetPriceDataSuccess(JSONObject json);

        public void onGetPriceDataError(String errorMessage);
    }

    /**
     * province and city are always sent; the other filters only when not null. year_range is added
     * before price_range, and mile_range goes out under the key mileage_range. On success con_id
     * and condition are read as strings from the reply.
     */
    public void AddBuyCarCondition(String prov, String city, String brand, String model, String price_range, String year_range, String mile_range, final OnAddBuyCarConditionResponse onAddBuyCarConditionResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                try {
                    String con_id = json.getString("con_id");
                    String condition = json.getString("condition");
                    onAddBuyCarConditionResponse.onAddSuccess(con_id, condition);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onAddBuyCarConditionResponse.onAddError("数据异常，请稍后重试。");
                }
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onAddBuyCarConditionResponse.onAddError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/buy-car-condition/add/";
        String params = "?province=" + prov + "&city=" + city;
        params += (brand == null ? "" : "&brand=" + brand);
        params += (model == null ? "" : "&model=" + model);
        params += (year_range == null ? "" : "&year_range=" + year_range);
        params += (price_range == null ? "" : "&price_range=" + price_range);
        params += (mile_range == null ? "" : "&mileage_range=" + mile_range);
        mNetDataJson.requestData(url + params, "post");

    }

    public interface OnAddBuyCarConditionResponse {
        public void onAddSuccess(String con_id, String condition);

        public void onAddError(String errorMessage);
    }

    /**
     * Fetches the saved buy-car conditions with no parameters and hands over the raw reply.
     */
    public void CayBuyConditionList(final OnBuyCarConditionListResponse onBuyCarConditionListResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onBuyCarConditionListResponse.onListSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onBuyCarConditionListResponse.onListError(errorMessage);
            }
        });


        String url = "/appraiserapi/user/buy-car-condition/";

        mNetDataJson.requestData(url, "get");
    }


    public interface OnBuyCarConditionListResponse {
        public void onListSuccess(JSONObject json);

        public void onListError(String errorMessage);
    }


    /**
     * con_id is the string AddBuyCarCondition returned, appended as given.
     */
    public void CancelBuyCarCondition(String con_id, final OnCancelBuyCarCondition onCancelBuyCarCondition) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onCancelBuyCarCondition.onCancelSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onCancelBuyCarCondition.onCancelError(errorMessage);
            }
        });


        String url = "/appraiserapi/user/buy-car-condition/cancel/";
        String params = "?con_id=" + con_id;

        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnCancelBuyCarCondition {
        public void onCancelSuccess();

        public void onCancelError(String errorMessage);
    }


    /**
     * Posts car_id and deal_price together to the deal endpoint. Both are required here, unlike in
     * DealerPost, where deal_price is optional.
     */
    public void RecCarDealPrice(String car_id, String deal_price, final OnRecCarDealPriceResponse onRecCarDealPriceResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onRecCarDealPriceResponse.onRecCarDealPriceSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onRecCarDealPriceResponse.onRecCarDealPriceError(errorMessage);
            }
        });


        String url = "/appraiserapi/user/re-cars/source/deal/";
        String params = "?car_id=" + car_id + "&deal_price=" + deal_price;
        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnRecCarDealPriceResponse {
        public void onRecCarDealPriceSuccess();

        public void onRecCarDealPriceError(String errorMessage);
    }

    /**
     * page is appended as given, and the reply goes to the caller unparsed.
     */
    public void GetUserReviews(String page, final OnGetUserReviewsResponse onGetUserReviewsResponse) {

        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onGetUserReviewsResponse.onGetUserReviewsSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onGetUserReviewsResponse.onGetUserReviewsError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/reviews/";
        String params = "?page=" + page;

        mNetDataJson.requestData(url + params, "get");
    }

    public interface OnGetUserReviewsResponse {
        public void onGetUserReviewsSuccess(JSONObject json);

        public void onGetUserReviewsError(String errorMessage);
    }

    /**
     * Overloads GetUserData by listener type: passing OnGetUserHomeDataResponse selects this
     * appraiser-data request instead of the user data one.
     */
    public void GetUserData(final OnGetUserHomeDataResponse onResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onResponse.onSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onResponse.onError(errorMessage);
            }
        });

        String url = "/appraiserapi/user/appraiser-data/";
        mNetDataJson.requestData(url, "get");
    }

    public interface OnGetUserHomeDataResponse {
        public void onSuccess(JSONObject json);

        public void onError(String errorMessage);
    }

    /**
     * Fetches the hot brand list on the /mobile path family, with no parameters, and passes the
     * raw reply along.
     */
    public void GetHotBrand(final OnGetHotBranResponse onResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onResponse.onSuccess(json);
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onResponse.onError(errorMessage);
            }
        });

        String url = "/mobile/category/hot-brand/";

        mNetDataJson.requestData(url, "get");
    }

    public interface OnGetHotBranResponse {
        public void onSuccess(JSONObject json);

        public void onError(String errorMessage);
    }

    /**
     * Sends userName as the appraiser value plus api_name, both unencoded. The reply body is
     * ignored.
     */
    public void UserExternal(String userName, String api_name, final OnUserExternalResponse onResponse) {
        NetDataJson mNetDataJson = new NetDataJson(new NetDataJson.OnNetDataJsonListener() {
            @Override
            public void onDataJsonUpdate(JSONObject json) {
                onResponse.onSuccess();
            }

            @Override
            public void onDataJsonError(String errorMessage) {
                onResponse.onError(errorMessage);
            }
        });
        String url = "/appraiserapi/external-api/";
        String params = "?appraiser=" + userName + "&api_name=" + api_name;


        mNetDataJson.requestData(url + params, "post");
    }

    public interface OnUserExternalResponse {
        public void onSuccess();

        public void onError(String errorMessage);
    }
}
