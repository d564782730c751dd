// Stand-in for Tencent XG push's XGPushClickedResult: the notification an activity was opened from
// (the real library is not served by any registry).
package com.tencent.android.tpush;

/**
 * Only these two fields are kept; XG's class also gives title and content.
 */
public class XGPushClickedResult {

	private final String mCustomContent;
	private final long mActionType;

	XGPushClickedResult(String customContent, long actionType) {
		mCustomContent = customContent;
		mActionType = actionType;
	}

	/** The notification's custom content, a JSON object as text. */
	public String getCustomContent() {
		return mCustomContent;
	}

	/** What the click does; 0 opens the activity. */
	public long getActionType() {
		return mActionType;
	}
}
