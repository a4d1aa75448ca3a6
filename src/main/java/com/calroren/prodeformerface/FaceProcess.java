package com.calroren.prodeformerface;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

/**
 * The faces of one image, found once by android.media.FaceDetector, and the face tools applied to
 * each of them.
 */
public class FaceProcess {
	private static final int MAX_FACES = 4;
	private FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
	private int numFaces;

	/**
	 * The detector takes RGB_565, which every bitmap here already is, and an even width: an odd
	 * width loses its last column, which moves no face.
	 */
	public FaceProcess(Bitmap bm) {
		int w = bm.getWidth() & ~1;
		if (w != bm.getWidth())
			bm = Bitmap.createBitmap(bm, 0, 0, w, bm.getHeight());
		FaceDetector fd = new FaceDetector(w, bm.getHeight(), MAX_FACES);
		numFaces = fd.findFaces(bm, faces);
	}

	public int numFaces() {
		return numFaces;
	}

	/**
	 * Runs the tool once for each face and returns the union of the rectangles it changed, empty
	 * when there is no face.
	 */
	public Rect process(int[] repers, int w, int h, FaceTool ft) {
		Rect rc = new Rect();
		PointF mid = new PointF();
		for (int i = 0; i < numFaces; i++) {
			faces[i].getMidPoint(mid);
			rc.union(ft.process(faces[i].eyesDistance(), mid, repers, w, h));
		}
		return rc;
	}
}
