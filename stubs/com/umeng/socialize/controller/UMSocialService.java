// Stand-in for Umeng social's UMSocialService: keeps the content to share per platform and opens the
// share panel, here Android's share chooser (the real library is not served by any registry).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {

	private final SocializeConfig mConfig = new SocializeConfig();
	private final Map<SHARE_MEDIA, UMediaObject> mMedia = new HashMap<SHARE_MEDIA, UMediaObject>();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/** Sets the content for the platform it is made for. */
	public void setShareMedia(UMediaObject media) {
		mMedia.put(media.getTargetPlatform(), media);
	}

	/**
	 * Shares the content of the first configured platform that has one through Android's share
	 * chooser (subject: title; text: content and link). The listener is registered with the config;
	 * its listeners hear onStart before the chooser starts and onComplete with 200 after.
	 */
	public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
		UMediaObject media = null;
		for (SHARE_MEDIA platform : mConfig.getPlatforms()) {
			media = mMedia.get(platform);
			if (media != null) {
				break;
			}
		}
		if (media == null) {
			throw new IllegalStateException("no share content for the configured platforms");
		}
		mConfig.registerListener(listener);
		for (SocializeListeners.SnsPostListener l : mConfig.getListeners()) {
			l.onStart();
		}
		StringBuilder text = new StringBuilder();
		if (media.getShareContent() != null) {
			text.append(media.getShareContent());
		}
		if (media.getTargetUrl() != null) {
			text.append(text.length() == 0 ? "" : " ").append(media.getTargetUrl());
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, media.getTitle());
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		activity.startActivity(Intent.createChooser(send, media.getTitle()));
		SocializeEntity entity = new SocializeEntity();
		// 200 is reported as soon as the chooser starts, whether or not anything was shared.
		// Umeng's service reports the platform's result after posting.
		for (SocializeListeners.SnsPostListener l : mConfig.getListeners()) {
			l.onComplete(media.getTargetPlatform(), 200, entity);
		}
	}
}
