/*
 * Drives StartActivity and DeformScreen under Robolectric the way a user would: starting from the
 * main intent, sharing or picking a photo, tapping projects, touching the image, and working the
 * hide, settings, about, save and send controls. Private helpers start the activity with static
 * state reset, read names from the project list, answer the gallery pick, wait for a new toast,
 * take the shown bitmap and measure the drawn cursor. PhoneHost.idle runs queued work and
 * PhoneHost.follow moves on to the DeformScreen that was started; results are checked through the
 * document in StartActivity.deformerDoc, the files written, toasts and started intents.
 */
package com.calroren.prodeformerface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calroren.prodeformerface.host.PhoneHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** StartActivity, DeformScreen's menu, save, send and back, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static ActivityController<StartActivity> start() throws Exception {
		// The reset clears the static send mode that a screen from an earlier test may have left
		// set; setup() then runs the activity through to resumed, and idle lets its posted work
		// run before the list is read.
		AppFixture.reset();
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		PhoneHost.idle(0);
		return c;
	}

	private static ListView projects(Activity a) {
		return (ListView) a.findViewById(R.id.projects);
	}

	/** Taps the project called name in the list. */
	private static void tap(Activity a, String name) {
		ListView list = projects(a);
		// The position is looked up by name, so the tests do not depend on the order in which
		// projects are listed.
		int i = Arrays.asList(names(list)).indexOf(name);
		list.performItemClick(null, i, i);
	}

	private static String[] names(ListView list) {
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = (String) list.getItemAtPosition(i);
		return names;
	}

	/** The open button, then the gallery answers with uri. */
	private static void pick(Activity a, Uri uri) {
		a.findViewById(R.id.open_photo).performClick();
		// The open button must start an ACTION_PICK intent; receiveResult then hands back the uri
		// as if the gallery had returned it.
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static File textFile(File dir, String name) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write("not a picture".getBytes());
		out.close();
		return file;
	}

	private static String toastAfter(String old) {
		long end = System.currentTimeMillis() + 60000;
		// Polls in 50 ms idle steps, for up to 60 seconds, until the latest toast text differs
		// from old; on timeout it returns whatever is latest, which may still be old, and the
		// caller's check then fails.
		while (old.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end)
			PhoneHost.idle(50);
		return ShadowToast.getTextOfLatestToast();
	}

	private static Bitmap shown() {
		return ((BitmapDrawable) DeformScreen.imageView.getDrawable()).getBitmap();
	}

	/** How far right of the view point f the red of the cursor reaches, or -1. */
	private static int redReach(float[] f) {
		View v = DeformScreen.imageView;
		// Draws the whole view into a bitmap and scans the row through f rightwards. The offset of
		// the last strongly red pixel is kept, so the result is the right edge of the red: for a
		// circle of radius 20 drawn around f it is about 20.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		int reach = -1;
		for (int d = 0; f[0] + d < bm.getWidth(); d++) {
			int p = bm.getPixel((int) f[0] + d, (int) f[1]);
			if (Color.red(p) > 150 && Color.green(p) < 100)
				reach = d;
		}
		return reach;
	}

	@Test
	public void startListsDemoProjectsWithThumbnails() throws Exception {
		ListView list = projects(start().get());
		assertArrayEquals(new String[] { "sample1", "sample2" }, names(list));
		// sample2 is upright: its long side is the height.
		View item = list.getAdapter().getView(1, null, list);
		for (int id : new int[] { R.id.before, R.id.after }) {
			Bitmap thumb = ((BitmapDrawable) ((ImageView) item.findViewById(id)).getDrawable()).getBitmap();
			assertEquals(DeformerDoc.projectPreviewSize, thumb.getHeight());
		}
	}

	@Test
	public void sharedAndPickedPhotosOpenOnDeformScreen() throws Exception {
		File shared = AppFixture.photo("shared.jpg", 400, 300);
		AppFixture.open(shared);
		assertEquals(shared.getPath(), AppFixture.doc().initialFileName);
		// assertSame: the view should show the document's current bitmap object itself, not a copy
		// of it.
		assertSame(AppFixture.doc().getCurBitmap(), shown());

		// The gallery gives a content Uri; its file comes from the DATA column.
		final File picked = AppFixture.photo("picked.jpg", 300, 400);
		StartActivity a = start().get();
		Uri uri = Uri.parse("content://gallery/images/7");
		// The fake cursor answers every column with the picked file's path, which is the DATA
		// column value the app reads.
		shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public String getString(int column) { return picked.getPath(); }
			public void close() {}
		});
		pick(a, uri);
		PhoneHost.follow(a);
		assertEquals(picked.getPath(), AppFixture.doc().initialFileName);
		assertSame(AppFixture.doc().getCurBitmap(), shown());
	}

	@Test
	public void projectOpensCursorShowsBackAsksAndSavedProjectReopens() throws Exception {
		ActivityController<StartActivity> c = start();
		// The demo was made for the screen turned sideways, so the view shows it scaled down.
		tap(c.get(), "sample1");
		DeformScreen s = PhoneHost.follow(c.get());
		DeformerDoc doc = AppFixture.doc();
		// r is the cursor radius at scale 1: half the width of the drawable made for size 1, in
		// working-image pixels.
		float x = doc.imageWidth / 2, y = doc.imageHeight / 2, r = s.createCursorDrawable(1).getIntrinsicWidth() / 2;

		// The circle is centred under the finger and scaled like the image.
		float[] f = AppFixture.toView(x, y);
		AppFixture.touch(MotionEvent.ACTION_DOWN, x, y);
		// Mapping x + r through the view gives the expected red reach in view pixels, within 3;
		// after the finger lifts, -1 means the cursor is no longer drawn.
		assertEquals(AppFixture.toView(x + r, y)[0] - f[0], redReach(f), 3);
		AppFixture.touch(MotionEvent.ACTION_UP, x, y);
		assertEquals(-1, redReach(f));
		int[] before = doc.repers.clone();
		AppFixture.drag(x, y, x + 30, y, 6);
		assertTrue(doc.isModified());
		// The stroke lands where the finger was.
		int at = ((int) y * doc.imageWidth + (int) x + 15) * 2;
		assertFalse(doc.repers[at] == before[at] && doc.repers[at + 1] == before[at + 1]);
		int[] repers = doc.repers.clone();

		s.onBackPressed();
		// With unsaved work, back should ask the asksave question; its positive button saves the
		// project and the screen then finishes.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.asksave), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PhoneHost.idle(0);
		assertTrue(s.isFinishing());

		// Pausing and resuming StartActivity makes it list projects again, so the saved
		// Deformation appears and reopens with the same field.
		c.pause().resume();
		assertTrue(Arrays.asList(names(projects(c.get()))).contains("Deformation"));
		tap(c.get(), "Deformation");
		PhoneHost.follow(c.get());
		assertArrayEquals(repers, AppFixture.doc().repers);
		assertSame(AppFixture.doc().getCurBitmap(), shown());
	}

	/** Whether d shows the picture of the drawable resource id. */
	private static boolean shows(Drawable d, int id) {
		// sameAs compares pixels, so a drawable counts as showing the resource when its bitmap
		// matches the one decoded from it.
		Bitmap res = ((BitmapDrawable) DeformScreen.imageView.getResources().getDrawable(id)).getBitmap();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(res);
	}

	/** Clicks hide and checks the edit buttons, then returns the background of the content view. */
	private static Drawable hide(DeformScreen s, int... visibility) {
		AppFixture.click(s, R.id.hide);
		// The visibility arguments are in this order: tools, undo, redo, presets, level. Whether
		// the bar counts as hidden is taken from the tools button alone, and the hide button's
		// icon must match that state.
		int[] ids = { R.id.tools, R.id.undo, R.id.redo, R.id.presets, R.id.level };
		for (int i = 0; i < ids.length; i++)
			assertEquals("button " + i, visibility[i], s.findViewById(ids[i]).getVisibility());
		boolean hidden = visibility[0] == View.INVISIBLE;
		assertTrue(shows(((ImageView) s.findViewById(R.id.hide)).getDrawable(), hidden ? R.drawable.unhide_right : R.drawable.hide_right));
		return ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0).getBackground();
	}

	@Test
	public void hideHidesEditButtonsAndShowsThoseTheDocumentAllows() throws Exception {
		DeformScreen s = AppFixture.open();
		// The drag gives undo something to undo, so undo is expected visible whenever the buttons
		// are shown.
		AppFixture.drag(160, 120, 176, 120, 4);
		int I = View.INVISIBLE, V = View.VISIBLE;
		ImageView play = (ImageView) s.findViewById(R.id.play);
		assertTrue(shows(hide(s, I, I, I, I, I), R.drawable.bakgdeform));
		// Shown again: undo and presets come back, redo stays hidden since there is nothing to redo.
		assertTrue(shows(hide(s, V, V, I, V, V), R.drawable.bakgdeform));

		PreferenceManager.getDefaultSharedPreferences(s).edit().putBoolean("darkBckg", true).commit();
		// With the darkBckg preference set, hiding leaves a transparent background and the dark
		// play icon; showing again goes back to the normal background and icon.
		Drawable dark = hide(s, I, I, I, I, I);
		assertTrue(dark instanceof ColorDrawable && ((ColorDrawable) dark).getColor() == Color.TRANSPARENT);
		assertTrue(shows(play.getDrawable(), R.drawable.play_dark));
		assertTrue(shows(hide(s, V, V, I, V, V), R.drawable.bakgdeform));
		assertTrue(shows(play.getDrawable(), R.drawable.play));
	}

	@Test
	public void settingsAreReadAgainAndAboutShowsVersion() throws Exception {
		DeformScreen s = AppFixture.open();
		shadowOf(s).clickMenuItem(R.id.settings);
		ShadowActivity.IntentForResult settings = shadowOf(s).getNextStartedActivityForResult();
		Prefs prefs = Robolectric.buildActivity(Prefs.class, settings.intent).setup().get();
		((CheckBoxPreference) prefs.findPreference("oldStyleUndo")).setChecked(true);
		((CheckBoxPreference) prefs.findPreference("showToolTips")).setChecked(false);
		// The change made in Prefs is not applied yet: the document reads the settings again only
		// when the settings result comes back, even a cancelled one.
		assertFalse(AppFixture.doc().oldStyleUndo);
		shadowOf(s).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(AppFixture.doc().oldStyleUndo);
		assertFalse(StartActivity.showTooltips);

		shadowOf(s).clickMenuItem(R.id.about);
		// About is built from the very intent the menu click started, and its first content child
		// shows the app name and version.
		About about = Robolectric.buildActivity(About.class, shadowOf(s).getNextStartedActivity()).setup().get();
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Face Deformer\nVersion 1.0", text.getText().toString());
	}

	@Test
	public void eachSaveWritesItsFileWithMessage() throws Exception {
		DeformScreen s = AppFixture.open();
		AppFixture.click(s, R.id.next);
		File album = new File(Environment.getExternalStorageDirectory(), "Deformer2/Album");
		String[] ends = { ".jpg", ".mp4", ".dfm2", "_big.jpg" };
		// Cleared first so that the project save at i == 2 can be seen to set it.
		StartActivity.needLoadProjects = false;
		// i is the save dialog item and also the index into ends: 0 photo, 1 movie, 2 project, 3
		// full-size photo.
		for (int i = 0; i < 4; i++) {
			String old = ShadowToast.getTextOfLatestToast();
			AppFixture.click(s, R.id.save);
			((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, i, i);
			// The project save writes Deformation.dfm2 in the deformations folder, not the album,
			// so no toast or album file is awaited for it.
			if (i == 2) {
				assertTrue(new File(AppFixture.doc().getDeformationsPath(), "Deformation.dfm2").length() > 0);
				assertTrue(StartActivity.needLoadProjects);
				continue;
			}
			String message = toastAfter(old);
			File[] files = album.listFiles();
			// After sorting by name, the last file is taken as the one just written.
			Arrays.sort(files);
			File file = files[files.length - 1];
			// The toast must end with " as " and the file name, and the name must end with the
			// suffix expected for that item.
			assertTrue(file.getName() + " " + message, file.getName().endsWith(ends[i]) && message.endsWith(" as " + file.getName()));
			assertTrue(file.length() > 0);
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
		}
	}

	private static void assertRed(Bitmap bm, int x, int y) {
		int p = bm.getPixel(x, y);
		assertTrue(Integer.toHexString(p), Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80);
	}

	@Test
	public void overlayOfAProjectLandsInPlaceOnSavedPhotoAndFullSize() throws Exception {
		// 1280x480 is cropped to its middle 640x480, which the document works on at 320x240.
		DeformScreen s = AppFixture.open(AppFixture.photo("wide.jpg", 1280, 480));
		DeformerDoc doc = AppFixture.doc();
		// 1280x480 cropped to 640x480 and halved gives the 320 width asserted here.
		assertEquals(320, doc.imageWidth);
		// Saved outside send mode, the result on screen stays alive.
		File photo = new File(Environment.getExternalStorageDirectory(), "out.jpg");
		assertTrue(doc.savePhoto(photo.getPath()));
		assertFalse(doc.getCurBitmap().isRecycled());

		// The overlay that a project brings: 16x16 red at (40, 100) of the working image.
		doc.drawBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		doc.drawBitmap.eraseColor(Color.RED);
		doc.drawBitmapPos = new PointF(40, 100);
		assertTrue(doc.savePhoto(photo.getPath()));
		// (48, 108) is the centre of the 16x16 square placed at (40, 100): 40 + 8 and 100 + 8.
		assertRed(BitmapFactory.decodeFile(photo.getPath()), 48, 108);

		// At full size, with an effect, it is scaled x2 and shifted by the 320 pixels cropped off the left.
		AppFixture.click(s, R.id.next);
		AppFixture.click(s, R.id.effect1);
		String old = ShadowToast.getTextOfLatestToast();
		AppFixture.click(s, R.id.save);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 3, 3);
		String message = toastAfter(old);
		// The saved file's name is the last word of the toast.
		File big = new File(Environment.getExternalStorageDirectory(), "Deformer2/Album/" + message.substring(message.lastIndexOf(' ') + 1));
		// Full size doubles the centre and adds the 320-pixel crop: (40 + 8) x 2 + 320 = 416
		// across and (100 + 8) x 2 = 216 down.
		assertRed(BitmapFactory.decodeFile(big.getPath()), 416, 216);
	}

	@Test
	public void sendSharesTheFileThroughAChooser() throws Exception {
		DeformScreen s = AppFixture.open();
		AppFixture.click(s, R.id.next);
		String[] types = { "image/jpeg", "video/mp4" };
		// Item 0 of the send dialog sends the photo as image/jpeg and item 1 the movie as
		// video/mp4; the chooser is polled for because the file is written first.
		for (int i = 0; i < 2; i++) {
			AppFixture.click(s, R.id.send);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent chooser = null;
			long end = System.currentTimeMillis() + 60000;
			while (chooser == null && System.currentTimeMillis() < end) {
				PhoneHost.idle(50);
				chooser = shadowOf(s).getNextStartedActivity();
			}
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(types[i], send.getType());
			File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			// Both kinds go out through the same temporary file name, which must not be empty.
			assertEquals(s.GetTmpSavedFileName(), file.getPath());
			assertTrue(file.length() > 0);
			if (i == 0)
				assertEquals(AppFixture.doc().imageWidth, BitmapFactory.decodeFile(file.getPath()).getWidth());
		}
	}

	@Test
	public void notAnImageAndUnreadableProjectShowCantload() throws Exception {
		StartActivity a = start().get();
		String cantload = a.getString(R.string.cantload);
		// A text file picked as a photo should give the cantload toast and start no DeformScreen.
		pick(a, Uri.fromFile(textFile(Environment.getExternalStorageDirectory(), "notes.jpg")));
		assertEquals(cantload, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// A text file saved as a project in the deformations folder; StartActivity starts again so
		// its list includes it, and the toast is reset so the check sees a new message.
		textFile(new File(AppFixture.doc().getDeformationsPath()), "broken.dfm2");
		a = start().get();
		ShadowToast.reset();
		tap(a, "broken");
		assertEquals(cantload, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void storageNotMountedShowsCantsdcard() throws Exception {
		DeformScreen s = AppFixture.open();
		AppFixture.click(s, R.id.next);
		String cantsdcard = s.getString(R.string.cantsdcard);
		// With external storage removed, both the photo save and the photo send should show
		// cantsdcard, and the send starts no chooser.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AppFixture.click(s, R.id.save);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
		assertEquals(cantsdcard, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		AppFixture.click(s, R.id.send);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(cantsdcard, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
