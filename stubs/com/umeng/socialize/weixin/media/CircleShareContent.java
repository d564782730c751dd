// Stand-in for Umeng social's CircleShareContent: what a share to WeChat Moments carries (the real
// library is not served by any registry).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMediaObject;

public class CircleShareContent extends UMediaObject {

	public CircleShareContent() {
		super(SHARE_MEDIA.WEIXIN_CIRCLE);
	}
}
