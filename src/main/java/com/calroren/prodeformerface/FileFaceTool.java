/*
 * A face template read from the asset templates/<name>.msk. The format is plain text: numbers
 * (decimals, no exponent) separated by white space, with '#' starting a comment to the end of the
 * line.
 *   n side          n grid nodes a side (2 or more), over a square of side eye distances centred
 *                   on the eye midpoint
 *   dx dy ...       n*n pairs, row by row from the top, each the displacement at its node in eye
 *                   distances, as in repers: the result at the node shows the source at
 *                   node + (dx, dy)
 * Between nodes the displacement is interpolated bilinearly; outside the square nothing changes,
 * so a template keeps its border nodes at 0 0. For example "2 1  0 0 0 0 0 0 0 0" changes nothing.
 */
package com.calroren.prodeformerface;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

public class FileFaceTool implements FaceTool {
	private int n;
	private float side;
	private float[] grid;

	/** A template that cannot be read, missing or cut short, leaves the tool empty: it changes nothing. */
	public FileFaceTool(Activity act, String fileName) {
		try {
			InputStream in = act.getAssets().open("templates/" + fileName);
			try {
				StreamTokenizer st = new StreamTokenizer(new BufferedReader(new InputStreamReader(in)));
				st.commentChar('#');
				n = (int) next(st);
				side = next(st);
				float[] g = new float[n * n * 2];
				for (int i = 0; i < g.length; i++)
					g[i] = next(st);
				grid = g;
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	private static float next(StreamTokenizer st) throws IOException {
		if (st.nextToken() != StreamTokenizer.TT_NUMBER)
			throw new IOException("template ends early or holds a word");
		return (float) st.nval;
	}

	public Rect process(float eyesDistance, PointF midPoint, int[] repers, int w, int h) {
		if (grid == null)
			return new Rect();
		float size = side * eyesDistance;
		float left = midPoint.x - size / 2;
		float top = midPoint.y - size / 2;
		float step = size / (n - 1);
		Rect rc = new Rect((int) Math.floor(left), (int) Math.floor(top),
				(int) Math.ceil(left + size) + 1, (int) Math.ceil(top + size) + 1);
		if (!rc.intersect(0, 0, w, h))
			return new Rect();
		float k = eyesDistance * 256;
		for (int y = rc.top; y < rc.bottom; y++) {
			float gy = (y - top) / step;
			if (gy < 0 || gy > n - 1)
				continue;
			int j = Math.min((int) gy, n - 2);
			float fy = gy - j;
			for (int x = rc.left; x < rc.right; x++) {
				float gx = (x - left) / step;
				if (gx < 0 || gx > n - 1)
					continue;
				int i = Math.min((int) gx, n - 2);
				float fx = gx - i;
				// a is the node above and left of the pixel, b the one below it.
				int a = (j * n + i) * 2;
				int b = a + n * 2;
				int p = (y * w + x) * 2;
				for (int c = 0; c < 2; c++) {
					float v0 = grid[a + c] + (grid[a + 2 + c] - grid[a + c]) * fx;
					float v1 = grid[b + c] + (grid[b + 2 + c] - grid[b + c]) * fx;
					repers[p + c] += Math.round((v0 + (v1 - v0) * fy) * k);
				}
			}
		}
		return rc;
	}
}
