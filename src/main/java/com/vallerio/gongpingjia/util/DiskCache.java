/*
 * Singleton file cache in which each key or URL maps to one file, named by Util.hashUrl, in
 * Util.getCacheDir. It stores raw streams, PNG bitmaps or Java-serialized objects and reads them
 * back through getInputStream or get. The constructor runs smartFree once to prune old files; if
 * the cache directory throws IOException, isEnabled stays false and every method then does nothing
 * or returns false or null.
 */
package com.vallerio.gongpingjia.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.vallerio.gongpingjia.cc.Const;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class DiskCache implements ICache {
	
	 /**
	  * Created when the class loads, so the constructor and its pruning run once per process.
	  */
	 static DiskCache diskCache = new DiskCache();
	 
	 public static DiskCache getInstance(){
		 return diskCache;
	 }
	 /**
	  * Cleared only by the constructor's IOException path and never set again.
	  */
	 boolean isEnabled = true;
	 
	 public boolean exists(String url) {
	     // Checking isEnabled first avoids calling exists on the null that getFile returns when
	     // disabled.
	     return isEnabled && getFile(url).exists();
	 }

	 /**
	  * cleanup deletes files of this many bytes or fewer.
	  */
	 private static final int MIN_FILE_SIZE_IN_BYTES = 100;

	 File mStorageDirectory;

	 private DiskCache() {
	        try {
	            mStorageDirectory = new File(Util.getCacheDir());
	            Log.d(this.toString(), "Path:" + mStorageDirectory.getAbsolutePath());
	            smartFree();
	        } catch (IOException e) {
	            Log.d(this.toString(), "No Disk or disk error");
	            isEnabled = false;
	        }
	    }

	 
	 public File getFile(String url) {
	     if (!isEnabled) return null;
	     // The same key always hashes to the same file, so each store overwrites the earlier
	     // entry.
	     String filename = Util.hashUrl(url);
	     return new File(mStorageDirectory.getAbsolutePath() + File.separator + filename);
	 }

	    public InputStream getInputStream(String url) throws IOException {
	        if (!isEnabled) return null;
	        // Throws FileNotFoundException when nothing is cached; check exists first.
	        return new FileInputStream(getFile(url));
	    }

	    public void store(String key, Object value) {
	        // Null values are never written, so a null from get always means missing or
	        // unreadable.
	        if (!isEnabled || value == null) {
	            return;
	        }
	        ObjectOutputStream output = null;
	        try {
	            File f = getFile(key);
	            // The value must be Serializable, or writeObject throws and the error is only
	            // logged.
	            output = new ObjectOutputStream(new FileOutputStream(f));
	            output.writeObject(value);
	        } catch (Exception e) {
	            Log.e(this.toString(), "缓存对象到SD卡错误", e);
	        } finally {
	            if (output != null) {
	                try {
	                    output.close();
	                } catch (Exception e) {
	                }
	            }
	        }
	    }

	    public Object get(String key) {
	        if (!isEnabled) {
	            return null;
	        }
	        ObjectInputStream input = null;
	        try {
	            File f = getFile(key);
	            input = new ObjectInputStream(new FileInputStream(f));
	            // Any failure, such as a missing file or data that no longer deserializes, falls
	            // through to return null.
	            return input.readObject();
	        } catch (Exception e) {
	        } finally {
	            if (input != null) {
	                try {
	                    input.close();
	                } catch (Exception e) {
	                }
	            }
	        }
	        return null;
	    }

	 public void store(String url, InputStream input) {
	     if (!isEnabled) return;
	     BufferedInputStream bufferedInput = new BufferedInputStream(input);
	     try {
	         int count = 0;
	         int nread = 0;
	         OutputStream os = new BufferedOutputStream(new FileOutputStream(getFile(url)));
	         byte[] b = new byte[2048];
	         // read returns -1 at end of stream, ending the loop after copying 2048-byte chunks.
	         while ((nread = bufferedInput.read(b)) > 0) {
	             os.write(b, 0, nread);
	             count += nread;
	         }
	         os.close();
	     } catch (IOException ex) {
	         // 写入中断：删去不完整的文件，免得之后被当作有效缓存
	         getFile(url).delete();
	     }
	 }
	 
	 /**
	     * 保存图片
	     */
	    public void store(String url, Bitmap data) {
	        if (isEnabled) {
	            OutputStream output = null;
	            try {
	                File file = getFile(url);
	                output = new FileOutputStream(file);
	                // PNG is lossless, so the quality of 100 has no effect.
	                if (data.compress(Bitmap.CompressFormat.PNG, 100, output)) {
	                    output.flush();
	                    output.close();
	                } else {
	                    // 压缩或写入失败：删去不完整的文件
	                    file.delete();
	                }
	            } catch (IOException e) {
	                // 写入失败：删去不完整的文件
	                getFile(url).delete();
	            } finally {
	                if (output != null) {
	                    try {
	                        output.close();
	                    } catch (Exception e) {

	                    }
	                }
	            }
	        }
	    }

	 public void invalidate(String url) {
	     if (!isEnabled) return;
	     // Deleting a file that does not exist just returns false.
	     getFile(url).delete();
	 }

	 public void cleanup() {
	     if (!isEnabled) return;
	     String[] dirListing = mStorageDirectory.list();
	     // list returns null when the directory is missing or cannot be read.
	     if (dirListing == null) return;
	     for (int i = 0; i < dirListing.length; i++) {
	         File f = new File(mStorageDirectory, dirListing[i]);
	         // An empty file left by an interrupted write is among those removed.
	         if (f.length() <= MIN_FILE_SIZE_IN_BYTES) {
	             f.delete();
	         }
	     }
	 }
	 /**
	  * Sorts by ascending lastModified, oldest first, so smartFree deletes from the front.
	  */
	 private class FileLastModifSort implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified()) {
                        return 1;
                } else if (o1.lastModified() == o2.lastModified()) {
                        return 0;
                } else {
                        return -1;
                }
        }

}
	 
	/** 清理缓存 */  
    public void smartFree() { 
    	if (!isEnabled) return;
        //获取目录下的文件数组  
        File[] files = mStorageDirectory.listFiles();  
        // Under 500 files nothing is pruned, whatever their total size or the free space.
        if (files == null||(files.length <500)){
        	return;
        }
    	int dirSize = 0;  
        for (int i = 0; i < files.length; i++) {      
            //计算文件夹的大小  
            dirSize += files[i].length();  
        }  
          
        //清理判断：缓存超过500MB或SD卡剩余空间不足10MB  
        if (dirSize> Const.MAX_CACHE_SIZE || Const.MIN_AVAILABLE_CACHE_SIZE > freeSpaceOnSd()) {  
            //清理40%的文件  
            int removeFactor = (int) ((0.4 * files.length) + 1);  
              
            //根据最后修改时间，升序排列集合。越早的排在前面  
            Arrays.sort(files, new FileLastModifSort());  
            Log.i("ImageFileCache", "清理缓存文件");  
              
            //删除最旧的文件  
            for (int i = 0; i < removeFactor; i++) {      
                files[i].delete();  
            }  
        }  
    }  
      
    //计算sdcard上的剩余空间（字节）  
    private int freeSpaceOnSd() {  
        // Free space is measured at the external storage root, whatever volume mStorageDirectory
        // is on.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()  
                .getPath());  
        double sdFreeSize = (double) stat.getAvailableBlocks() * stat  
                .getBlockSize();  
        return (int) sdFreeSize;  
    }
}
