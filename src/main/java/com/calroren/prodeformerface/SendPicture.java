/*
 * Offers a two-item list where index 1 picks the animation and index 0 the photo. A
 * non-cancellable progress dialog then follows the TmpSaver's worker through a Handler until the
 * finished file is shared via a chooser.
 */
package com.calroren.prodeformerface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

/**
 * Asks picture or animation, has the TmpSaver write it to a temp file and shares that file
 * through a chooser.
 */
public class SendPicture {
	public SendPicture(final Activity act, final TmpSaver saver) {
		String[] items = { act.getString(R.string.sendpicture), act.getString(R.string.sendanimation) };
		new AlertDialog.Builder(act).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				send(act, saver, which == 1);
			}
		}).show();
	}

	private static void send(final Activity act, final TmpSaver saver, boolean animation) {
		final ProgressDialog progress = new ProgressDialog(act);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(act.getString(R.string.render));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Per TmpSaver, arg1 up to 100 is progress; anything above means done, so the
				// dialog closes.
				if (msg.arg1 <= 100) {
					progress.setProgress(msg.arg1);
					return;
				}
				progress.dismiss();
				String name = saver.GetTmpSavedFileName();
				// A null name means the worker's save failed.
				if (name == null) {
					Toast.makeText(act, act.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The MIME type follows the extension: .jpg is JPEG, .mp4 video, anything else
				// GIF.
				intent.setType(name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "image/gif");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(name)));
				act.startActivity(Intent.createChooser(intent, act.getString(R.string.sendvia)));
			}
		};

		progress.show();
		// A false return means no message will ever come, so the dialog is closed here or it would
		// stay up.
		if (!(animation ? saver.SaveTmpAnimation(handler) : saver.SaveTmpPhoto(handler))) {
			progress.dismiss();
			Toast.makeText(act, act.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
		}
	}
}
