/*
 * Stand-in for the ad service, which is not rebuilt: no banner and no interstitial are shown.
 * showWallAdd still finishes the activity when asked, since DeformScreen leaves the screen
 * through it on back.
 */
package com.calroren.prodeformerface;

import android.app.Activity;
import android.view.View;

public class AdsManager {
	public static View startAdsInView(Activity act) {
		return null;
	}

	public static void stopAdsInView(Activity act, View v) {
	}

	public static void loadWallAdd(Activity act) {
	}

	public static void showWallAdd(Activity act, boolean a, boolean finish) {
		if (finish) {
			act.finish();
		}
	}
}
