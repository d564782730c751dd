/*
 * Integer download status codes: negatives mark errors and cancel, and 0 to 2 mark the prepare,
 * loading and done stages.
 */
package com.vallerio.gongpingjia.util;

public class DownloadMsgConst {
	public static final int DOWNLAOD_ERROR_NOSD = -101;		public static final int DOWNLOAD_CANCEL = -2;
	public static final int DOWNLAOD_ERROR 		= -1;
	public static final int DOWNLOAD_PREPARE 	= 0;
	public static final int DOWNLOAD_LOADING 	= 1;
	public static final int DOWNLOAD_DONE 		= 2;
}
