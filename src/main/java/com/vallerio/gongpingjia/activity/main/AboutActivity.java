/*
 * Shows the app-name resource and the installed package's version name, with a back button.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;

/**
 * About screen: the app's name and the version name read from the package manager.
 */
public class AboutActivity extends BaseActivity {
	private AboutActivity mySelf = this;
	private Button backImg;
	private TextView appNameTxt, versionTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		initBase(mySelf);

		appNameTxt = (TextView) findViewById(R.id.about_app_name);
		versionTxt = (TextView) findViewById(R.id.about_version);
		backImg = (Button) findViewById(R.id.backImg);

		appNameTxt.setText(R.string.app_name);
		versionTxt.setText("版本 " + getVersionName());

		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});
	}

	/* 当前安装包的版本名 */
	private String getVersionName() {
		try {
			// Flags 0 is enough here, because versionName needs no extra package details.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception must be caught. If it happens, the label reads just "版本 ".
			return "";
		}
	}
}
