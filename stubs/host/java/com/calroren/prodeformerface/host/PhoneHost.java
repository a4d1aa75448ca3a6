/*
 * Host stand-in: the phone's part of Robolectric, shared by the start runner and the tests. It mounts
 * external storage, registers the stand-ins for the phone's hardware (a pass-through video/avc encoder
 * whose buffers hold one 1280x720 YUV 4:2:0 frame, since the phone's encoder is not rebuilt, and, through
 * robolectric.properties, ShadowFaceDetector), starts the activities the app asks for, and lets the main
 * thread run as the phone's would.
 */
package com.calroren.prodeformerface.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.calroren.prodeformerface.DeformScreen;
import com.calroren.prodeformerface.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

public class PhoneHost {
	static final int FRAME_BYTES = 1280 * 720 * 3 / 2;

	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES,
				new ShadowMediaCodec.CodecConfig.Codec() {
					public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
						out.put(in);
					}
				}));
	}

	/** Lets the main thread run what is posted to it, for up to ms milliseconds of real time. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static StartActivity start(Intent intent) {
		StartActivity act = Robolectric.buildActivity(StartActivity.class, intent).setup().visible().get();
		idle(0);
		return act;
	}

	/**
	 * Starts the DeformScreen that from asked for, shows it, and waits until the loading dialog of its
	 * face detection closes. Returns null when from started nothing.
	 */
	public static DeformScreen follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		DeformScreen screen = Robolectric.buildActivity(DeformScreen.class, next).setup().visible().get();
		long end = System.currentTimeMillis() + 20000;
		idle(50);
		Dialog d = ShadowDialog.getLatestDialog();
		while (d != null && d.isShowing() && System.currentTimeMillis() < end) {
			idle(50);
		}
		return screen;
	}
}
