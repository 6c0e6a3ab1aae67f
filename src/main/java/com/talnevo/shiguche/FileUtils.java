/*
 * Checks for and creates paths relative to the external storage root, which is resolved once when
 * each instance is constructed.
 */
package com.talnevo.shiguche;

import android.os.Environment;

import java.io.File;

public class FileUtils {
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";

	public boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}
	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();
		return dir;
	}
}
