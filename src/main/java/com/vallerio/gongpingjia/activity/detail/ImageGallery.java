/*
 * Pages through the photo URLs from the intent, one ImageView per page, each loaded by
 * ImageUtil.setImageSource, with a counter refreshed on every page change. A missing extra becomes
 * an empty array, so the pager has zero pages and the counter shows the no-photo text.
 */
package com.vallerio.gongpingjia.activity.detail;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.main.BaseActivity;
import com.vallerio.gongpingjia.util.ImageUtil;

/**
 * Full-screen pages of a car's photos. The starting intent carries the String[] extra "imgurls"
 * (the detail screens pass their whole URL array); one page per URL.
 */
public class ImageGallery extends BaseActivity {
	private ImageGallery mySelf = this;
	private String[] mImgUrls;
	private ViewPager mViewPager;
	private TextView mIndexTxt;
	private Button mBackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_gallery);
		initBase(mySelf);

		mImgUrls = getIntent().getStringArrayExtra("imgurls");
		// The empty array means getCount and showIndex never touch a null array.
		if (mImgUrls == null) {
			mImgUrls = new String[0];
		}

		mViewPager = (ViewPager) findViewById(R.id.gallery_pager);
		mIndexTxt = (TextView) findViewById(R.id.gallery_index);
		mBackBtn = (Button) findViewById(R.id.gallery_back);

		mViewPager.setAdapter(new GalleryAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		// Called by hand because onPageSelected does not fire for the first page.
		showIndex(0);

		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/* 显示当前页码，如 2/5 */
	private void showIndex(int position) {
		if (mImgUrls.length == 0) {
			mIndexTxt.setText("暂无图片");
		} else {
			// For example, position 0 of 3 URLs shows "1/3".
			mIndexTxt.setText((position + 1) + "/" + mImgUrls.length);
		}
	}

	private class GalleryAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImgUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own view, which is why instantiateItem returns the
			// ImageView itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(mySelf);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageUtil.setImageSource(iv, mImgUrls[position]);
			// The adapter must add the page to the container itself; destroyItem removes the same
			// view.
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
