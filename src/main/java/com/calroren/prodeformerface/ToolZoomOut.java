package com.calroren.prodeformerface;

/**
 * Shrinks around the held point: each 100 ms tick, the centre shrinks by 1 / (1 + amount).
 */
public class ToolZoomOut extends Tool {
	private static final float[] AMOUNT = {0.06f, 0.035f, 0.015f};

	public ToolZoomOut(int size, int dir, int strength) {
		super(size, dir, strength);
	}

	public boolean timed() {
		return true;
	}

	protected void cell(int[] repers, int[] toolRep, int o, int px, int py, int dx, int dy, float w) {
		float a = AMOUNT[strength] * w;
		compose(repers, toolRep, o, px, py, dx * a, dy * a);
	}
}
