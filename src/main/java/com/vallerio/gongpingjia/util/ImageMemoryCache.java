/*
 * Keeps decoded bitmaps in memory in two tiers, under keys made by Util.hashUrl from their URLs.
 * Up to thirty recent bitmaps are held strongly in an access-ordered map. When a put pushes that
 * map past this size, its least recently used entry moves into a soft-reference map, which the
 * garbage collector may clear. Lookups promote soft hits back into the strong tier, and access to
 * the strong map is guarded by locking on it.
 */
package com.vallerio.gongpingjia.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存实现
 */
public class ImageMemoryCache {
	// 硬引用缓存容量，软引用容量不限制
	private static final int HARD_CACHE_CAPACITY = 30;
	/**
	 * The single instance handed out by getInstance, created on the first call.
	 */
	private static ImageMemoryCache cache = null;
	// 以键值对保存图片，value为软引用的bitmap对象
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			/* 容量 */15);
	// 以键值对保存图片，value为硬引用的bitmap对象，超过HARD_CACHE_CAPACITY扔到软引用缓存
	private HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
			/* 初始容量 */15,
			/* 负载因子 */0.75f, /* 访问顺序 */true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			// 当map中元素大于容量，则将最不经常的使用的元素放入mSoftBitmapCache，返回true
			if (size() > HARD_CACHE_CAPACITY) {
				// Runs after each put: at thirty-one entries the eldest is moved to the soft map
				// and removed, leaving thirty.
				mSoftBitmapCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));

				return true;
			} else{
				return false;
			}
		}
	};

	// 单例模式
	private ImageMemoryCache() {

	}

	public static ImageMemoryCache getInstance() {
		if (cache == null) {
			cache = new ImageMemoryCache();
		}
		return cache;
	}
	
	/**
	 * 根据URL删除缓存
	 * 
	 * @param url
	 */
	public void removeByKey(String url) {
		String key = Util.hashUrl(url);
		synchronized (mHardBitmapCache) {
			Bitmap bt = mHardBitmapCache.get(key);
			if (bt != null) {
				mHardBitmapCache.remove(key);
				Log.d(this.toString(),  "removefrom hardbitmapcache");
			}
			// The soft entry is dropped whether or not its bitmap was already cleared.
			SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(key);
			if (bitmapReference != null) {
				Bitmap bitmap = bitmapReference.get();
				if (bitmap != null) {
					mSoftBitmapCache.remove(key);
					Log.d(this.toString(), "removefrom bitmapReference");
				}else{
					mSoftBitmapCache.remove(key);
				}
			}
		}
	}

	/**
	 * 根据url从图片缓存中获取bitmap
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getBitmapFromCache(String url) {
		String key = Util.hashUrl(url);

		Bitmap bitmap;
		// 先从mHardBitmapCache缓存中获取bitmap
		synchronized (mHardBitmapCache) {
			// 读取过了则将bitmap移到见得最远mHardBitmapCache[key,bitmap]的最顶端
			bitmap = mHardBitmapCache.get(key);
			if (bitmap != null) {
				// Move element to the most recently used position, so that it is removed last
				mHardBitmapCache.remove(key);
				mHardBitmapCache.put(key, bitmap);
				return bitmap;

			}
		}

		// 如果硬引用缓存中找不到，到软引用缓存中找
		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(key);
		if (bitmapReference != null) {
			bitmap = bitmapReference.get();
			if (bitmap != null) {
				// 将bitmap放到硬引用缓存中，并在mSoftBitmapCache中删除
				synchronized (mHardBitmapCache) {
					// Re-adding a bitmap to the strong tier may in turn move that tier's least
					// recently used entry to the soft map.
					mHardBitmapCache.put(key, bitmap);
				}
				mSoftBitmapCache.remove(key);
				return bitmap;
			} else {
				// 软引用已经回收
				mSoftBitmapCache.remove(key);
			}
		}
		return null;
	}

	/**
	 * 添加bitmap到缓存中
	 * 
	 * @param url
	 * @param bitmap
	 *            ， 存储的图片
	 */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			String key = Util.hashUrl(url);
			Log.d("1", "添加至缓存");
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.size();
				Log.d("2", "添加至缓存" +key+"#####"+ bitmap.toString());
				// Putting an existing key replaces its bitmap and marks it most recently used; a
				// null bitmap is ignored.
				mHardBitmapCache.put(key, bitmap);
			}
		}
	}

}
