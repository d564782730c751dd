// Stand-in for Umeng social's SHARE_MEDIA: the platforms a share can go to (the real library is not
// served by any registry).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * Only three platforms; Umeng's enum has many more.
	 */
	WEIXIN_CIRCLE, WEIXIN, SINA
}
