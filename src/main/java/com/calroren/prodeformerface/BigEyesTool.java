package com.calroren.prodeformerface;

import android.graphics.PointF;
import android.graphics.Rect;

/** Magnifies both eyes, half an eye distance either side of the midpoint. */
public class BigEyesTool implements FaceTool {
	public Rect process(float eyesDistance, PointF midPoint, int[] repers, int w, int h) {
		float r = 0.38f * eyesDistance;
		Rect rc = BigNoseTool.magnify(midPoint.x - eyesDistance / 2, midPoint.y, r, 0.35f, repers, w, h);
		rc.union(BigNoseTool.magnify(midPoint.x + eyesDistance / 2, midPoint.y, r, 0.35f, repers, w, h));
		return rc;
	}
}
