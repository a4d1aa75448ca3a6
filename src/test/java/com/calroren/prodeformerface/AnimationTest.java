package com.calroren.prodeformerface;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.calroren.prodeformerface.host.PhoneHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/** Save > animation: an MP4 from API 18, a GIF below it and through saveAnimatedGif. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
	static final int FRAME = 1280 * 720 * 3 / 2;
	private DeformScreen s;
	private DeformerDoc doc;

	@Before
	public void deform() throws Exception {
		s = AppFixture.open();
		doc = AppFixture.doc();
		AppFixture.drag(100, 120, 160, 120, 10);
	}

	/** Picks "Save animation" in the save dialog, optionally presses back on its progress, and waits. */
	private byte[] saveFromDialog(boolean back) throws Exception {
		AppFixture.click(s, R.id.next);
		AppFixture.click(s, R.id.save);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 1, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		if (back)
			progress.onBackPressed();
		for (int i = 0; i < 600 && progress.isShowing(); i++)
			PhoneHost.idle(100);
		assertFalse(progress.isShowing());
		File dir = new File(Environment.getExternalStorageDirectory(), "Deformer2/" + s.getString(R.string.albumname));
		return Files.readAllBytes(dir.listFiles()[0].toPath());
	}

	@Test
	public void savedAnimationHoldsTheDocumentFrames() throws Exception {
		// Under the pass-through codec the file is the 30 YUV 4:2:0 frames.
		byte[] mp4 = saveFromDialog(false);
		assertEquals(30 * FRAME, mp4.length);
		for (int f = 1; f < 30; f++)
			assertNotEquals(ByteBuffer.wrap(mp4, (f - 1) * FRAME, FRAME), ByteBuffer.wrap(mp4, f * FRAME, FRAME));

		// The last frame is the deformed 320x240 image, fitted x3 between 160-pixel black bars.
		Bitmap cur = doc.getCurBitmap();
		assertEquals(240, cur.getHeight());
		long err = 0;
		for (int y = 0; y < 240; y += 4)
			for (int x = 0; x < 320; x += 4) {
				int c = cur.getPixel(x, y);
				int luma = ((66 * (c >> 16 & 255) + 129 * (c >> 8 & 255) + 25 * (c & 255) + 128) >> 8) + 16;
				err += Math.abs(luma - (mp4[29 * FRAME + (3 * y + 1) * 1280 + 160 + 3 * x + 1] & 255));
			}
		assertTrue(err < 3 * 80 * 60);
		assertEquals(16, mp4[29 * FRAME + 1280 * 360 + 100]);

		// The codec's default 512-byte buffers cannot take a frame: false, and no file left behind.
		ShadowMediaCodec.clearCodecs();
		File none = new File(Environment.getExternalStorageDirectory(), "none.mp4");
		assertFalse(doc.saveMP4(none.getPath(), new Handler(Looper.getMainLooper())));
		assertFalse(none.exists());
	}

	@Test
	public void gifLoopsAndBackStopsIt() throws Exception {
		File gif = new File(Environment.getExternalStorageDirectory(), "a.gif");
		assertTrue(doc.saveAnimatedGif(gif.getPath(), new Handler(Looper.getMainLooper())));
		ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
		r.setInput(ImageIO.createImageInputStream(gif));
		assertEquals(19, r.getNumImages(true));
		assertEquals(320, r.read(18).getWidth());
		// Looping forever, 10 frames a second.
		String bytes = new String(Files.readAllBytes(gif.toPath()), "ISO-8859-1");
		assertTrue(bytes.contains("NETSCAPE2.0\3\1\0\0"));
		assertEquals(20, bytes.split("\u0021\u00f9\u0004.\n\0", -1).length);

		// Below API 18 the dialog saves a GIF; back stops it early, and the 1000 it ends with closes
		// the progress without the error toast.
		Field mp4 = DeformScreen.class.getDeclaredField("canSaveMP4");
		mp4.setAccessible(true);
		mp4.set(s, false);
		int toasts = ShadowToast.shownToastCount();
		String stopped = new String(saveFromDialog(true), "ISO-8859-1");
		assertTrue(stopped.split("\u0021\u00f9\u0004", -1).length < 19);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(doc.stopThreadsSignaled);
	}
}
