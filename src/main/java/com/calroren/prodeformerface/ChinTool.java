package com.calroren.prodeformerface;

import android.graphics.PointF;
import android.graphics.Rect;

/** Stretches the chin down: the picture 1.7 eye distances below the midpoint moves down by 0.25. */
public class ChinTool implements FaceTool {
	public Rect process(float eyesDistance, PointF midPoint, int[] repers, int w, int h) {
		return SmileTool.shift(midPoint.x, midPoint.y + 1.7f * eyesDistance, 0.6f * eyesDistance,
				0, 0, -0.25f * eyesDistance, repers, w, h);
	}
}
