package com.calroren.prodeformerface;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * A preset for one face, placed by its eye distance and eye midpoint. It adds its displacement to
 * repers (two ints per pixel, row by row, in 1/256 pixel; the result at (x, y) shows the source at
 * (x + dx, y + dy)), so presets stack, and returns the rectangle it changed, clipped to the image.
 */
public interface FaceTool {
	Rect process(float eyesDistance, PointF midPoint, int[] repers, int w, int h);
}
