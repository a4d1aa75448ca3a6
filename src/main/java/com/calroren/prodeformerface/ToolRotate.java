package com.calroren.prodeformerface;

/**
 * Twists the area around the held point: each 100 ms tick, the centre turns by the angle, less
 * toward the radius. With y pointing down, dir +1 turns the picture clockwise on screen (right)
 * and -1 counter-clockwise (left).
 */
public class ToolRotate extends Tool {
	private static final float[] ANGLE = {0.08f, 0.045f, 0.02f};

	public ToolRotate(int size, int dir, int strength) {
		super(size, dir, strength);
	}

	public boolean timed() {
		return true;
	}

	protected void cell(int[] repers, int[] toolRep, int o, int px, int py, int dx, int dy, float w) {
		// The result at a point shows what was at that point turned back by the angle.
		double a = -dir * ANGLE[strength] * w;
		float cos = (float) Math.cos(a);
		float sin = (float) Math.sin(a);
		float rx = dx * cos - dy * sin;
		float ry = dx * sin + dy * cos;
		compose(repers, toolRep, o, px, py, rx - dx, ry - dy);
	}
}
