package com.calroren.prodeformerface;

import android.graphics.PointF;
import android.graphics.Rect;

/** Lifts the corners of the mouth, 0.45 eye distances either side and 1.15 below the midpoint. */
public class SmileTool implements FaceTool {
	public Rect process(float eyesDistance, PointF midPoint, int[] repers, int w, int h) {
		float r = 0.35f * eyesDistance;
		float lift = 0.12f * eyesDistance;
		float y = midPoint.y + 1.15f * eyesDistance;
		Rect rc = shift(midPoint.x - 0.45f * eyesDistance, y, r, 0, 0, lift, repers, w, h);
		rc.union(shift(midPoint.x + 0.45f * eyesDistance, y, r, 0, 0, lift, repers, w, h));
		return rc;
	}

	/**
	 * Adds a displacement of (dx, dy) pixels plus k times the way from the pixel to (cx, cy), faded
	 * as (1 - r*r/R*R)^2 to nothing at the radius R: with k alone the middle grows by 1/(1 - k), with
	 * (dx, dy) alone the picture there moves by (-dx, -dy). Returns the square around the circle,
	 * clipped to the image.
	 */
	static Rect shift(float cx, float cy, float radius, float k, float dx, float dy, int[] repers, int w, int h) {
		Rect rc = new Rect((int) Math.floor(cx - radius), (int) Math.floor(cy - radius),
				(int) Math.ceil(cx + radius) + 1, (int) Math.ceil(cy + radius) + 1);
		if (!rc.intersect(0, 0, w, h))
			return new Rect();
		for (int y = rc.top; y < rc.bottom; y++) {
			for (int x = rc.left; x < rc.right; x++) {
				float t = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (radius * radius);
				if (t < 1) {
					float f = (1 - t) * (1 - t) * 256;
					int i = (y * w + x) * 2;
					repers[i] += Math.round((dx + (cx - x) * k) * f);
					repers[i + 1] += Math.round((dy + (cy - y) * k) * f);
				}
			}
		}
		return rc;
	}
}
