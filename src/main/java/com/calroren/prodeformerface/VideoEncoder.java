package com.calroren.prodeformerface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Writes the frames of a GetFrame as an H.264 MPEG-4 movie at 10 frames a second. Frames are
 * asked for from 0 on until getFrame returns null. The frames are never recycled here: the caller
 * may hand back a bitmap it still uses.
 */
public class VideoEncoder {
	public interface GetFrame {
		Bitmap getFrame(int frame);
	}

	private static final String MIME = "video/avc";
	private static final int FRAME_RATE = 10;
	private static final int TIMEOUT_US = 10000;

	private GetFrame getFrame;

	public VideoEncoder(GetFrame gf) {
		getFrame = gf;
	}

	/** Returns false on any failure; the codec and the muxer are released either way. */
	public boolean encode(String fileName, int width, int height, int bitRate) {
		MediaCodec codec = null;
		MediaMuxer muxer = null;
		boolean muxerStarted = false;
		boolean ok = false;
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

			codec = MediaCodec.createEncoderByType(MIME);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			int[] argb = new int[width * height];
			byte[] yuv = new byte[width * height * 3 / 2];
			int track = -1;
			int frame = 0;
			boolean inputDone = false;
			boolean outputDone = false;

			while (!outputDone) {
				if (!inputDone) {
					int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
					if (inIndex >= 0) {
						Bitmap bm = getFrame.getFrame(frame);
						if (bm == null) {
							codec.queueInputBuffer(inIndex, 0, 0, frame * 1000000L / FRAME_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							// Letterboxed: the frame keeps its aspect on a black background.
							float scale = Math.min(width / (float) bm.getWidth(), height / (float) bm.getHeight());
							int w = Math.round(bm.getWidth() * scale);
							int h = Math.round(bm.getHeight() * scale);
							int left = (width - w) / 2;
							int top = (height - h) / 2;
							canvas.drawColor(Color.BLACK);
							canvas.drawBitmap(bm, null, new Rect(left, top, left + w, top + h), paint);
							canvasBitmap.getPixels(argb, 0, width, 0, 0, width, height);
							toYUV420Planar(argb, yuv, width, height);

							ByteBuffer in = inputBuffers[inIndex];
							in.clear();
							in.put(yuv);
							codec.queueInputBuffer(inIndex, 0, yuv.length, frame * 1000000L / FRAME_RATE, 0);
							frame++;
						}
					}
				}

				// Takes everything the encoder has ready; waits for more only once the input has ended.
				while (true) {
					int outIndex = codec.dequeueOutputBuffer(info, inputDone ? TIMEOUT_US : 0);
					if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						break;
					} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						outputBuffers = codec.getOutputBuffers();
					} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// The file is opened only now, so an earlier failure leaves none behind open.
						muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
						track = muxer.addTrack(codec.getOutputFormat());
						muxer.start();
						muxerStarted = true;
					} else if (outIndex >= 0) {
						// The codec config data already went to the muxer with the output format.
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
							ByteBuffer out = outputBuffers[outIndex];
							out.position(info.offset);
							out.limit(info.offset + info.size);
							muxer.writeSampleData(track, out, info);
						}
						codec.releaseOutputBuffer(outIndex, false);
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							outputDone = true;
							break;
						}
					}
				}
			}
			canvasBitmap.recycle();
			ok = true;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		} finally {
			if (codec != null) {
				try {
					codec.stop();
				} catch (Exception e) {
				}
				codec.release();
			}
			if (muxer != null) {
				try {
					if (muxerStarted)
						muxer.stop();
				} catch (Exception e) {
					ok = false;
				}
				muxer.release();
			}
		}
		return ok;
	}

	/** BT.601 studio-swing Y plane, then the U and V planes subsampled 2x2. */
	private static void toYUV420Planar(int[] argb, byte[] yuv, int width, int height) {
		int uIndex = width * height;
		int vIndex = uIndex + uIndex / 4;
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				int c = argb[i];
				int r = (c >> 16) & 0xff;
				int g = (c >> 8) & 0xff;
				int b = c & 0xff;
				yuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((y & 1) == 0 && (x & 1) == 0) {
					yuv[uIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					yuv[vIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
	}
}
