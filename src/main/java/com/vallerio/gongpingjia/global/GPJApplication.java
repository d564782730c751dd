/*
 * Process-wide singleton that holds the shared catalogue data (meta-data, brands, hot brands,
 * models, cities), the browse history, login and cookie state, assorted cross-screen flags, and
 * references to some activities. At startup it loads each dataset from a JSON file in the app's
 * files directory and requests meta-data from the server. The meta-data response makes it request
 * only the datasets that are still null. Each later response is parsed into CategoryData, CityData
 * or CityInfo and written back to its file. The ready flag turns true once all five datasets are
 * present, whether they came from disk or from the network.
 */
package com.vallerio.gongpingjia.global;

import android.app.Application;
import android.os.Handler;
import android.widget.Toast;

import com.vallerio.gongpingjia.activity.main.LoadingActivity;
import com.vallerio.gongpingjia.activity.main.LoginActivity;
import com.vallerio.gongpingjia.activity.main.SplashActivity;
import com.vallerio.gongpingjia.activity.newmain.ConfirmActivity;
import com.vallerio.gongpingjia.activity.newmain.HomeActivity;
import com.vallerio.gongpingjia.activity.newmain.SettingActivity;
import com.vallerio.gongpingjia.data.CategoryData;
import com.vallerio.gongpingjia.data.CityData;
import com.vallerio.gongpingjia.data.CityInfo;
import com.vallerio.gongpingjia.data.ProfileData;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.utility.FileUtils;
import com.vallerio.gongpingjia.utility.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPJApplication extends Application implements NetDataJson.OnNetDataJsonListener{
    /**
     * Returns the files directory with a trailing slash; every cache file (meta_data,
     * mobile_brands, mobile_hot_brands, mobile_models, city, log) is read and written relative to
     * this path.
     */
    public String getRootPath(){
    	return getApplicationContext().getFilesDir().getAbsolutePath()+"/";
    }
	/**
	 * Assigned in onCreate, so getInstance returns null only if something calls it before the
	 * Application has been created.
	 */
	private static GPJApplication instance;
	private Handler mHandler;
	private final CategoryData mCategoryData = new CategoryData();
	private final CityData mCityData = new CityData();
	private final CityInfo mCityInfo = new CityInfo();
	private boolean mIsLogin;
	private PreferenceUtils mPreferenceUtils;
    /**
     * Browse history kept as {"count": n, "loglist": [...]}; it is built empty at startup when the
     * log file is missing, and it is rewritten to that file on each new entry.
     */
    private JSONObject mHistoryJson = null;
	
    /**
     * Raw JSON for each dataset; null means it has not yet been loaded from disk or received from
     * the server, and the network step uses that null to decide what to request.
     */
    private JSONObject mMetaJson = null;
    private JSONArray mBrandJson = null;
    private JSONArray mModelJson = null;
    private JSONArray mCityJson = null;
    private JSONArray mHotBrandJson=null;
    
	/**
	 * One request object per dataset, each with this Application as its listener, so every
	 * response arrives in onDataJsonUpdate.
	 */
	private NetDataJson mNetMetaData;
	private NetDataJson mNetBrandData;
	private NetDataJson mNetModelData;
	private NetDataJson mNetCityData;
	private NetDataJson mNetHotBrandData;
	
	public static GPJApplication getInstance() {
		return instance;
	}
	
	private String cookie="";
	
	/**
	 * True only once all five dataset fields are non-null; it is recomputed after the startup load
	 * and after each network update.
	 */
	private boolean mReady=false;
	
	private boolean isRefreshFather=false;
	private boolean isOpenFather=false;
	private boolean isLoadingLogin=false;
	private boolean isClose=false;
	private boolean isBidPrice=false;
	private boolean isSubmitDealPrice=false;
	private boolean isPushMsgRecCarDetail=false;
	private String pushMsgRecCarDetailCarId="";
	private boolean isPushMsgRecCarList=false;
	
    private String rootPath=null;
	@Override
	public void onCreate() {
		super.onCreate();
		mIsLogin=false;
		instance=this;
		isRefreshFather=false;
		isOpenFather=false;
		isLoadingLogin=false;
		isClose=false;
		isPushMsgRecCarDetail=false;
		pushMsgRecCarDetailCarId="";
		isPushMsgRecCarList=false;
		isBidPrice=false;
		isSubmitDealPrice=false;
		rootPath=getApplicationContext().getFilesDir().getAbsolutePath();
		mHandler = new Handler();
        // Application.onCreate runs on the main thread, so this Handler posts to the main looper,
        // and the file loading below runs right after onCreate returns, not during it.
        mPreferenceUtils = new PreferenceUtils(this.getApplicationContext());
        // 从本地加载取数据 json format data
        mHandler.post(new Runnable() {

            @Override
            public void run() {
            	FileUtils filetool=new FileUtils();
            	mMetaJson=filetool.readFile2JsonObject(getRootPath(), "meta_data");
            	mNetMetaData = new NetDataJson(GPJApplication.this);
    			// Meta-data is always requested, even when a cached copy was just read; its
    			// response is what sets off the requests for any datasets that are still missing.
    			mNetMetaData.requestData("/appraiserapi/meta-data/");
            	
            	mBrandJson=filetool.readFile2JsonArray(getRootPath(), "mobile_brands");
            	// Each dataset is passed to its data holder only when its file could be read; a
            	// missing file leaves the field null so the meta-data response will fetch it.
            	if(mBrandJson!=null){
            		mCategoryData.LoadBrandData(mBrandJson);
            	}
            	mHotBrandJson=filetool.readFile2JsonArray(getRootPath(), "mobile_hot_brands");
            	if(mHotBrandJson!=null){
            		mCategoryData.LoadHotBrandData(mHotBrandJson);
            	}
            	mModelJson=filetool.readFile2JsonArray(getRootPath(), "mobile_models");
            	if(mModelJson!=null){
            		mCategoryData.LoadModelData(mModelJson);
            	}
            	mCityJson=filetool.readFile2JsonArray(getRootPath(), "city");
            	if(mCityJson!=null){
            		mCityData.LoadCityData(mCityJson);
            		mCityInfo.LoadCityData(mCityJson);
            	}
            	
            	mHistoryJson=filetool.readFile2JsonObject(getRootPath(), "log");
                // With no log file yet, history starts as count 0 and an empty loglist, so
                // addHistoryItem and getLogCount find both keys present.
                if(mHistoryJson==null){
                    try {
                        mHistoryJson=new JSONObject();
                        JSONArray tempArray=new JSONArray();
                        mHistoryJson.put("count", 0);
                        mHistoryJson.put("loglist", tempArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                 }
            	// Ready only if all five cached files loaded; one missing file keeps it false
            	// until the network fills that dataset in.
            	mReady=(mMetaJson==null||mBrandJson==null||mModelJson==null||mCityJson==null||mHotBrandJson==null)?false:true;
            }
        });
	}
	
	/**
	 * Activity references stored here let other classes reach these screens; each one stays null
	 * until its setter is called.
	 */
	LoadingActivity loadingActivity;

	public LoadingActivity getLoadingActivity() {
		return loadingActivity;
	}

	public void setLoadingActivity(LoadingActivity loadingActivity) {
		this.loadingActivity = loadingActivity;
	}
	

	public boolean isBidPrice() {
		return isBidPrice;
	}

	public void setBidPrice(boolean isBidPrice) {
		this.isBidPrice = isBidPrice;
	}

	public boolean isSubmitDealPrice() {
		return isSubmitDealPrice;
	}

	public void setSubmitDealPrice(boolean isSubmitDealPrice) {
		this.isSubmitDealPrice = isSubmitDealPrice;
	}

	SplashActivity splashActivity;
	
	SettingActivity settingActivity;

	public SplashActivity getSplashActivity() {
		return splashActivity;
	}

	public void setSplashActivity(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	public SettingActivity getSettingActivity() {
		return settingActivity;
	}

	public void setSettingActivity(SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Reads the saved ProfileData; when none has been saved it falls back to a default with
	 * picture loading on (true), and that default is not written back.
	 */
	public boolean isloadPic() {
		ProfileData data = mPreferenceUtils.loadObject(ProfileData.class);
		if ( data == null )
		{
			data = new ProfileData("北京","北京",true);
		}
		return data.isloadPic();
	}

	/**
	 * Creates and saves a default profile when none exists, so the first call stores the chosen
	 * value together with the default city fields.
	 */
	public void setisloadPic(boolean isloadPic) {
		ProfileData data = mPreferenceUtils.loadObject(ProfileData.class);
		if ( data == null ) {
			data = new ProfileData("北京", "北京", isloadPic );
		} else {
			data.setisloadPic(isloadPic);
		}
		mPreferenceUtils.saveObject(data);
	}

	
	ConfirmActivity confirmActivity;

	public ConfirmActivity getConfirmActivity() {
		return confirmActivity;
	}

	public void setConfirmActivity(ConfirmActivity confirmActivity) {
		this.confirmActivity = confirmActivity;
	}
	
	LoginActivity loginActivity;

	public LoginActivity getLoginActivity() {
		return loginActivity;
	}

	public void setLoginActivity(LoginActivity loginActivity) {
		this.loginActivity = loginActivity;
	}


	
	public boolean isPushMsgRecCarDetail() {
		return isPushMsgRecCarDetail;
	}

	public void setPushMsgRecCarDetail(boolean isPushMsgRecCarDetail) {
		this.isPushMsgRecCarDetail = isPushMsgRecCarDetail;
	}

	public String getPushMsgRecCarDetailCarId() {
		return pushMsgRecCarDetailCarId;
	}

	public void setPushMsgRecCarDetailCarId(String pushMsgRecCarDetailCarId) {
		this.pushMsgRecCarDetailCarId = pushMsgRecCarDetailCarId;
	}

	public boolean isPushMsgRecCarList() {
		return isPushMsgRecCarList;
	}

	public void setPushMsgRecCarList(boolean isPushMsgRecCarList) {
		this.isPushMsgRecCarList = isPushMsgRecCarList;
	}

	public boolean isClose() {
		return isClose;
	}

	public void setClose(boolean isClose) {
		this.isClose = isClose;
	}

	
	HomeActivity homeActivity ;

	public HomeActivity getHomeActivity() {
		return homeActivity;
	}

	public void setHomeActivity(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	public boolean isLoadingLogin() {
		return isLoadingLogin;
	}

	public void setLoadingLogin(boolean isLoadingLogin) {
		this.isLoadingLogin = isLoadingLogin;
	}

	public boolean isOpenFather() {
		return isOpenFather;
	}

	public void setOpenFather(boolean isOpenFather) {
		this.isOpenFather = isOpenFather;
	}

	public boolean isRefreshFather() {
		return isRefreshFather;
	}

	public void setRefreshFather(boolean isRefreshFather) {
		this.isRefreshFather = isRefreshFather;
	}

	public boolean getReady(){
		return mReady;
	}
	
	
	public boolean isLogin() {
		return mIsLogin;
	}
	
	public void setIslogin(boolean value){
		mIsLogin=value;
	}

	public CategoryData getCategoryData() {
		return mCategoryData;
	}

	public CityData getCityData() {
		return mCityData;
	}
	
	public CityInfo getCityInfo() {
		return mCityInfo;
	}
	
	public JSONObject getMeta(){
		return mMetaJson;
	}
	
	
	/**
	 * Scans every entry in meta_data without stopping, so if two entries share a name the last
	 * one's url wins; for example, entries ("a","x") then ("a","y") return "y". It returns null
	 * when meta-data is absent, no name matches, or a JSONException is thrown partway through.
	 */
	public String getApiUrlFromMeta(String data_name){
		if (mMetaJson==null){
			return null;
		}
		String url=null;
		try {
			JSONArray metaArray=mMetaJson.getJSONArray("meta_data");
			for(int i=0;i<metaArray.length();i++){
				if(data_name.equals( metaArray.getJSONObject(i).getString("name")))
				{
					url=metaArray.getJSONObject(i).getString("url");
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	
		return url;
	}
	
	/**
	 * Same scan as getApiUrlFromMeta, but it returns the extra_data of the entry named "android",
	 * or null.
	 */
	public String getUpdateVersion() {
		if (mMetaJson==null){
			return null;
		}
		String version=null;
		try {
			JSONArray metaArray=mMetaJson.getJSONArray("meta_data");
			for(int i=0;i<metaArray.length();i++){
				if("android".equals( metaArray.getJSONObject(i).getString("name")))
				{
					version=metaArray.getJSONObject(i).getString("extra_data");
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	
		return version;
	}
	
	/**
	 * Returns extra_data of the "transfer_owner" entry, or null when it is absent or meta-data has
	 * not loaded.
	 */
	public String getShowTransfer() {
		if (mMetaJson==null){
			return null;
		}
		String show_transfer=null;
		try {
			JSONArray metaArray=mMetaJson.getJSONArray("meta_data");
			for(int i=0;i<metaArray.length();i++){
				if("transfer_owner".equals( metaArray.getJSONObject(i).getString("name")))
				{
					show_transfer=metaArray.getJSONObject(i).getString("extra_data");
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	
		return show_transfer;
	}
    
    /**
     * Appends an item unless an entry with the same modelDetailSlug already exists, then writes
     * the whole history to the log file. It relies on mHistoryJson having been set by the startup
     * task. If the item lacks modelDetailSlug, the JSONException is caught and nothing is added or
     * written.
     */
    public void addHistoryItem(JSONObject item){
        
    try {
        int count=mHistoryJson.getInt("count");
        JSONArray logList=mHistoryJson.getJSONArray("loglist");
        String newCurmodel=item.getString("modelDetailSlug");
        // A linear duplicate check over every stored entry; one match returns at once with no
        // count change and no file write.
        for(int p=0;p<logList.length();p++){
            String key=logList.getJSONObject(p).getString("modelDetailSlug");
                if(newCurmodel.equals(key)){
                    return;
                }
        }
        // count is kept equal to the loglist length by incrementing it each time exactly one item
        // is appended.
        count++;
        logList.put(logList.length(),item);
        mHistoryJson.put("count",count);
        mHistoryJson.put("loglist",logList);
        FileUtils filetool=new FileUtils();
        filetool.write2SDFromBytes(getRootPath(), "log", mHistoryJson.toString().getBytes());
    } catch (JSONException e) {
        e.printStackTrace();
    }
    
      
  }
    
    public JSONObject getHistory(){
        
        return mHistoryJson;
        
  }
    
    /**
     * Returns 0 when the count key is missing, because the exception is caught and the initial
     * value is kept.
     */
    public int getLogCount(){
    	
    	int count=0;
                
        try {
            count=mHistoryJson.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
  }
	/**
	 * Single callback for all five requests; it dispatches on whichever top-level keys the
	 * response contains, so a response carrying several keys updates each of those datasets in
	 * turn.
	 */
	@Override
	public void onDataJsonUpdate(JSONObject json) {
       
		if(json!=null){
			if(json.has("meta_data")){
			    FileUtils filetool=new FileUtils();
				// Received meta-data is stored and written to disk only when none was loaded from
				// the file; a cached copy stays in place.
				if(mMetaJson==null){
					mMetaJson=json;
		            filetool.write2SDFromBytes(getRootPath(), "meta_data", mMetaJson.toString().getBytes());
		    	}
				mNetBrandData = new NetDataJson(this);
				mNetModelData = new NetDataJson(this);
				mNetCityData = new NetDataJson(this);
				mNetHotBrandData = new NetDataJson(this);
				// Only datasets still null are requested, so data cached on disk is not fetched
				// again at startup.
				if(mBrandJson==null){
					mNetBrandData.requestData("/mobile/category/brand-data/");
				}
				
				if(mModelJson==null){
					mNetModelData.requestData("/mobile/category/model-data/");
				}
				if(mCityJson==null){
					mNetCityData.requestData("/mobile/city-data/");
				}
				if(mHotBrandJson==null){
					mNetHotBrandData.requestData("/mobile/category/hot-brand/");
				}
			}
	    	
			// Each dataset branch replaces the field, reloads its data holder and overwrites its
			// cache file; a parse failure skips the write for that dataset only.
			if(json.has("brand")){
				try {
					mBrandJson=json.getJSONArray("brand");
					
					if(mBrandJson!=null){
	            		mCategoryData.LoadBrandData(mBrandJson);
	            	}
					FileUtils filetool=new FileUtils();
					filetool.write2SDFromBytes(getRootPath(), "mobile_brands", mBrandJson.toString().getBytes());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(json.has("hot_brand")){
				try {
					
					mHotBrandJson=json.getJSONArray("hot_brand");
					
					if(mHotBrandJson!=null){
	            		mCategoryData.LoadHotBrandData(mHotBrandJson);
	            	}
					FileUtils filetool=new FileUtils();
					filetool.write2SDFromBytes(getRootPath(), "mobile_hot_brands", mHotBrandJson.toString().getBytes());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    	
			
			
			if(json.has("model")){
				try {
					mModelJson=json.getJSONArray("model");
					
					if(mModelJson!=null){
	            		mCategoryData.LoadModelData(mModelJson);
	            	}
					FileUtils filetool=new FileUtils();
					filetool.write2SDFromBytes(getRootPath(), "mobile_models", mModelJson.toString().getBytes());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The city list feeds both CityData and CityInfo from the same array, matching the
			// startup load.
			if(json.has("cities")){
				try {
					mCityJson=json.getJSONArray("cities");
					
					if(mCityJson!=null){
	            		mCityData.LoadCityData(mCityJson);
	            		mCityInfo.LoadCityData(mCityJson);
	            	}
					FileUtils filetool=new FileUtils();
					filetool.write2SDFromBytes(getRootPath(), "city", mCityJson.toString().getBytes());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Recomputed after every response, so ready turns true on whichever response supplies
			// the last missing dataset.
			mReady=(mMetaJson==null||mBrandJson==null||mModelJson==null||mCityJson==null||mHotBrandJson==null)?false:true;
		}
	}
	
	
	@Override
	public void onDataJsonError(final String message) {
		// The Toast is posted to the main thread's handler (a Looper.loop() here would block the
		// calling thread for good).
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GPJApplication.this, message, Toast.LENGTH_SHORT).show();
			}
		});
		
		onTerminate();
	}
}
