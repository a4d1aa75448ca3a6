package com.calroren.prodeformerface;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF through com.squareup.gifencoder. start opens the file; the GIF header,
 * sized from the first frame, is written with that frame, so the frame rate and repeat count may
 * be set after start.
 */
public class AnimatedGifEncoder {
	private OutputStream out;
	private GifEncoder encoder;
	// Each frame gets its own median-cut palette. It is not dithered: dither noise would shimmer from
	// frame to frame, and it doubles the encoding time.
	private ImageOptions options = new ImageOptions().setDitherer(NearestColorDitherer.INSTANCE);
	// The loop count of the NETSCAPE2.0 block; 0 loops forever.
	private int repeat;

	public boolean start(String fileName) {
		try {
			out = new BufferedOutputStream(new FileOutputStream(fileName));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Each frame is shown for 1/fps of a second. */
	public void setFrameRate(float fps) {
		options.setDelay(Math.round(1000f / fps), TimeUnit.MILLISECONDS);
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public boolean addFrame(int[] argb, int width, int height) {
		try {
			if (encoder == null)
				encoder = new GifEncoder(out, width, height, repeat);
			encoder.addImage(argb, width, options);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Ends the GIF and closes the file. */
	public boolean finish() {
		boolean ok = true;
		try {
			if (encoder != null)
				encoder.finishEncoding();
		} catch (IOException e) {
			ok = false;
		}
		try {
			out.close();
		} catch (IOException e) {
			ok = false;
		}
		return ok;
	}
}
