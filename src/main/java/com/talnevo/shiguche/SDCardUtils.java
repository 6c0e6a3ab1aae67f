/*
 * Reports whether external storage is mounted and has more than 20 MB free. When it does, it
 * creates a fixed directory there.
 */
package com.talnevo.shiguche;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SDCardUtils {
	// 判断手机内存卡是否可用，且剩余空间是否大于20MB
	public static boolean isSdCard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(path.getPath());
			long blockSize = statfs.getBlockSize();
			long blockCount = statfs.getBlockCount();
			long availableBlocks = statfs.getAvailableBlocks();
			// Example: with 4096-byte blocks, more than 5120 available blocks are needed, since
			// 5120 × 4096 is exactly 20,971,520 bytes.
			if (availableBlocks*blockSize > 20*1024*1024) {
				FileUtils fileUtil = new FileUtils();
				if (!fileUtil.isFileExist("bstlicai")) {
					fileUtil.createSDDir("bstlicai");
				}
				return true;	
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
