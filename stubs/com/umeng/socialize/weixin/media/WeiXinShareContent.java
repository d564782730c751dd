// Stand-in for Umeng social's WeiXinShareContent: what a share to a WeChat chat carries (the real
// library is not served by any registry).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMediaObject;

public class WeiXinShareContent extends UMediaObject {

	public WeiXinShareContent() {
		super(SHARE_MEDIA.WEIXIN);
	}
}
