/*
 * Sends one HTTP GET or form POST per request on a background AsyncTask, parses the reply as JSON
 * and reports to one listener on the main thread. requestData cancels any running task, prefixes
 * SERVER_DOMAIN to the caller's path and passes an optional "post" flag. The task sends the saved
 * sessionid cookie, stores any new sessionid the server sets, and leaves its error text in mError
 * for onPostExecute. onPostExecute turns a null result, a non-"success" status or a JSON error
 * into onDataJsonError, and a not-logged-in message also starts a login flow through whichever
 * activity GPJApplication holds.
 */
package com.vallerio.gongpingjia.network;

import android.os.AsyncTask;

import com.vallerio.gongpingjia.data.KCookie;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.CRequest;
import com.vallerio.gongpingjia.utility.PreferenceUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NetDataJson {
	
	/**
	 * Connection timeout in milliseconds, set on each new client; running past it raises
	 * ConnectTimeoutException.
	 */
	private final static int REQUEST_TIMEOUT = 10 * 1000;//设置等待数据超时时间10秒钟  
	/**
	 * Socket read timeout in milliseconds; running past it raises SocketTimeoutException, which
	 * gets its own message.
	 */
	private final static int SO_TIMEOUT = 10 * 1000;  
	/**
	 * Read once when the object is built, so a later change to gpj.api.domain only reaches
	 * NetDataJson objects created afterwards.
	 */
	public String SERVER_DOMAIN = serverDomain();  //请求域

	//请求域：系统属性 gpj.api.domain，未设置时为默认域名
	public static String serverDomain(){
		return System.getProperty("gpj.api.domain", "http://api.example");
	}
	
	/**
	 * Called only from onPostExecute, so always on the main thread; it is not null-checked there.
	 */
	public OnNetDataJsonListener mListener;			//监听处理
	/**
	 * Only the latest task is tracked, so cancelTask reaches just the most recent request.
	 */
	public GetJsonTask mTask;		//异步线程加载数据
	private final PreferenceUtils mPreferenceUtils;//cookie处理
	
	//消息接收器
	public interface OnNetDataJsonListener{
		public void onDataJsonError(String strError);
		public void onDataJsonUpdate(JSONObject obj);
	}
	
	public NetDataJson(OnNetDataJsonListener listener){
		mPreferenceUtils = new PreferenceUtils(GPJApplication.getInstance());
		mListener = listener;
	}
	
	/*获取本地cookie*/
	private String getLocalCookie() {
        // Returns null when nothing has been saved, so the first request goes out without a cookie
        // header; a saved name "sessionid" and value "abc" give "sessionid=abc".
        KCookie kCookie = mPreferenceUtils
                .loadObject(KCookie.class);
        if (null == kCookie) {
            return null;
        }
        return kCookie.name + "=" + kCookie.value;

    }
	
	/**
     * 保存cookie到本地
     */
    private void setLocalCookie(KCookie cookie) {
        // Pairs with loadObject(KCookie.class) in getLocalCookie, which reads the value back for
        // later requests.
        mPreferenceUtils.saveObject(cookie);

    }
    
    //停止数据请求
    public void cancelTask(){
		// A cancelled AsyncTask skips onPostExecute, so the listener gets no callback for that
		// request.
		if (mTask!=null)
			mTask.cancel(true);
	}
    
	//请求数据
	public void requestData(String ...strParam){
		try{
			// Cancelling first keeps a slow earlier reply from reaching the listener after a newer
			// request.
			cancelTask();
			mTask = new GetJsonTask();
			//post 的参数作请求体发出（可含密码），日志只记地址
			Util.LogD("requestData="+SERVER_DOMAIN+(strParam.length > 1 && strParam[1].equals("post") ? CRequest.UrlPage(strParam[0]) : strParam[0]));
			// Arguments past the second are dropped.
			if (strParam.length > 1){
				mTask.execute(SERVER_DOMAIN+strParam[0],strParam[1]);
			}else{
				mTask.execute(SERVER_DOMAIN+strParam[0]);
			}
		}catch(Exception e){
			// With no arguments strParam[0] throws; that and any other failure here is only
			// logged, and the listener gets no callback.
			Util.LogE("NetDataJson requestData 异常："+e.getMessage());
		}
	}
	
	//数据通知控制
    private class GetJsonTask extends AsyncTask<String, String, JSONObject> {
        private String mError;	//后台线程记下的错误，由 onPostExecute 在主线程通知一次

        /**
         * Runs on a worker thread, builds the request, saves the session cookie and returns the
         * parsed object, or null with mError set.
         */
        protected JSONObject doInBackground(String... strParam) {
        	JSONObject jObject = null;
        	// A new client per request starts with an empty cookie store, so the session survives
        	// between requests only through the saved KCookie.
        	DefaultHttpClient httpClient=new DefaultHttpClient();
        	StringBuilder builder = new StringBuilder();
            try {
            	
            	//超时处理
            	HttpParams httpParams = httpClient.getParams();
    			HttpConnectionParams.setConnectionTimeout(httpParams,REQUEST_TIMEOUT);  
    			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
    			HttpResponse response;
        		// CRequest splits the full URL: UrlPage gives the address that is posted to, and
        		// URLRequest gives the parameter map sent as a UTF-8 form body.
        		if (strParam.length > 1 && strParam[1].equals("post")){
        			String strUrl = CRequest.UrlPage(strParam[0]);
        			Map<String, String> mRequest=CRequest.URLRequest(strParam[0]);
        			HttpPost httpRequest = new HttpPost(strUrl);
        			String cookie = getLocalCookie();
        	        if (cookie != null) {
        	            // The cookie string is also handed to the application object, not only
        	            // sent in the header.
        	            GPJApplication.getInstance().setCookie(cookie);
        	            httpRequest.addHeader("cookie", cookie);
        	        }
        			List<NameValuePair> params = new ArrayList<NameValuePair>();
        			// Being a Map, it holds one value per key; its iteration order sets the order
        			// of the body fields.
        			for (String strKey:mRequest.keySet()){
        				 params.add(new BasicNameValuePair(strKey, mRequest.get(strKey)));
        			}
        			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
    				// 发出http请求
        			httpRequest.setEntity(httpentity);
        			response = httpClient.execute(httpRequest);
        		}else{

        			HttpGet get = new HttpGet(strParam[0]);
        			String cookie = getLocalCookie();
        	        if (cookie != null) {
        	            GPJApplication.getInstance().setCookie(cookie);
        	            get.addHeader("cookie", cookie);
        	        }
        			response = httpClient.execute(get);
        		}
            		
    			HttpEntity responseEntity = response.getEntity();
    			// Only a cookie named sessionid is saved; other cookies are ignored, and if
    			// several carry that name the last one written wins.
    			List<Cookie> cookies = httpClient.getCookieStore().getCookies();
    			if (!cookies.isEmpty()) 
    	            for (int i = 0; i < cookies.size(); i++)
    	            	if (cookies.get(i).getName()!= null && cookies.get(i).getValue()!=null){
    	            		if(cookies.get(i).getName().equals("sessionid")){
        	                    KCookie cookie = new KCookie(cookies.get(i).getName(),cookies.get(i).getValue());
        	            		setLocalCookie(cookie);
    	            		}
    	            	}
				
    			// Without a charset the reader uses the platform default; lines are joined with no
    			// separators, which JSON parsing does not need.
    			BufferedReader reader = new BufferedReader(
    					new InputStreamReader(responseEntity.getContent()));
    			String line = reader.readLine();
	    		while (line != null) {
	    			builder.append(line);
	    			line = reader.readLine();
	    		}
	    		Util.LogD("..........http builder = "+ builder.toString());
	    		Util.LogD("........builder index = "+ builder.toString().indexOf("Sorry, Server Error!"));
	    		// A body holding this marker is reported with the connection-timeout text instead
	    		// of being parsed.
	    		if (builder.toString().indexOf("Sorry, Server Error!")>=0) {
	    			mError = "网络连接超时，请检查您的网络连接。";
	    			return null;
	    		}
	    		// A body that is not JSON throws JSONException, which the general catch turns into
	    		// the connection-timeout text.
	    		jObject = new JSONObject(builder.toString());
            } catch (ConnectTimeoutException e) {
            	mError = "网络连接超时，请检查您的网络连接。";
            	e.printStackTrace();
            } catch (SocketTimeoutException e) {
            	mError = "获取数据超时，请检查您的网络连接。";
            	e.printStackTrace();
            } catch (Exception e) {
            	mError = "网络连接超时，请检查您的网络连接。";
            	e.printStackTrace();
            }
            return jObject;
        }
        
        protected void onPostExecute(JSONObject result) {
        	// Null comes from the server-error marker or from any caught exception; mError is null
        	// only if neither set it.
        	if (result==null){
        		mListener.onDataJsonError(mError != null ? mError : "数据异常，请检查网络连接或稍后重试。");
        	}else{
        		try{
        			// A missing "status" or "msg" key throws JSONException and is reported as the
        			// no-data message.
        			if (!result.getString("status").equals("success")){
        				mListener.onDataJsonError(result.getString("msg"));
            			try{
	        				// Four spellings of the not-logged-in message are matched exactly; the
	        				// error has already been sent to the listener.
	        				if (result.getString("msg").equals("账号未登录") || result.getString("msg").equals("账号未登陆") || result.getString("msg").equals("账户未登陆") || result.getString("msg").equals("账户未登录")){
	        					// The first non-null activity, in the order splash, home, loading,
	        					// handles it; if none is set, nothing happens.
	        					if (GPJApplication.getInstance().getSplashActivity()!=null){
	        						GPJApplication.getInstance().getSplashActivity().doLogin();        						
	        					}else if (GPJApplication.getInstance().getHomeActivity()!=null){
	        						GPJApplication.getInstance().getHomeActivity().doLogin();        						
	        					}else if (GPJApplication.getInstance().getLoadingActivity()!=null){
	        						GPJApplication.getInstance().getLoadingActivity().goLoading();        						
	        					}
	        				}
	        			}catch(Exception e){
	        				// A failure while navigating is only logged.
	        				Util.LogE("跳转到登陆界面错误："+e);
	        			}
        			}else{
        				// Only replies whose status is exactly "success" reach onDataJsonUpdate.
        				mListener.onDataJsonUpdate(result);
        			}
        		}catch(JSONException e){
        			mListener.onDataJsonError("没有数据，请检查网络连接。");
        			e.printStackTrace();
        		}
        	}
        }
    }
}
