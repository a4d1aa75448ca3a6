package com.calroren.prodeformerface;

import static com.calroren.prodeformerface.AppFixture.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.calroren.prodeformerface.host.PhoneHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deforming by touch on DeformScreen: the tools, their sizes and strengths, undo, play, power, effects, full size. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	// The working image of a 400x300 photo is 320x240; the mid tool radius is 240 * 12 / 100 = 28.

	/** Displacement of (x, y) along axis c, in pixels. */
	private static float d(int x, int y, int c) {
		DeformerDoc doc = doc();
		return doc.repers[(y * doc.imageWidth + x) * 2 + c] / 256f;
	}

	private static boolean same(Bitmap a, Bitmap b) {
		return java.util.Arrays.equals(pixels(a), pixels(b));
	}

	@Test
	public void eachToolMovesPixelsItsWay() throws Exception {
		DeformScreen s = open();
		DeformerDoc doc = doc();
		drag(60.5f, 60.5f, 76.5f, 60.5f, 4);
		// The centre follows the finger: the end point shows what was 16 pixels back.
		assertEquals(-16, d(76, 60, 0), 0.01);
		assertEquals(0, d(76, 60, 1), 0.01);
		assertEquals(0, d(76, 100, 0), 0);
		int[] was = pixels(doc.scaledBitmap), now = pixels(doc.getCurBitmap());
		assertEquals(was[60 * 320 + 60], now[60 * 320 + 76]);
		assertNotEquals(was[60 * 320 + 76], now[60 * 320 + 76]);
		for (int i = 0; i < was.length; i++)
			if (i / 320 > 95)
				assertEquals(was[i], now[i]);

		int[] ids = {R.id.tool_zoomin, R.id.tool_zoomout, R.id.tool_rotleft, R.id.tool_rotright, R.id.tool_bomb};
		int[][] at = {{160, 60}, {260, 60}, {60, 180}, {160, 180}, {260, 180}};
		for (int t = 0; t < 5; t++) {
			click(s, ids[t]);
			hold(at[t][0], at[t][1], 500);
		}
		// Zoom in reads toward the centre, zoom out away from it; explosion much harder.
		assertTrue(d(170, 60, 0) < -0.5f && d(150, 60, 0) > 0.5f);
		assertTrue(d(270, 60, 0) > 0.5f && d(250, 60, 0) < -0.5f);
		assertTrue(d(280, 180, 0) < 3 * d(180, 60, 0));
		// Below the centre, rotate left shows what was left of it (counter-clockwise), rotate right
		// what was right of it (clockwise).
		assertTrue(d(60, 190, 0) < -0.5f && d(70, 180, 1) > 0.5f);
		assertTrue(d(160, 190, 0) > 0.5f && d(170, 180, 1) < -0.5f);

		click(s, R.id.tool_undo);
		float before = d(72, 60, 0);
		hold(72, 60, 500);
		assertTrue(Math.abs(d(72, 60, 0)) < Math.abs(before) * 0.6f);
		assertEquals(0, d(72, 120, 0), 0);
	}

	@Test
	public void sizesSetReachAndStrengthsForce() throws Exception {
		DeformScreen s = open();
		click(s, R.id.tool_zoomin);
		int[] sizes = {R.id.tool_small, R.id.tool_mid, R.id.tool_large};
		int[] radius = {14, 28, 60};
		for (int i = 0; i < 3; i++) {
			click(s, sizes[i]);
			hold(160, 120, 300);
			int reach = 0;
			while (d(160 - reach - 1, 120, 0) != 0)
				reach++;
			assertTrue(reach + " for " + radius[i], reach <= radius[i] && reach >= radius[i] - 3);
			click(s, R.id.undo);
		}
		click(s, R.id.tool_move);
		click(s, R.id.tool_mid);
		int[] strengths = {R.id.strength_h, R.id.strength_m, R.id.strength_l};
		float last = 18;
		for (int i = 0; i < 3; i++) {
			click(s, strengths[i]);
			drag(40.5f + 100 * i, 200.5f, 40.5f + 100 * i, 184.5f, 4);
			float f = d(40 + 100 * i, 184, 1);
			assertTrue(f + " at " + i, f > 0.5f && f < last - 1.5f);
			last = f;
		}
		assertEquals(16, d(40, 184, 1), 0.01);
	}

	@Test
	public void undoRedoPlayAndPower() throws Exception {
		DeformScreen s = open();
		DeformerDoc doc = doc();
		Bitmap orig = doc.scaledBitmap;
		drag(144.5f, 120.5f, 160.5f, 120.5f, 4);
		Bitmap one = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);
		drag(100.5f, 80.5f, 100.5f, 100.5f, 4);
		Bitmap two = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);
		click(s, R.id.undo);
		assertTrue(same(one, doc.getCurBitmap()));
		click(s, R.id.undo);
		assertTrue(same(orig, doc.getCurBitmap()));
		click(s, R.id.redo);
		click(s, R.id.redo);
		assertTrue(same(two, doc.getCurBitmap()));

		click(s, R.id.play);
		int changes = 0;
		Bitmap prev = two;
		for (int i = 0; i < 6; i++) {
			PhoneHost.idle(100);
			Bitmap cur = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);
			if (!same(prev, cur))
				changes++;
			prev = cur;
		}
		assertTrue(changes >= 3);
		click(s, R.id.play);
		assertTrue(same(two, doc.getCurBitmap()));

		// The end point of the first drag moved exactly 16 pixels: power 32 shows half of it.
		click(s, R.id.level);
		SeekBar bar = (SeekBar) s.findViewById(R.id.power);
		for (int p = 64; p >= 0; p -= 32) {
			s.onProgressChanged(bar, p, true);
			s.onStopTrackingTouch(bar);
			assertEquals(orig.getPixel(160 - p / 4, 120), doc.getCurBitmap().getPixel(160, 120));
		}
		assertNotEquals(orig.getPixel(144, 120), orig.getPixel(152, 120));
		assertTrue(same(orig, doc.getCurBitmap()));
	}

	@Test
	public void effectsAndFullSize() throws Exception {
		// Wider than 4:3: the working image is the centred 400x300 crop, scaled to 320x240.
		File photo = photo("wide.jpg", 500, 300);
		DeformScreen s = open(photo);
		DeformerDoc doc = doc();
		click(s, R.id.tool_large);
		click(s, R.id.tool_bomb);
		hold(160, 120, 400);
		Bitmap work = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);

		Bitmap src = doc.decodeFile(doc.initialFileName);
		int[] progress = {0};
		String out = new File(photo.getParent(), "full.jpg").getPath();
		assertTrue(doc.saveFullSize(out, src, progress));
		assertEquals(100, progress[0]);
		Bitmap full = BitmapFactory.decodeFile(out);
		assertEquals(500, full.getWidth());
		Bitmap crop = Bitmap.createScaledBitmap(Bitmap.createBitmap(full, 50, 0, 400, 300), 320, 240, true);
		// In the deformed circle the full-size result is close to the working one, not to the photo:
		// blue (the checkerboard) in 4x4 blocks, which evens out the JPEG noise.
		int near = 0, far = 0;
		for (int y = 70; y < 170; y += 4)
			for (int x = 110; x < 210; x += 4) {
				int f = 0, w = 0, o = 0;
				for (int k = 0; k < 16; k++) {
					f += crop.getPixel(x + k % 4, y + k / 4) & 255;
					w += work.getPixel(x + k % 4, y + k / 4) & 255;
					o += doc.scaledBitmap.getPixel(x + k % 4, y + k / 4) & 255;
				}
				near += Math.abs(f - w);
				far += Math.abs(f - o);
			}
		assertTrue(near + " vs " + far, near * 4 < far);
		assertEquals(full.getPixel(10, 150) >> 8 & 255, src.getPixel(10, 150) >> 8 & 255, 12);

		click(s, R.id.next);
		int[] ids = {R.id.effectNo, R.id.effect1, R.id.effect2, R.id.effect3};
		Bitmap[] looks = new Bitmap[4];
		for (int i = 0; i < 4; i++) {
			click(s, ids[i]);
			looks[i] = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);
		}
		assertTrue(same(work, looks[0]));
		for (int i = 0; i < 4; i++)
			for (int j = i + 1; j < 4; j++)
				assertFalse(i + " " + j, same(looks[i], looks[j]));
		// The effect goes into the full-size picture too.
		assertTrue(doc.saveFullSize(out, src, progress));
		assertNotEquals(BitmapFactory.decodeFile(out).getPixel(10, 150), full.getPixel(10, 150));
	}

	@Test
	public void strokesLeavingTheImageAndSecondFinger() throws Exception {
		DeformScreen s = open();
		DeformerDoc doc = doc();
		// Along the left edge and out of the bottom: points inside still move, the rest is ignored.
		drag(3.5f, 100.5f, 3.5f, 116.5f, 4);
		assertEquals(-16, d(3, 116, 1), 0.01);
		drag(300.5f, 220.5f, 330.5f, 260.5f, 6);
		assertTrue(d(306, 228, 1) < -1);
		click(s, R.id.tool_bomb);
		hold(0, 0, 300);
		assertTrue(d(10, 0, 0) < -0.5f);

		// Two fingers each drag their own area.
		click(s, R.id.tool_move);
		touch(MotionEvent.ACTION_DOWN, 100.5f, 60.5f);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100.5f, 60.5f, 220.5f, 60.5f);
		for (int i = 1; i <= 4; i++)
			touch(MotionEvent.ACTION_MOVE, 100.5f, 60.5f + 4 * i, 220.5f, 60.5f + 4 * i);
		drain();
		assertEquals(-16, d(100, 76, 1), 0.01);
		assertEquals(-16, d(220, 76, 1), 0.01);
		// The first finger lifts: the second becomes pointer 0, which is no drag from the first.
		touch(MotionEvent.ACTION_POINTER_UP, 100.5f, 76.5f, 220.5f, 76.5f);
		touch(MotionEvent.ACTION_MOVE, 220.5f, 76.5f);
		drain();
		assertEquals(0, d(220, 76, 0), 0.5);
		touch(MotionEvent.ACTION_MOVE, 220.5f, 84.5f);
		touch(MotionEvent.ACTION_UP, 220.5f, 84.5f);
		drain();
		assertEquals(-24, d(220, 84, 1), 0.01);
	}
}
