/*
 * Host stand-in for the phone's face detector. Under Robolectric android.media.FaceDetector has an
 * empty native part and finds no face; this shadow replaces only that native part, with a plain rule:
 * one face on any bitmap, placed where DeformerDoc.createTemplateIcon places its face: eye midpoint at
 * 50% of the width and 46% of the height, eye distance 28% of the width. It refuses what the phone's
 * refuses: FaceDetector's own Java still rejects a bitmap that is not of the detector's size, and
 * detection here rejects one that is not RGB_565.
 */
package com.calroren.prodeformerface.host;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	private int width;
	private int height;

	@Implementation
	protected int fft_initialize(int width, int height, int maxFaces) {
		this.width = width;
		this.height = height;
		return 0;
	}

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		if (bitmap.getConfig() != Bitmap.Config.RGB_565)
			throw new IllegalArgumentException("bitmap must be RGB_565");
		return 1;
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		ReflectionHelpers.setField(face, "mConfidence", 0.5f);
		ReflectionHelpers.setField(face, "mMidPointX", 0.5f * width);
		ReflectionHelpers.setField(face, "mMidPointY", 0.46f * height);
		ReflectionHelpers.setField(face, "mEyesDist", 0.28f * width);
	}
}
