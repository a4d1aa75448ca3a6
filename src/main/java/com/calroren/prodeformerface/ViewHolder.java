package com.calroren.prodeformerface;

import android.graphics.PointF;

/**
 * The screen a DeformerDoc reports to (DeformScreen). updateImage may be called from any thread.
 */
public interface ViewHolder {
	void updateImage();
	void updateUndoRedo();
	void updatePlayState();
	void updatePower(int power);
	/** Maps a point of the image view to working-image pixels. */
	PointF viewToImage(PointF pt);
}
