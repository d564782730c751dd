// Stand-in for Umeng social's share media type: what a share to one platform carries (title, text,
// link, image); the common type of the platforms' share contents (the real library is not served by
// any registry).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class UMediaObject {

	private final SHARE_MEDIA mTargetPlatform;
	private String mTitle;
	private String mShareContent;
	private String mTargetUrl;
	private UMImage mShareImage;

	protected UMediaObject(SHARE_MEDIA targetPlatform) {
		mTargetPlatform = targetPlatform;
	}

	/** The platform this content is for. */
	public SHARE_MEDIA getTargetPlatform() {
		return mTargetPlatform;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public String getShareContent() {
		return mShareContent;
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}

	/** The link the share points to. */
	public String getTargetUrl() {
		return mTargetUrl;
	}

	public void setShareImage(UMImage shareImage) {
		mShareImage = shareImage;
	}
}
