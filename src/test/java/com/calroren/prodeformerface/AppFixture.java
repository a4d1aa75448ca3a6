package com.calroren.prodeformerface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calroren.prodeformerface.host.PhoneHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Shared by the tests: opens a photo the way the app does (shared to StartActivity, which starts
 * DeformScreen), and touches the photo through the view in working-image pixels.
 */
class AppFixture {
	/** A w x h JPEG on external storage with gradients and an 8-pixel checkerboard, so moves show. */
	static File photo(String name, int w, int h) throws Exception {
		PhoneHost.prepare();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bm.setPixel(x, y, 0xff000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | ((x / 8 + y / 8) % 2) * 255);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** Mounts storage, and leaves the send mode that an earlier test's screen kept in its static. */
	static void reset() throws Exception {
		PhoneHost.prepare();
		Field send = DeformScreen.class.getDeclaredField("sendMode");
		send.setAccessible(true);
		send.set(null, false);
	}

	/** Shares the photo to a new StartActivity and returns the DeformScreen it starts, loaded. */
	static DeformScreen open(File photo) throws Exception {
		reset();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		return PhoneHost.follow(PhoneHost.start(intent));
	}

	static DeformScreen open() throws Exception {
		return open(photo("photo.jpg", 400, 300));
	}

	static DeformerDoc doc() {
		return StartActivity.deformerDoc;
	}

	static int[] pixels(Bitmap bm) {
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return px;
	}

	static void click(DeformScreen s, int id) {
		s.findViewById(id).performClick();
		PhoneHost.idle(0);
	}

	/** Maps working-image pixels to view coordinates through the view's image matrix. */
	static float[] toView(float... xy) {
		DeformScreenView v = DeformScreen.imageView;
		Drawable d = v.getDrawable();
		float scale = d.getIntrinsicWidth() / (float) doc().imageWidth;
		Matrix m = new Matrix(v.getImageMatrix());
		m.preScale(scale, scale);
		float[] pts = xy.clone();
		m.mapPoints(pts);
		for (int i = 0; i < pts.length; i += 2) {
			pts[i] += v.getPaddingLeft();
			pts[i + 1] += v.getPaddingTop();
		}
		return pts;
	}

	/** Sends one touch event to the photo; xy holds one (x, y) image point per finger. */
	static void touch(int action, float... xy) {
		float[] pts = toView(xy);
		int n = pts.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pts[2 * i];
			coords[i].y = pts[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		DeformScreen.imageView.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A one-finger drag from (x0, y0) to (x1, y1) in steps, then waits until the document applied it. */
	static void drag(float x0, float y0, float x1, float y1, int steps) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		touch(MotionEvent.ACTION_UP, x1, y1);
		drain();
	}

	/** Holds one finger still at (x, y) for ms milliseconds, the time that timed tools work. */
	static void hold(float x, float y, long ms) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x, y);
		Thread.sleep(ms);
		touch(MotionEvent.ACTION_UP, x, y);
		PhoneHost.idle(0);
	}

	/** Waits until the document's mouse thread has applied every queued move, then restarts it. */
	static void drain() throws Exception {
		DeformerDoc doc = doc();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			synchronized (doc) {
				if (doc.mouseEvents.isEmpty())
					break;
			}
			Thread.sleep(10);
		}
		Thread worker = doc.mouseThread;
		doc.pause();
		while (worker.isAlive() && System.currentTimeMillis() < end) {
			synchronized (doc) {
				doc.notifyAll();
			}
			worker.join(50);
		}
		doc.resume();
		PhoneHost.idle(0);
	}
}
