package com.calroren.prodeformerface;

import android.os.Handler;

/**
 * Saves the picture or the animation to a temp file for sending. A false return means no file
 * name could be made and no message follows. On true a worker posts messages to the handler with
 * arg1 0 to 100 as progress and 101 when done; GetTmpSavedFileName then gives the file, or null
 * when the save failed.
 */
public interface TmpSaver {
	boolean SaveTmpPhoto(Handler handler);
	boolean SaveTmpAnimation(Handler handler);
	String GetTmpSavedFileName();
}
