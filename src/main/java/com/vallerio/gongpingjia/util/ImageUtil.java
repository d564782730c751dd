/*
 * Two independent groups of static helpers. setImageSource hands URLs to the shared Universal
 * Image Loader singleton, initialising it through Util.initImageLoader on first use. The other
 * methods work on local image files: reading the size, decoding downsampled, reading the EXIF
 * angle, rotating and writing a JPEG. convertToBitmap and rotateBitmapByDegree recycle their input
 * when they return a new bitmap, so callers must use only the returned one.
 */
package com.vallerio.gongpingjia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.vallerio.gongpingjia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：网络图片显示（Universal Image Loader）与头像上传用的位图处理。
 */
public class ImageUtil {

	/**
	 * Built once on first display and reused for every later call.
	 */
	private static DisplayImageOptions mOptions = null;

	/**
	 * 用 Universal Image Loader 加载 url 到 iv，加载中与失败时显示 default_img。
	 */
	public static void setImageSource(ImageView iv, String url) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			Util.initImageLoader(iv.getContext(), loader, "images");
		}
		if (mOptions == null) {
			mOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_img)
					.showImageForEmptyUri(R.drawable.default_img)
					.showImageOnFail(R.drawable.default_img)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}
		loader.displayImage(url, iv, mOptions);
	}

	/**
	 * 图片文件的 {宽, 高}（只读文件头，不解码像素）；读不出时为 {0, 0}。
	 */
	public static int[] getImageWidhtHeightFromFilePath(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// A failed header read leaves the sizes negative; max turns them into 0.
		return new int[] { Math.max(opts.outWidth, 0), Math.max(opts.outHeight, 0) };
	}

	/**
	 * 把图片文件解码为 w×h 的位图：先按 2 的幂缩小采样，再缩放到目标尺寸。文件无法解码时返回 null。
	 */
	public static Bitmap convertToBitmap(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int srcW = opts.outWidth;
		int srcH = opts.outHeight;
		if (srcW <= 0 || srcH <= 0) {
			return null;
		}
		if (w <= 0 || h <= 0) {
			w = srcW;
			h = srcH;
		}
		int sample = 1;
		// Doubles sample while the next halving still meets both targets, so the decoded bitmap is
		// never smaller than w×h. For 4000×3000 to 800×600: 2 gives 2000×1500, 4 gives 1000×750, 8
		// would give 500 wide, so sample is 4 and the 1000×750 bitmap is then scaled to exactly
		// 800×600, even if that changes the aspect ratio.
		while (srcW / (sample * 2) >= w && srcH / (sample * 2) >= h) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null) {
			return null;
		}
		if (bm.getWidth() != w || bm.getHeight() != h) {
			Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);
			// createScaledBitmap can return its input unchanged, and recycling it then would
			// destroy the result.
			if (scaled != bm) {
				bm.recycle();
			}
			bm = scaled;
		}
		return bm;
	}

	/**
	 * 照片 EXIF 中记录的旋转角度（0、90、180 或 270）。
	 */
	public static int getBitmapDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// The flip and transpose orientations count as 0 too.
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * 把位图顺时针旋转 degree 度；角度为 0 或位图为 null 时原样返回。
	 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		// The modulo also passes 360 and -360 through unchanged; negative angles turn
		// counter-clockwise.
		if (bm == null || degree % 360 == 0) {
			return bm;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		if (rotated != bm) {
			bm.recycle();
		}
		return rotated;
	}

	/**
	 * 把位图以 JPEG 写到 path。
	 */
	public static void bitmapToFile(String path, Bitmap bm) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			Util.LogE("保存图片失败：" + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
