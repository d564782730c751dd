/*
 * Builds swipe pages from the PAGES strings, each a centred white TextView made by GuideAdapter. A
 * page counter and a button leading on to LoginActivity are shown on every page, and showPage
 * keeps the counter and the button label in step with the selected page.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;

/**
 * First-start guide: a few pages to swipe through, then the login screen. SplashActivity opens it
 * only when Util.isFirstTimeStart says so, and that call itself records that the first start is
 * over, so later starts skip the guide.
 */
public class HelpActivity extends BaseActivity {
	/**
	 * Each string becomes one page, and the last string's page gets the "开始使用" label, so adding a
	 * string adds a page.
	 */
	private static final String[] PAGES = {
		"估值：选择车型、上牌时间和里程，马上得到车辆估价",
		"车源：查看推荐车源，出价、关注，及时掌握竞拍结果",
		"工具：违章查询、保险记录和城市准入标准，一应俱全"
	};

	private HelpActivity mySelf = this;
	private ViewPager mViewPager;
	private TextView mIndexTxt;
	private Button mStartButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		initBase(mySelf);

		mViewPager = (ViewPager) findViewById(R.id.help_pager);
		mIndexTxt = (TextView) findViewById(R.id.help_index);
		mStartButton = (Button) findViewById(R.id.help_start);

		mViewPager.setAdapter(new GuideAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// Called by hand because onPageSelected does not fire for the first page.
		showPage(0);

		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mySelf, LoginActivity.class));
				// Finishing here means back from the login screen does not return to the guide.
				finish();
			}
		});
	}

	/* 页码；最后一页的按钮为"开始使用"，之前为"跳过" */
	private void showPage(int position) {
		mIndexTxt.setText((position + 1) + "/" + PAGES.length);
		// With three pages, positions 0 and 1 show "跳过" and position 2 shows "开始使用".
		mStartButton.setText(position == PAGES.length - 1 ? "开始使用" : "跳过");
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView page = new TextView(mySelf);
			page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			page.setGravity(Gravity.CENTER);
			// setPadding takes pixels, while setTextSize(20) is read as scaled pixels.
			page.setPadding(48, 0, 48, 0);
			page.setTextSize(20);
			page.setTextColor(Color.WHITE);
			page.setText(PAGES[position]);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
