package com.calroren.prodeformerface;

/**
 * Drags the area under the finger along the finger's step since the previous point of the stroke.
 * At strength 0 the centre follows the finger exactly.
 */
public class ToolMove extends Tool {
	private static final float[] FOLLOW = {1.0f, 0.6f, 0.3f};
	private int lastX, lastY;
	private float stepX, stepY;

	public ToolMove(int size, int dir, int strength) {
		super(size, dir, strength);
	}

	/**
	 * Runs when a finger goes down and again before every step, so the step is the move since the
	 * previous call; the step of the first call is never applied. A jump wider than the radius is
	 * taken as a new touch (the first finger lifted and the second one became pointer 0), not as
	 * a drag. A step is cut to half the radius, so the dragged area cannot fold over itself.
	 */
	public void initTool(int x, int y, int imageWidth, int imageHeight) {
		super.initTool(x, y, imageWidth, imageHeight);
		int sx = x - lastX;
		int sy = y - lastY;
		if (sx * sx + sy * sy > radius * radius) {
			sx = 0;
			sy = 0;
		}
		lastX = x;
		lastY = y;
		stepX = sx;
		stepY = sy;
		float len = (float) Math.sqrt(sx * sx + sy * sy);
		if (len > radius / 2f) {
			stepX = sx * radius / 2f / len;
			stepY = sy * radius / 2f / len;
		}
	}

	public boolean timed() {
		return false;
	}

	protected void cell(int[] repers, int[] toolRep, int o, int px, int py, int dx, int dy, float w) {
		float k = FOLLOW[strength] * w;
		compose(repers, toolRep, o, px, py, -stepX * k, -stepY * k);
	}
}
