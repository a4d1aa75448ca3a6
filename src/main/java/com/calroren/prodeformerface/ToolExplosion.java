package com.calroren.prodeformerface;

/**
 * Bursts the held point outward: a magnify five times as strong as ToolZoomIn per 100 ms tick.
 */
public class ToolExplosion extends Tool {
	private static final float[] AMOUNT = {0.3f, 0.18f, 0.075f};

	public ToolExplosion(int size, int dir, int strength) {
		super(size, dir, strength);
	}

	public boolean timed() {
		return true;
	}

	protected void cell(int[] repers, int[] toolRep, int o, int px, int py, int dx, int dy, float w) {
		float a = AMOUNT[strength] * w;
		compose(repers, toolRep, o, px, py, -dx * a, -dy * a);
	}
}
