// Stand-in for Umeng social's SinaShareContent: what a share to Sina Weibo carries (the real library is
// not served by any registry).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaShareContent extends UMediaObject {

	private String mAppWebSite;

	public SinaShareContent() {
		super(SHARE_MEDIA.SINA);
	}

	/** The app's web site, linked when no target URL is set. */
	public void setAppWebSite(String appWebSite) {
		mAppWebSite = appWebSite;
	}

	@Override
	public String getTargetUrl() {
		return super.getTargetUrl() != null ? super.getTargetUrl() : mAppWebSite;
	}
}
