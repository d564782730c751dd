// Stand-in for Umeng social's SocializeListeners: the share callbacks (the real library is not served
// by any registry).
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		/** stCode 200 means the share went out. */
		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}
}
