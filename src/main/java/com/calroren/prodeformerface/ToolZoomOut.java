package com.calroren.prodeformerface;

/**
 * Shrinks around the held point: the magnify of ToolZoomIn with negative amounts.
 */
public class ToolZoomOut extends ToolZoomIn {
	public ToolZoomOut(int size, int dir, int strength) {
		super(size, dir, strength);
		amount = new float[] {-0.06f, -0.035f, -0.015f};
	}
}
