package com.calroren.prodeformerface;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a tip as a long toast.
 */
public class ToolTip {
	public static void show(Activity act, int resId) {
		Toast.makeText(act, resId, Toast.LENGTH_LONG).show();
	}
}
