// Stand-in for Umeng social's UMImage: an image to share, by URL (the real library is not served by
// any registry).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final String mUrl;

	public UMImage(Context context, String url) {
		mUrl = url;
	}
}
