/*
 * Calls DeformerDoc directly on a fresh document, with no screen in between: decoding a photo with
 * EXIF rotation and a pixel budget, loading from a resource, from assets and from a project file,
 * and writing a project that a second document then reads back. Each test first prepares the host
 * and starts StartActivity, whose context the resource and asset loads are given.
 */
package com.calroren.prodeformerface;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.calroren.prodeformerface.host.PhoneHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DeformerDoc calls that no screen makes. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
	private StartActivity act;
	private DeformerDoc doc;

	@Before
	public void start() {
		PhoneHost.prepare();
		// The activity is kept only as the context for loadImage and loadImageFromAssets; the
		// document under test is a separate new DeformerDoc, not the one the activity uses.
		act = PhoneHost.start(new Intent(Intent.ACTION_MAIN));
		doc = new DeformerDoc();
	}

	@Test
	public void decodeFileTurnsShrinksAndRefuses() throws Exception {
		File turned = AppFixture.photo("turned.jpg", 200, 100);
		ExifInterface exif = new ExifInterface(turned.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// With the 90-degree orientation tag, the 200x100 JPEG should come back turned to 100x200.
		Bitmap bm = doc.decodeFile(turned.getPath());
		assertEquals(100, bm.getWidth());
		assertEquals(200, bm.getHeight());
		assertEquals(Bitmap.Config.RGB_565, bm.getConfig());

		// The memory class here is 16, a budget of 1228800 pixels: 2600x1950 decodes at half size.
		bm = doc.decodeFile(AppFixture.photo("large.jpg", 2600, 1950).getPath());
		assertEquals(1300, bm.getWidth());
		assertEquals(975, bm.getHeight());

		// A text file with a picture's extension: decodeFile should give null and loadImage false,
		// not throw.
		File text = new File(turned.getParent(), "notes.jpg");
		FileOutputStream out = new FileOutputStream(text);
		out.write("not a picture".getBytes());
		out.close();
		assertNull(doc.decodeFile(text.getPath()));
		assertFalse(doc.loadImage(text.getPath()));
	}

	@Test
	public void loadsFromResourceAndAssets() {
		// Loaded after a project, the resource becomes the working image: 200x200 cropped to 4:3.
		assertTrue(doc.readFromFile(doc.getDeformationsPath() + "/sample1" + DeformerDoc.FTYPE));
		assertTrue(doc.loadImage(act, R.drawable.template_icon));
		assertEquals(200, doc.imageWidthInitial);
		// Scaling into 100x100 keeps the 4:3 crop, so 100 wide gives 75 high.
		doc.scaleBitmap(100, 100, false, false);
		assertEquals(100, doc.imageWidth);
		assertEquals(75, doc.imageHeight);
		assertFalse(doc.patchBaba());

		assertTrue(doc.loadImageFromAssets(act, "sample_woman.jpg"));
		assertEquals(360, doc.imageWidthInitial);
		assertTrue(doc.patchBaba());
		assertFalse(doc.loadImageFromAssets(act, "missing.jpg"));
	}

	@Test
	public void projectWrittenReadsBack() throws Exception {
		assertTrue(doc.loadImage(AppFixture.photo("p.jpg", 400, 300).getPath()));
		doc.scaleBitmap(320, 320, false, true);
		// Every seventh entry gets a value from -250 to 249, so a read that drops or shifts
		// entries would not match.
		for (int i = 0; i < doc.repers.length; i += 7)
			doc.repers[i] = i % 500 - 250;
		doc.setPowerPercent(40);
		// The project is named sample, which is the file the second document's loadSample is
		// expected to read.
		String path = doc.getDeformationsPath() + "/sample" + DeformerDoc.FTYPE;
		assertTrue(doc.writeToFile(path));

		DeformerDoc read = new DeformerDoc();
		assertTrue(read.loadSample());
		assertEquals(320, read.imageWidth);
		assertEquals(240, read.imageHeight);
		assertEquals(40, read.getPower());
		assertArrayEquals(doc.repers, read.repers);
		assertTrue(read.canUndo());

		Bitmap[] bms = new Bitmap[2];
		// readBitmaps fills both array slots from the project, each at the 320x240 working size; a
		// path with no file gives false.
		assertTrue(DeformerDoc.readBitmaps(path, bms));
		assertEquals(320, bms[0].getWidth());
		assertEquals(240, bms[1].getHeight());
		assertFalse(DeformerDoc.readBitmaps(path + ".none", bms));

		// A save that cannot write, here to a file that stands where the folder was, keeps the work unsaved.
		doc.presetNose();
		File dir = new File(doc.getDeformationsPath());
		for (File f : dir.listFiles())
			f.delete();
		// The folder can be deleted only once it is empty, hence the loop; the && fails the test
		// if either the delete or the file creation does not happen.
		assertTrue(dir.delete() && dir.createNewFile());
		doc.saveDeformation();
		assertTrue(doc.isModified());
	}
}
