package com.calroren.prodeformerface;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.view.View;
import android.view.ViewGroup;

import com.calroren.prodeformerface.host.PhoneHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The face presets: the presets bar, the template, play's default, the icons and demos, no face. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
	private DeformScreen screen;
	private DeformerDoc doc;
	private int w, h;
	// The host's detector puts the face where createTemplateIcon does, on the even width it is given.
	private float mx, my, d;
	private static final FaceTool[] FOUR = { new BigNoseTool(), new BigEyesTool(), new SmileTool(), new ChinTool() };

	private void open() throws Exception {
		screen = AppFixture.open(AppFixture.photo("face.jpg", 300, 400));
		doc = AppFixture.doc();
		w = doc.imageWidth;
		h = doc.imageHeight;
		mx = 0.5f * (w & ~1);
		my = 0.46f * h;
		d = 0.28f * (w & ~1);
	}

	/** Opens the presets bar and taps preset i. */
	private void preset(int i) {
		AppFixture.click(screen, R.id.presets);
		((ViewGroup) ((ViewGroup) screen.findViewById(R.id.gallery_presets)).getChildAt(0)).getChildAt(i).performClick();
		PhoneHost.idle(0);
	}

	@Test
	public void eachPresetChangesTheImageAtItsFeature() throws Exception {
		open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.presets).getVisibility());
		// The centre of each feature in eye distances from the eye midpoint: nose, both eyes, both
		// mouth corners, chin. The changed pixels must centre there.
		float[][] centres = { { 0, 0.6f }, { 0, 0 }, { 0, 1.15f }, { 0, 1.7f } };
		for (int i = 0; i < 4; i++) {
			int[] before = AppFixture.pixels(doc.getCurBitmap());
			preset(i);
			int[] after = AppFixture.pixels(doc.getCurBitmap());
			float n = 0, sx = 0, sy = 0;
			for (int p = 0; p < after.length; p++) {
				if (after[p] != before[p]) {
					n++;
					sx += p % w;
					sy += p / w;
				}
			}
			assertTrue(n > 0.1f * d * d);
			assertEquals(mx + centres[i][0] * d, sx / n, 0.15f * d);
			assertEquals(my + centres[i][1] * d, sy / n, 0.15f * d);
		}
		assertTrue(doc.canUndo());
	}

	@Test
	public void templateDoesWhatItsFileSays() throws Exception {
		open();
		assertEquals("longface", doc.presets[4]);
		preset(4);
		String[] t = new Scanner(screen.getAssets().open("templates/longface.msk")).useDelimiter("\\A").next()
				.replaceAll("#.*", "").trim().split("\\s+");
		int n = Integer.parseInt(t[0]), checked = 0;
		float side = Float.parseFloat(t[1]) * d, step = side / (n - 1);
		// Each node inside the image holds its pair, in eye distances, as 1/256 pixels.
		for (int j = 0; j < n; j++) {
			for (int i = 0; i < n; i++) {
				int x = Math.round(mx - side / 2 + i * step), y = Math.round(my - side / 2 + j * step);
				if (x < 0 || y < 0 || x >= w || y >= h)
					continue;
				for (int c = 0; c < 2; c++)
					assertEquals(Float.parseFloat(t[2 + (j * n + i) * 2 + c]) * d * 256, doc.repers[(y * w + x) * 2 + c], 0.01f * d * 256);
				checked++;
			}
		}
		assertTrue(checked > n * n / 2);
		assertFalse(doc.zeroRepers());
	}

	@Test
	public void playOnAZeroFieldAppliesTheFourPresetsOnce() throws Exception {
		open();
		int[] expected = new int[w * h * 2];
		for (FaceTool t : FOUR)
			t.process(d, new PointF(mx, my), expected, w, h);
		for (int k = 0; k < 2; k++) {
			AppFixture.click(screen, R.id.play);
			assertTrue(doc.isOnPlay());
			assertArrayEquals(expected, doc.repers);
			AppFixture.click(screen, R.id.play);
		}
	}

	@Test
	public void firstStartRendersIconsAndDeformsTheDemos() throws Exception {
		open();
		// The icons are rendered on a thread of their own: each appears in the external cache.
		for (String name : doc.presets) {
			File f = new File(screen.getExternalCacheDir(), name + "_ico.jpg");
			for (int k = 0; k < 400 && !f.exists(); k++)
				Thread.sleep(50);
			Thread.sleep(200);
			assertEquals(200, BitmapFactory.decodeFile(f.getPath()).getWidth());
		}
		assertEquals(5, doc.presets.length);
		for (String name : new String[] { "sample1", "sample2" }) {
			DeformerDoc demo = new DeformerDoc();
			assertTrue(demo.readFromFile(demo.getDeformationsPath() + "/" + name + DeformerDoc.FTYPE));
			int[] expected = new int[demo.repers.length];
			for (FaceTool t : FOUR)
				demo.faceProcess.process(expected, demo.imageWidth, demo.imageHeight, t);
			assertArrayEquals(expected, demo.repers);
		}
	}

	@Test
	public void noFaceNoPresets() throws Exception {
		// A phone without the face library: FaceDetector's own code then finds no face.
		ReflectionHelpers.setStaticField(FaceDetector.class, "sInitialized", false);
		try {
			open();
			assertEquals(View.INVISIBLE, screen.findViewById(R.id.presets).getVisibility());
			AppFixture.click(screen, R.id.play);
			assertTrue(doc.zeroRepers());
			AppFixture.click(screen, R.id.play);
		} finally {
			ReflectionHelpers.setStaticField(FaceDetector.class, "sInitialized", true);
		}
	}

	@Test
	public void missingOrShortTemplateChangesNothing() throws Exception {
		open();
		// short.msk promises 3x3 nodes and gives two, served from its own asset archive.
		File zip = new File(screen.getCacheDir(), "short.zip");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		z.putNextEntry(new ZipEntry("assets/templates/short.msk"));
		z.write("3 1  0.1 0.1 0.1 0.1".getBytes());
		z.close();
		final AssetManager am = new AssetManager();
		am.addAssetPath(zip.getPath());
		Activity withShort = new Activity() {
			public AssetManager getAssets() {
				return am;
			}
		};
		doc.presetFile(withShort, "short.msk");
		doc.presetFile(screen, "short.msk");
		assertTrue(doc.zeroRepers());
	}
}
