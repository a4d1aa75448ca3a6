package com.calroren.prodeformerface;

/**
 * Brings the displacements under the held point back toward zero: each 100 ms tick keeps
 * 1 - amount of them at the centre.
 */
public class ToolUndo extends Tool {
	private static final float[] AMOUNT = {0.3f, 0.15f, 0.06f};

	public ToolUndo(int size, int dir, int strength) {
		super(size, dir, strength);
	}

	public boolean timed() {
		return true;
	}

	protected void cell(int[] repers, int[] toolRep, int o, int px, int py, int dx, int dy, float w) {
		float keep = 1 - AMOUNT[strength] * w;
		compose(repers, toolRep, o, px, py, 0, 0);
		toolRep[o] = Math.round(toolRep[o] * keep);
		toolRep[o + 1] = Math.round(toolRep[o + 1] * keep);
	}
}
