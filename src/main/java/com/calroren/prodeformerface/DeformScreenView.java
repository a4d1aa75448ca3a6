package com.calroren.prodeformerface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The image on DeformScreen. Sizes the document's image to the view, passes touches to the
 * screen and shows the tool's circle under the finger while it is down.
 */
public class DeformScreenView extends ImageView {
	private Drawable cursor;	// null while no finger is down
	private PointF finger = new PointF();

	public DeformScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		((DeformScreen) getContext()).InitialScaleBitmap(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		DeformScreen screen = (DeformScreen) getContext();
		if (screen.DontProcessMouseEvent(event)) {
			return false;
		}
		boolean result = screen.ProcessMouseEvent(event);

		// A declined touch gets no more events of its gesture, so its cursor goes at once.
		int action = event.getActionMasked();
		if (!result || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			cursor = null;
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			if (cursor == null) {
				cursor = screen.createCursorDrawable(screen.curToolSize);
			}
			finger.set(event.getX(), event.getY());
		}
		invalidate();
		return result;
	}

	/**
	 * The image matrix works on the drawable, whose intrinsic size is the bitmap's size scaled by
	 * screen density over bitmap density; the document needs bitmap pixels.
	 */
	public PointF viewToImage(PointF pt) {
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		float[] p = { pt.x - getPaddingLeft(), pt.y - getPaddingTop() };
		inverse.mapPoints(p);
		Drawable d = getDrawable();
		return new PointF(p[0] / drawableScale(d), p[1] / drawableScale(d));
	}

	private float drawableScale(Drawable d) {
		return (float) d.getIntrinsicWidth() / ((BitmapDrawable) d).getBitmap().getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cursor != null) {
			// The cursor bitmap is sized in image pixels; fitCenter scales both axes alike.
			float[] m = new float[9];
			getImageMatrix().getValues(m);
			float r = ((BitmapDrawable) cursor).getBitmap().getWidth() * m[Matrix.MSCALE_X] * drawableScale(getDrawable()) / 2;
			cursor.setBounds((int) (finger.x - r), (int) (finger.y - r), (int) (finger.x + r), (int) (finger.y + r));
			cursor.draw(canvas);
		}
	}
}
