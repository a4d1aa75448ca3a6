package com.calroren.prodeformerface;

/**
 * Magnifies around the held point: each 100 ms tick, the centre grows by 1 / (1 - amount). A
 * negative amount shrinks it by 1 / (1 + |amount|) instead.
 */
public class ToolZoomIn extends Tool {
	protected float[] amount = {0.06f, 0.035f, 0.015f};

	public ToolZoomIn(int size, int dir, int strength) {
		super(size, dir, strength);
	}

	public boolean timed() {
		return true;
	}

	protected void cell(int[] repers, int[] toolRep, int o, int px, int py, int dx, int dy, float w) {
		float a = amount[strength] * w;
		compose(repers, toolRep, o, px, py, -dx * a, -dy * a);
	}
}
