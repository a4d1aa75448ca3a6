package com.calroren.prodeformerface;

/**
 * Bursts the held point outward: the magnify of ToolZoomIn, five times as strong per tick.
 */
public class ToolExplosion extends ToolZoomIn {
	public ToolExplosion(int size, int dir, int strength) {
		super(size, dir, strength);
		amount = new float[] {0.3f, 0.18f, 0.075f};
	}
}
