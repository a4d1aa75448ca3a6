package com.calroren.prodeformerface;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Names the temp files made for sending, in the tmp folder of Deformer2 on external storage.
 */
public class TempManager {
	/**
	 * Returns the path of a new empty file named prefix + name + a unique part + ext, or null when
	 * storage is not mounted or the folder cannot be made.
	 */
	public String getFileName(String prefix, String name, String ext) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), DeformerDoc.MAIN_FOLDER_NAME + "/tmp");
		dir.mkdirs();
		try {
			// Fails when the folder is missing.
			return File.createTempFile(prefix + name, ext, dir).getPath();
		} catch (IOException e) {
			return null;
		}
	}
}
