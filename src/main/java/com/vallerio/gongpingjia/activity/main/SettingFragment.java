/*
 * Builds the settings tab. It wires a no-pictures checkbox to the application's load-picture flag,
 * clears the Volley disk cache, and opens the password, feedback and about screens. The update
 * check reads a version string that GPJApplication keeps, in the form "version|note|note…". It
 * compares that version with the installed versionName, and when the offered one is newer it shows
 * a dialog. Choosing to update starts UpdateService with a download URL.
 */
package com.vallerio.gongpingjia.activity.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.toolbox.DiskBasedCache;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.newmain.FeedBackActivity;
import com.vallerio.gongpingjia.activity.newmain.ModifyPasswdActivity;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.service.UpdateService;
import com.vallerio.gongpingjia.util.Util;

import java.io.File;

public class SettingFragment extends Fragment {
	
	private Button cleanCacheButton                   = null;
	private Button feedBackButton                     = null;
	private Button checkUpdateButton                  = null;
	private Button aboutButton                        = null;
	private Button updatePasswdButton                  =null;
	private CheckBox mCheckBox                         = null;
	/**
	 * Installed versionName, or null when the package lookup fails.
	 */
	private String mCurrentVersion;
	/**
	 * Raw "version|note|…" string from GPJApplication; null is reported as a network problem.
	 */
	private String mUpdateVersion;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		cleanCacheButton = (Button)view.findViewById(R.id.cleanCacheButton);
		feedBackButton = (Button)view.findViewById(R.id.feedbackButton);
		checkUpdateButton = (Button)view.findViewById(R.id.checkUpdateButton);
		aboutButton = (Button)view.findViewById(R.id.aboutButton);
		updatePasswdButton = (Button)view.findViewById(R.id.updatePasswdButton);
		mCheckBox = (CheckBox)view.findViewById(R.id.nopicCheckBox);
		// Checked means pictures are off, so the checkbox shows the inverse of the flag and writes
		// back the inverse on each change.
		mCheckBox.setChecked(!GPJApplication.getInstance().isloadPic());
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GPJApplication.getInstance().setisloadPic(!isChecked);
			}
		});
		
		updatePasswdButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(getActivity(),
						ModifyPasswdActivity.class));
			}
		});

		cleanCacheButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DiskBasedCache diskBasedCache = null;
				String rootPath = getActivity().getCacheDir().toString();
				// A new DiskBasedCache over the "volley" folder in the app cache directory;
				// clear() deletes the cached response files there.
				diskBasedCache = new DiskBasedCache(new File(rootPath, "volley"));
				diskBasedCache.clear();
				Toast.makeText(getActivity(), "缓存已清理", Toast.LENGTH_SHORT).show();
			}
		});
		
		feedBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(getActivity(), FeedBackActivity.class));
				// The slide-in animation applies to the transition started just before it.
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		
		checkUpdateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateApp();
			}
		});
		
		aboutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(getActivity(), AboutActivity.class));
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});

		return  view;
	}

	public void updateApp() {
                    mCurrentVersion = getAppVersion();
                    mUpdateVersion = GPJApplication.getInstance().getUpdateVersion();
					if (mUpdateVersion== null) {
						Toast.makeText(getActivity(), "网络异常。", Toast.LENGTH_SHORT).show();
					}
					else {
						// The bar is escaped because split takes a regex. "2.1.0|Fix A|Fix B"
						// gives three parts and strVersion "2.1.0".
						String[] info = mUpdateVersion.split("\\|");
						String strVersion = null;
						// With no bar the split gives one part, strVersion stays null, and the
						// check reports the app as up to date.
						if (info != null && info.length > 1) {
							strVersion = info[0];	
						}
						// An unknown installed version is also reported as up to date, so no
						// dialog opens.
						if (mCurrentVersion == null  || strVersion == null)
						{
							Toast.makeText(getActivity(), "已经是最新版。", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Compared part by part as numbers (Util.compareVersion), so 1.10 is
							// newer than 1.9. Any offered version newer than the installed one
							// opens the dialog.
							if (Util.compareVersion(strVersion, mCurrentVersion) > 0)
							{
								showUpdateDialog(mUpdateVersion);
							}
							else
							{
								Toast.makeText(getActivity(), "已经是最新版。", Toast.LENGTH_SHORT).show();
							}
						}
					}
	}

	/**
	 * Any exception from the package lookup is caught, and null is returned.
	 */
	private String getAppVersion() {
		String versionName = null;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (Exception e) {

		}
		return versionName;
	}

	private void showUpdateDialog(String updateInfo) {
		// Each part after the first becomes one line of the message, so "2.1.0|Fix A|Fix B" gives
		// "Fix A\nFix B\n" under the title "发现新版本 2.1.0".
		String[] info = updateInfo.split("\\|");
		String strVersion = "";
		String strInfo = "";
		if (info != null && info.length > 1) {
			strVersion = info[0];
			for (int i = 1; i < info.length; i++) {
				strInfo += info[i] + "\n";
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("发现新版本 " + strVersion);
		if (info.length == 0)
		{
			strInfo = "";
		}
		builder.setMessage(strInfo
				+ "\n如果更新失败，请至\nwww.appvendor.example 下载更新");
		builder.setPositiveButton("立即更新",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						// UpdateService gets the download address in the "url" extra: a fixed base
						// plus the "android" meta value from GPJApplication.
						intent.setClass(getActivity(), UpdateService.class);
						intent.putExtra("url", "https://www.appvendor.example"
								+ GPJApplication.getInstance()
										.getApiUrlFromMeta("android"));
						getActivity().startService(intent);
					}

				});
		builder.setNegativeButton("以后再说",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		builder.create().show();
	}

}
