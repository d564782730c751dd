/*
 * Each start command downloads one file on a new thread, since network work cannot run on the main
 * thread. stopSelf(startId) stops the service only if no later start arrived, so overlapping
 * requests keep it running until the newest one finishes. START_NOT_STICKY means the system does
 * not restart it after killing it. Every download writes the same file name under getFilesDir().
 */
package com.vallerio.gongpingjia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.utility.HttpDownloader;

/**
 * 在后台线程下载新版安装包（intent 的 "url"）到应用的 files 目录，完成后提示结果并结束自己。
 */
public class UpdateService extends Service {
	public static final String APK_NAME = "gongpingjia_update.apk";
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent == null ? null : intent.getStringExtra("url");
		if (url == null || url.length() == 0) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final String path = getFilesDir().getAbsolutePath();
		Toast.makeText(this, "正在下载新版本...", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = new HttpDownloader().downloadFile(url, path, APK_NAME);
				Util.LogD("UpdateService download " + url + " result = " + result);
				// Toasts need a looper thread, so the result Toast and stopSelf go back to the
				// main looper through mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UpdateService.this, result == 0 ? "新版本下载完成" : "新版本下载失败",
								Toast.LENGTH_SHORT).show();
						stopSelf(startId);
					}
				});
			}
		}).start();
		return START_NOT_STICKY;
	}
}
