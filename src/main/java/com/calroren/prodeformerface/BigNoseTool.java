package com.calroren.prodeformerface;

import android.graphics.PointF;
import android.graphics.Rect;

/** Magnifies the nose, centred 0.6 eye distances below the eye midpoint. */
public class BigNoseTool implements FaceTool {
	public Rect process(float eyesDistance, PointF midPoint, int[] repers, int w, int h) {
		return magnify(midPoint.x, midPoint.y + 0.6f * eyesDistance, 0.55f * eyesDistance, 0.45f, repers, w, h);
	}

	/**
	 * Adds a magnifier around (cx, cy): a pixel at distance r samples k*(1 - r*r/R*R)^2 of the way
	 * towards the centre, so the middle grows by 1/(1 - k) and the change fades to nothing at the
	 * radius R without folding. Returns the square around the circle, clipped to the image.
	 */
	static Rect magnify(float cx, float cy, float radius, float k, int[] repers, int w, int h) {
		return SmileTool.shift(cx, cy, radius, k, 0, 0, repers, w, h);
	}
}
