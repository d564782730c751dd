// Stand-in for Umeng social's SocializeConfig: a share service's platforms, in panel order, and the
// listeners told about its shares (the real library is not served by any registry).
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.List;

public class SocializeConfig {

	private final List<SocializeListeners.SnsPostListener> mListeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private SHARE_MEDIA[] mPlatforms = SHARE_MEDIA.values();

	/** Drops the listeners earlier shares registered, so they are not told about the next one. */
	public void cleanListeners() {
		mListeners.clear();
	}

	/** The platforms offered, in this order. */
	public void setPlatforms(SHARE_MEDIA... platforms) {
		mPlatforms = platforms;
	}

	public SHARE_MEDIA[] getPlatforms() {
		return mPlatforms;
	}

	public void registerListener(SocializeListeners.SnsPostListener listener) {
		mListeners.add(listener);
	}

	public List<SocializeListeners.SnsPostListener> getListeners() {
		return mListeners;
	}
}
