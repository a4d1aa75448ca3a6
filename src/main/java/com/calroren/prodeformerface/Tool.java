package com.calroren.prodeformerface;

import android.graphics.Rect;

/**
 * A brush that changes the displacement field (repers: dx, dy per working-image pixel, in 1/256
 * of a pixel) in a circle around the touch point. The radius is size percent of the shorter image
 * side, matching the cursor circle. Strength 0 is the strongest and 2 the weakest.
 */
public abstract class Tool {
	protected int size;
	protected int dir;
	protected int strength;
	protected int radius;
	protected int imageWidth;
	protected int imageHeight;

	public Tool(int size, int dir, int strength) {
		this.size = size;
		this.dir = dir;
		this.strength = strength;
	}

	public void initTool(int x, int y, int imageWidth, int imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		radius = Math.min(imageWidth, imageHeight) * size / 100;
	}

	/**
	 * The work grid: dim x dim cells of (dx, dy), dim = 2 * radius + 1, centred on the point.
	 */
	public int[] allocWorkRep() {
		int dim = 2 * radius + 1;
		return new int[dim * dim * 2];
	}

	public abstract boolean timed();

	/**
	 * Nothing is held between strokes. Moves still queued when the finger lifts belong to the
	 * stroke and are applied after this.
	 */
	public void terminateTool() {
	}

	public Rect getToolRect(int x, int y) {
		return new Rect(x - radius, y - radius, x + radius + 1, y + radius + 1);
	}

	/**
	 * Fills the even columns of the even rows of toolRep with the new total displacement; the
	 * document interpolates the other cells. The weight w falls smoothly from 1 at the centre to 0
	 * at the radius: (1 - t^2)^2, t = distance / radius.
	 */
	public void apply(int[] repers, int[] toolRep, int x, int y) {
		int dim = 2 * radius + 1;
		float r2 = (float) radius * radius;
		for (int gy = 0; gy < dim; gy += 2) {
			for (int gx = 0; gx < dim; gx += 2) {
				int dx = gx - radius;
				int dy = gy - radius;
				float t = (dx * dx + dy * dy) / r2;
				float w = t < 1 ? (1 - t) * (1 - t) : 0;
				cell(repers, toolRep, (gy * dim + gx) * 2, x + dx, y + dy, dx, dy, w);
			}
		}
	}

	/**
	 * Writes the new total displacement of image point (px, py), at offset (dx, dy) from the
	 * centre with weight w, into toolRep[o] and toolRep[o + 1].
	 */
	protected abstract void cell(int[] repers, int[] toolRep, int o, int px, int py, int dx, int dy, float w);

	/**
	 * Writes the total that makes the result at (px, py) show what the result at (px + sx, py + sy)
	 * showed before, so earlier strokes are carried along. The old field is read bilinearly,
	 * clamped to the image, so points outside the image are safe.
	 */
	protected void compose(int[] repers, int[] toolRep, int o, int px, int py, float sx, float sy) {
		int w = imageWidth;
		float fx = Math.max(0, Math.min(w - 1, px + sx));
		float fy = Math.max(0, Math.min(imageHeight - 1, py + sy));
		int x0 = (int) fx;
		int y0 = (int) fy;
		int x1 = Math.min(x0 + 1, w - 1);
		int y1 = Math.min(y0 + 1, imageHeight - 1);
		float ax = fx - x0;
		float ay = fy - y0;
		int i00 = (y0 * w + x0) * 2;
		int i01 = (y0 * w + x1) * 2;
		int i10 = (y1 * w + x0) * 2;
		int i11 = (y1 * w + x1) * 2;
		for (int c = 0; c < 2; c++) {
			float v = (repers[i00 + c] * (1 - ax) + repers[i01 + c] * ax) * (1 - ay)
					+ (repers[i10 + c] * (1 - ax) + repers[i11 + c] * ax) * ay;
			toolRep[o + c] = Math.round(v + (c == 0 ? sx : sy) * 256);
		}
	}
}
