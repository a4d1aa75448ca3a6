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
		Rect rc = new Rect((int) Math.floor(cx - radius), (int) Math.floor(cy - radius),
				(int) Math.ceil(cx + radius) + 1, (int) Math.ceil(cy + radius) + 1);
		if (!rc.intersect(0, 0, w, h))
			return new Rect();
		for (int y = rc.top; y < rc.bottom; y++) {
			for (int x = rc.left; x < rc.right; x++) {
				float t = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (radius * radius);
				if (t < 1) {
					float f = k * (1 - t) * (1 - t) * 256;
					int i = (y * w + x) * 2;
					repers[i] += Math.round((cx - x) * f);
					repers[i + 1] += Math.round((cy - y) * f);
				}
			}
		}
		return rc;
	}
}
