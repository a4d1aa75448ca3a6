/*
 * Stand-in, in plain Java, for the native image library that the app calls through this class
 * (com.stoik.deformer.DeformerDoc, a JNI library), which can't be had. It does the same work:
 * renders the displacement field onto the image, at working size and at full size, and draws the
 * three hand-drawn effects.
 *
 * The field repers holds (dx, dy) for each working-image pixel, row by row, in 1/256 of a pixel.
 * At power p (64 is full) the result at (x, y) is src at (x + dx * p / 64 / 256, y + dy * p / 64 / 256),
 * clamped to the image. dst is often immutable; like the native code it is written regardless.
 */
package com.stoik.deformer;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class DeformerDoc {
	public static void calcImgRectInterpolate(Bitmap src, Bitmap dst, int left, int top, int right, int bottom, int[] repers, int power) {
		calcImgRect(src, dst, left, top, right, bottom, repers, power, true);
	}

	public static void calcImgRectNoInterpolate(Bitmap src, Bitmap dst, int left, int top, int right, int bottom, int[] repers, int power) {
		calcImgRect(src, dst, left, top, right, bottom, repers, power, false);
	}

	/**
	 * Writes only the rectangle, clipped to the image: bilinear samples of src, or the nearest
	 * pixel.
	 */
	private static void calcImgRect(Bitmap src, Bitmap dst, int left, int top, int right, int bottom, int[] repers, int power, boolean interpolate) {
		int w = src.getWidth();
		int h = src.getHeight();
		left = Math.max(left, 0);
		top = Math.max(top, 0);
		right = Math.min(right, w);
		bottom = Math.min(bottom, h);
		if (left >= right || top >= bottom)
			return;
		int[] in = pixels(src);
		int[] out = pixels(dst);
		float k = power / (64f * 256f);
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int i = (y * w + x) * 2;
				float fx = x + repers[i] * k;
				float fy = y + repers[i + 1] * k;
				if (interpolate)
					out[y * w + x] = bilinear(in, w, 0, 0, w, h, fx, fy);
				else
					out[y * w + x] = in[clamp(Math.round(fy), h) * w + clamp(Math.round(fx), w)];
			}
		}
		put(dst, out);
	}

	/**
	 * Renders at the full resolution of src. The working image was the centred 4:3 crop (3:4 when
	 * portrait) of src, scaled to imageWidth x imageHeight. Each full-size pixel of the crop reads
	 * the field at its place in the working image, scaled up to full-size pixels, and samples src
	 * clamped to the crop, as the working image is clamped to itself. Pixels outside the crop keep
	 * src's. progress[0] counts rows from 0 to 100. Returns 0 on success.
	 */
	public static int calcImgFullSize(Bitmap src, Bitmap dst, int[] repers, int imageWidth, int imageHeight, int power, int[] progress) {
		int W = src.getWidth();
		int H = src.getHeight();
		int k1 = 4, k2 = 3;
		if (W < H) {
			k1 = 3;
			k2 = 4;
		}
		int cw, ch;
		if (W * k2 > H * k1) {
			ch = H;
			cw = ch * k1 / k2;
		} else {
			cw = W;
			ch = cw * k2 / k1;
		}
		int ox = (W - cw) / 2;
		int oy = (H - ch) / 2;
		// Working-image pixels per full-size pixel.
		float sx = (float) imageWidth / cw;
		float sy = (float) imageHeight / ch;
		float k = power / (64f * 256f);

		int[] in = pixels(src);
		int[] out = in.clone();
		float[] d = new float[2];
		progress[0] = 0;
		for (int y = 0; y < ch; y++) {
			float wy = (y + 0.5f) * sy - 0.5f;
			for (int x = 0; x < cw; x++) {
				float wx = (x + 0.5f) * sx - 0.5f;
				field(repers, imageWidth, imageHeight, wx, wy, d);
				float fx = x + d[0] * k / sx;
				float fy = y + d[1] * k / sy;
				out[(oy + y) * W + ox + x] = bilinear(in, W, ox, oy, cw, ch, fx, fy);
			}
			progress[0] = y * 100 / ch;
		}
		put(dst, out);
		progress[0] = 100;
		return 0;
	}

	/**
	 * Three hand-drawn looks of src into dst: 0 grey pencil, 1 coloured pencil, 2 ink. Lines are
	 * drawn where a pixel is darker than its blurred surroundings, that is on the dark side of
	 * edges, five times the difference.
	 */
	public static void HandDrawNDK(Bitmap src, Bitmap dst, int type) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] in = pixels(src);
		int n = w * h;
		int[] grey = new int[n];
		for (int i = 0; i < n; i++) {
			int c = in[i];
			grey[i] = (((c >> 16) & 255) * 77 + ((c >> 8) & 255) * 150 + (c & 255) * 29) >> 8;
		}
		// The blur grows with the image, so a thumbnail and a full-size picture look alike.
		int r = Math.max(1, Math.min(w, h) / 100);
		int[] blur = boxBlur(grey, w, h, r);
		int[][] colour = new int[3][];
		if (type == 1) {
			// The coloured pencil fills with the picture's colours softened by a wider blur.
			for (int k = 0; k < 3; k++) {
				int[] ch = new int[n];
				for (int i = 0; i < n; i++)
					ch[i] = (in[i] >> (16 - 8 * k)) & 255;
				colour[k] = boxBlur(ch, w, h, 2 * r);
			}
		}
		int[] out = new int[n];
		for (int i = 0; i < n; i++) {
			int line = Math.max(0, Math.min(255, (blur[i] - grey[i]) * 5));
			int paper = 255 - line;
			if (type == 0) {
				// Grey shading under the lines, from a third dark to white.
				int v = paper * (96 + grey[i] * 5 / 8) / 255;
				out[i] = 0xff000000 | v << 16 | v << 8 | v;
			} else if (type == 1) {
				int res = 0xff000000;
				for (int k = 0; k < 3; k++)
					res |= (paper * (128 + colour[k][i] / 2) / 255) << (16 - 8 * k);
				out[i] = res;
			} else {
				// Ink: black lines and black shadows on white paper.
				out[i] = (line > 40 || grey[i] < 64) ? 0xff000000 : 0xffffffff;
			}
		}
		put(dst, out);
	}

	private static int[] pixels(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int[] px = new int[w * h];
		bm.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	/**
	 * Writes all of pix into dst. setPixels refuses an immutable bitmap, so the pixels go through
	 * a mutable bitmap of the same config and then its bytes are copied in, which works for both.
	 */
	private static void put(Bitmap dst, int[] pix) {
		int w = dst.getWidth();
		int h = dst.getHeight();
		Bitmap tmp = Bitmap.createBitmap(w, h, dst.getConfig());
		tmp.setPixels(pix, 0, w, 0, 0, w, h);
		ByteBuffer buf = ByteBuffer.allocate(tmp.getByteCount());
		tmp.copyPixelsToBuffer(buf);
		tmp.recycle();
		buf.rewind();
		dst.copyPixelsFromBuffer(buf);
	}

	private static int clamp(int v, int size) {
		return v < 0 ? 0 : (v >= size ? size - 1 : v);
	}

	/**
	 * Bilinear colour at (fx, fy) of the w x h window at (x0, y0) of an image stride pixels wide,
	 * clamped to the window.
	 */
	private static int bilinear(int[] pix, int stride, int x0, int y0, int w, int h, float fx, float fy) {
		fx = Math.max(0, Math.min(w - 1, fx));
		fy = Math.max(0, Math.min(h - 1, fy));
		int xa = (int) fx;
		int ya = (int) fy;
		int xb = Math.min(xa + 1, w - 1);
		int yb = Math.min(ya + 1, h - 1);
		float ax = fx - xa;
		float ay = fy - ya;
		int c00 = pix[(y0 + ya) * stride + x0 + xa];
		int c01 = pix[(y0 + ya) * stride + x0 + xb];
		int c10 = pix[(y0 + yb) * stride + x0 + xa];
		int c11 = pix[(y0 + yb) * stride + x0 + xb];
		int res = 0xff000000;
		for (int shift = 0; shift < 24; shift += 8) {
			float v = (((c00 >> shift) & 255) * (1 - ax) + ((c01 >> shift) & 255) * ax) * (1 - ay)
					+ (((c10 >> shift) & 255) * (1 - ax) + ((c11 >> shift) & 255) * ax) * ay;
			res |= Math.min(255, Math.round(v)) << shift;
		}
		return res;
	}

	/** Bilinear displacement at working-image point (fx, fy), clamped to the image, into d. */
	private static void field(int[] repers, int w, int h, float fx, float fy, float[] d) {
		fx = Math.max(0, Math.min(w - 1, fx));
		fy = Math.max(0, Math.min(h - 1, fy));
		int xa = (int) fx;
		int ya = (int) fy;
		int xb = Math.min(xa + 1, w - 1);
		int yb = Math.min(ya + 1, h - 1);
		float ax = fx - xa;
		float ay = fy - ya;
		for (int c = 0; c < 2; c++) {
			d[c] = (repers[(ya * w + xa) * 2 + c] * (1 - ax) + repers[(ya * w + xb) * 2 + c] * ax) * (1 - ay)
					+ (repers[(yb * w + xa) * 2 + c] * (1 - ax) + repers[(yb * w + xb) * 2 + c] * ax) * ay;
		}
	}

	/** A box blur of radius r, one pass along the rows and one down the columns, clamped at the edges. */
	private static int[] boxBlur(int[] v, int w, int h, int r) {
		int[] tmp = new int[w * h];
		int[] res = new int[w * h];
		int n = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int sum = 0;
			for (int i = -r; i <= r; i++)
				sum += v[y * w + clamp(i, w)];
			for (int x = 0; x < w; x++) {
				tmp[y * w + x] = sum / n;
				sum += v[y * w + clamp(x + r + 1, w)] - v[y * w + clamp(x - r, w)];
			}
		}
		for (int x = 0; x < w; x++) {
			int sum = 0;
			for (int i = -r; i <= r; i++)
				sum += tmp[clamp(i, h) * w + x];
			for (int y = 0; y < h; y++) {
				res[y * w + x] = sum / n;
				sum += tmp[clamp(y + r + 1, h) * w + x] - tmp[clamp(y - r, h) * w + x];
			}
		}
		return res;
	}
}
