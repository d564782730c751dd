/*
 * Wraps Umeng's social share service for WeChat chats, WeChat Moments and Sina Weibo. Construction
 * registers two WeChat handlers, the second switched to Moments, and limits the share panel to
 * those three platforms. Title, content, target URL and image come from the five-argument
 * constructor or from the setters. They are read only inside openShare, so they must be set before
 * it is called. openShare builds one content object per platform from those fields, opens the
 * panel on the context, and reports the outcome through OnShareResponse.
 */
package com.vallerio.gongpingjia.utility;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class umSNS {

	private Context context;
	private String title,content;
	private final String wxAppID = "YOUR_WX_APP_ID";
	private UMImage image;
	private String url;
	/**
	 * Service looked up by the descriptor com.umeng.share when each instance is created; the
	 * constructor and openShare both configure it.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	public umSNS(Context context) {
		this.context = context;

		UMWXHandler wxHandler = new UMWXHandler(this.context,wxAppID);
		wxHandler.addToSocialSDK();

		UMWXHandler wxCircleHandler = new UMWXHandler(this.context,wxAppID);
		// Uses the same app id as the handler above; setToCircle(true) makes this handler serve
		// Moments rather than chats.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		mController.getConfig().cleanListeners();
		// Clears the config listeners and restricts the panel to these three platforms; openShare
		// repeats both steps before opening.
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
	}

	/**
	 * Registers the WeChat handlers as the one-argument constructor does, then stores the fields.
	 */
	public umSNS(Context context, String title, String content, String url, UMImage image) {
		this(context);
		this.title = title;
		this.content = content;
		this.url = url;
		this.image = image;
	}

	public void setShareContent(String shareContent) {
		this.content = shareContent;
	}

	public void setShareTitle(String shareTitle) {
		this.title = shareTitle;
	}

	public void setTargetUrl(String targetUrl) {
		this.url = targetUrl;
	}

	public void setShareImage(UMImage shareImage) {
		this.image = shareImage;
	}

	/**
	 * Callback for openShare; each completed share calls exactly one of these methods.
	 */
	public interface OnShareResponse {
		public abstract void onShareSuccess();

		public abstract void onShareError(int stCode);
	}

	public void openShare(final OnShareResponse onShareResponse) {
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setTitle(this.title);
		weixinContent.setShareContent(this.content);
		weixinContent.setTargetUrl(this.url);
		weixinContent.setShareImage(this.image);
		// Each setShareMedia call registers content for one platform, and all three objects reuse
		// the same title, content, URL and image.
		mController.setShareMedia(weixinContent);
		// 设置朋友圈分享的内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setTitle(this.title);
		circleMedia.setShareContent(this.content);
		circleMedia.setTargetUrl(this.url);
		circleMedia.setShareImage(this.image);
		mController.setShareMedia(circleMedia);

		// 设置新浪微博的分享内容
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setTitle(this.title);
		sinaContent.setShareContent(this.content);
		sinaContent.setTargetUrl(this.url);
		sinaContent.setShareImage(this.image);
		sinaContent.setAppWebSite("http://app-site.example/app/");
		mController.setShareMedia(sinaContent);

		// 只保留微信朋友圈、微信和新浪微博
		mController.getConfig().cleanListeners();
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);

		// The cast throws ClassCastException unless the context passed to the constructor is an
		// Activity.
		mController.openShare((Activity) this.context, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode,
					SocializeEntity entity) {
				// Status 200 counts as success; any other code is passed unchanged to
				// onShareError.
				if (200 == stCode) {
					onShareResponse.onShareSuccess();
				} else {
					onShareResponse.onShareError(stCode);
				}

			}

		});
	}
}
