/*
 * The start of the app in its host. Robolectric plays the phone: this runner (not named like a test, so
 * the test command skips it) mounts storage, starts StartActivity (with an ACTION_SEND of the photo given
 * by -Dphoto), follows the DeformScreen it starts, and writes a PNG of each screen under target/.
 * Run: mvn -q test -Dtest=StartApp -Dphoto=some.jpg
 */
package com.calroren.prodeformerface.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.calroren.prodeformerface.DeformScreen;
import com.calroren.prodeformerface.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		PhoneHost.prepare();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String photo = System.getProperty("photo");
		if (photo != null && photo.length() > 0) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photo).getAbsoluteFile()));
		}
		StartActivity start = PhoneHost.start(intent);
		shot(start, "StartActivity");
		DeformScreen screen = PhoneHost.follow(start);
		if (screen != null)
			shot(screen, "DeformScreen");
	}

	private static void shot(Activity act, String name) throws Exception {
		View root = act.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File file = new File("target", name + ".png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + name + " (" + file + ")");
	}
}
