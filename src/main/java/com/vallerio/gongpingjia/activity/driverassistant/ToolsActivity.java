/*
 * Hosts DriverAssistantFragment in tools_container under a back button, and reports resume and
 * pause to MobclickAgent.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.vallerio.gongpingjia.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Driver tools hub: a title bar with a back button over DriverAssistantFragment.
 */
public class ToolsActivity extends FragmentActivity {
	private Button backImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tools);

		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.tools_container, new DriverAssistantFragment()).commit();
		}

		backImg = (Button) findViewById(R.id.backImg);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each onResume report is paired with the onPause report below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
