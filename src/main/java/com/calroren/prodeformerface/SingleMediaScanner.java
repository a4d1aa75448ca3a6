package com.calroren.prodeformerface;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner add one saved file to the gallery. MediaScannerConnection.scanFile
 * connects, scans and disconnects when the scan completes.
 */
public class SingleMediaScanner {
	public SingleMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
