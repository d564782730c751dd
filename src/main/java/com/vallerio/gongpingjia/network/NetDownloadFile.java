/*
 * Downloads one file with HttpDownloader on a background AsyncTask into a given folder and name.
 * It calls the listener with path, filename, type and id only when the download returns 0; type
 * and id are just carried through.
 */
package com.vallerio.gongpingjia.network;

import android.os.AsyncTask;

import com.vallerio.gongpingjia.utility.HttpDownloader;

public class NetDownloadFile {
	public String SERVER_DOMAIN = "http://cdn.example";	//请求域
	public String API = "";		//指定API
	public OnNetDownloadFileListener mListener;		//监听处理
	public GetFileTask mTask;			//异步线程加载数据
	
	//消息接收器
	public interface OnNetDownloadFileListener{
		public void onDownloadUpdate(String path,String filename,String type,String id);
	}

	public NetDownloadFile(OnNetDownloadFileListener listener){
		mListener = listener;
	}
	
	//请求下载
	public void requestData(String url,String path,String filename,String type,String id){
		// API keeps only the most recently requested path.
		API = url;
		// The old task reference is replaced without cancelling it, so cancelTask reaches only the
		// latest download.
		mTask = new GetFileTask();
		mTask.execute(SERVER_DOMAIN + API,path,filename,type,id);
	}
	
	//停止下载
	public void cancelTask(){
		if (mTask!=null)
			mTask.cancel(true);
	}
	
	//数据通知控制
	private class GetFileTask extends AsyncTask<String, String, Integer> {
        public String mPath;
        public String mFilename;
        public String mType;
        public String mId;
        
        protected Integer doInBackground(String... strParam) {
        	// requestData always passes five values; any other count returns -1 without
        	// downloading.
        	if (5 != strParam.length)
        		return -1;
        	HttpDownloader httpLoader = new HttpDownloader();
        	mPath = strParam[1];
        	mFilename = strParam[2];
        	mType = strParam[3];
        	mId = strParam[4];
        	// The fields are set here so onPostExecute can hand them back; 0 from downloadFile
        	// counts as success.
        	return httpLoader.downloadFile(strParam[0], mPath, mFilename);
        }
        
        protected void onProgressUpdate(String progress) {

        }
        protected void onPostExecute(Integer result) {
	    	 // Nonzero results, -1 included, produce no callback.
	    	 if (result == 0) {
	    		 mListener.onDownloadUpdate(mPath, mFilename, mType,mId);
	    	 }
	    }
    }

}
