/*
 * Holds one face-deformation document: a cropped working photo (scaledBitmap), the rendered result
 * (curBitmap) and a displacement map (repers, two ints per pixel) that native routines use to warp
 * the working photo into the result. Images enter through loadImage, loadImageFromAssets or
 * readFromFile, and scaleBitmap then crops and fits the photo and allocates the map. Touches reach
 * ProcessMouseEvent, which either queues MouseEvents for ProcessMouseThread or drives a Timer that
 * calls processToolTimer; both paths write tool output into repers and re-render the touched
 * rectangle. The power value (0 to 64) scales the map at render time until applyPower bakes it in,
 * and undo either swaps among three map arrays in repersBU or, in old-style mode, steps power.
 * Tool, render and queue methods synchronize on the document, and the event queue uses wait and
 * notify on that same lock.
 */
package com.calroren.prodeformerface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;

@SuppressLint("NewApi")
public class DeformerDoc {
	/**
	 * Memory class in megabytes from ActivityManager, set by prepare; while it is still zero,
	 * decodeFile returns null for every file, so prepare has to run before photos are decoded from
	 * files.
	 */
	private static int heapSize = 0;
	/**
	 * Large memory class, or 0 when the platform lacks getLargeMemoryClass; prepare uses it to
	 * choose the thumbnail size.
	 */
	private static int heapSizeLarge = 0;
	public static boolean smallHeap = false;
	/**
	 * Longest side, in pixels, of thumbnails built by readThumbsBitmaps: 160 without a large
	 * memory class, otherwise 320.
	 */
	public static int projectPreviewSize = 160;
	/**
	 * When true, undo and redo step power down and up by 8 instead of switching among backup maps,
	 * and allocRepers skips the two backup arrays.
	 */
	public boolean oldStyleUndo = false;
    /**
     * When true, a second finger starts a pinch that changes power instead of placing a second
     * tool point.
     */
    public boolean zoomPower = false;
    PointF mid = new PointF();
    /**
     * Finger spacing when the pinch began; the pinch scale is the current spacing divided by this.
     */
    float oldDist = 1f;
    static final int NONE = 0;
    static final int ZOOM = 1;
    /**
     * NONE, or ZOOM while a pinch is changing power.
     */
    int mode = NONE;

	String initialFileName = ""; // file name of image to load
	public Bitmap initialImage; // initial full resolution bitmap that may be loaded from file
	private Bitmap curBitmap; // current result bitmap
	/**
	 * Displacement map with two ints per pixel of the working image, row by row, so its length is
	 * imageWidth*2*imageHeight; it points at one of the arrays held in repersBU.
	 */
	public int[] repers; // work array
	private boolean effectsMode = false;
	private int effectType = -1;
	private Bitmap effectBitmap;
	/**
	 * Step added to frame after each playback tick, +1 or -1; processPlayTimer flips it at either
	 * end.
	 */
	private int playDir;
	/**
	 * Playback tick counter that processPlayTimer turns into a power level.
	 */
	private int frame;
	private static final int playDur = 1; // 1 sec
	private static final int FPS = 10;
	private boolean onPlay = false;
	/**
	 * Strength at which the map is rendered, from 0 to 64, where 64 uses the stored displacements
	 * unscaled; applyPower folds a lower value into the map and resets this to 64.
	 */
	private int power = 64;
	private int oldPower;
	/**
	 * tool[0] is the active tool; tool[1] is set only for the move tool and is applied at a second
	 * finger.
	 */
	public Tool[] tool = new Tool[2];
	public FaceProcess faceProcess;
	/**
	 * True while the tool timer runs, so startToolTimer never schedules a second task and
	 * stopToolTimer cancels only once.
	 */
	private boolean onWork = false;
	private boolean modified = false;
	/**
	 * Working copy of the photo, cropped to 4:3 or 3:4 and fitted to the view; the native render
	 * warps it into curBitmap, and projects store it as their first JPEG.
	 */
	public Bitmap scaledBitmap;
	/**
	 * Optional overlay bitmap drawn over the result at drawBitmapPos, in working-image pixels; it
	 * is saved and restored with the project.
	 */
	Bitmap drawBitmap;
	PointF drawBitmapPos;

	/**
	 * Set by pause and stopThreads and cleared by resume and setViewHolder; GIF export checks it
	 * between frames to stop early.
	 */
	boolean stopThreadsSignaled = false;

	/**
	 * True after readFromFile, which makes scaleBitmap return at once so the loaded map and
	 * bitmaps are kept.
	 */
	private boolean fromFile = false;
	private ViewHolder viewHolder;

	/**
	 * Shared by the tool timer and playback; whichever of startToolTimer and startPlay ran last
	 * owns it, and both stop methods cancel whatever it holds.
	 */
	Timer timer;
	ToolTimerTask toolTimerTask = null;
	/**
	 * Image point where the timed tool acts on each tick; touch moves update it while the timer
	 * reads it.
	 */
	Point toolPoint = new Point(0, 0);
	int imageWidth;
	int imageHeight;
	int imageWidthInitial;
	int imageHeightInitial;
	int toolIndex;
	/**
	 * Scratch block from tool[0].allocWorkRep that applyTool fills with the tool's displacement
	 * pairs before copying them into repers.
	 */
	public int[] tool_rep;
	/**
	 * Up to three map arrays for undo: slot 0 holds the newest state, and undo and redo switch
	 * repers among the slots instead of copying data.
	 */
	private int[][] repersBU = new int[3][];
	/**
	 * Number of snapshots taken since the last reset; undo disables itself when it drops to zero.
	 */
	private int numUpdateBU = 0;
	boolean canUndo = false;
	boolean canRedo = false;
	public boolean isModified() {
		return modified;
	}
	public boolean canUndo() {
		return canUndo;
	}
	public boolean canRedo() {
		return canRedo;
	}

	public static final String PROJECTS_FOLDER_NAME = "/Deformations";
	public static final String MAIN_FOLDER_NAME = "Deformer2";
    public static final String FTYPEOLD = ".dfm";
    public static final String FTYPE = ".dfm2";

	/**
	 * Preset names for the UI: the four built-in face tools followed by the template assets
	 * without their .msk suffix, filled by createTemplateIcons.
	 */
	public String[] presets;
	
	/**
	 * Runs at start: records the heap classes, chooses small-heap undo and thumbnail size, writes
	 * demo projects when the projects folder is missing, reads the undo preference and starts
	 * building preset icons in the background.
	 */
	void prepare(Activity act) {
		ActivityManager actvityManager = (ActivityManager)
				act.getSystemService( Activity.ACTIVITY_SERVICE );

		heapSize = actvityManager.getMemoryClass();
		try {
			// On platforms without this method the call throws NoSuchMethodError, which is treated
			// as having no large memory class.
			heapSizeLarge = actvityManager.getLargeMemoryClass();
		} catch (NoSuchMethodError err) {
			heapSizeLarge = 0;
		}
		// Example: a 24 MB device with no large class gets smallHeap and old-style undo; a 48 MB
		// device does not.
		if (heapSizeLarge == 0 && heapSize < 32) {
			smallHeap = true;
			oldStyleUndo = true;
		} else {
			smallHeap = false;
		}
		if (heapSizeLarge == 0)
			projectPreviewSize =  160;
		else
			projectPreviewSize =  320;

		createDemoProjects(act);
		// Replaces the undo style chosen above with the stored preference; the demo projects above
		// are built by separate documents whose own fields are unaffected.
		oldStyleUndo = Prefs.oldStyleUndo(act);
		
		createTemplateIcons(act);
	}

	/**
	 * Copies the asset samples/<name> to the Samples folder on external storage and decodes that
	 * copy, so EXIF rotation and the heap-based downsampling in decodeFile apply and
	 * initialFileName names a real file. Returns false if the copy or the decode fails;
	 * scaleBitmap must follow to make a working image.
	 */
	public boolean loadImageFromAssets(Activity act, String strFileName) {
		boolean res = false;
		String path = Environment.getExternalStorageDirectory().toString()+"/"+MAIN_FOLDER_NAME;
        path += "/Samples/";
        File dir = new File(path);
        dir.mkdirs();
        path += strFileName;

		InputStream is = null;
		OutputStream os = null;
		try {
		    is = act.getAssets().open("samples/"+strFileName);
	        os = new FileOutputStream(path);
	        byte[] buffer = new byte[4096];
	        int bytesRead;
	        // read returns -1 at end of stream; each pass writes only the bytes actually read, at
	        // most 4096.
	        while ((bytesRead = is.read(buffer)) != -1)
	        {
	            os.write(buffer, 0, bytesRead);
	        }
	        is.close();
	        os.close();
	    } catch (Exception e)
	    {
	        // Close errors are ignored so that the copy failure alone decides the false result.
	        try { if (is != null) is.close(); if (os != null) os.close(); } catch (IOException ee) {}
	        return res;
	    }

        fromFile = false;
        initialFileName = path;

        // The decode works from the copy on disk, not from the asset stream.
        initialImage = decodeFile(path);
        if (initialImage != null) {
            imageWidthInitial = initialImage.getWidth();
            imageHeightInitial = initialImage.getHeight();
        }

        scaledBitmap = null;
        curBitmap = null;

        res = (initialImage != null);

        return res;
	}

	/**
	 * Decodes a photo file for a new document; the working, result and overlay bitmaps are dropped
	 * so the next scaleBitmap rebuilds them from initialImage.
	 */
	public boolean loadImage(String strFileName) {
		boolean res = false;

		fromFile = false;
		initialFileName = strFileName;
		initialImage = decodeFile(strFileName);

		if (initialImage != null) {
			imageWidthInitial = initialImage.getWidth();
			imageHeightInitial = initialImage.getHeight();
		}

		scaledBitmap = null;
		curBitmap = null;
		drawBitmap = null;

		res = (initialImage != null);

		return res;
    }

	/**
	 * Loads a bundled drawable; unlike the file loaders it reads no EXIF orientation, does not
	 * downsample for the heap and leaves initialFileName empty.
	 */
	public boolean loadImage(Activity act, int id) {

	    fromFile = false;
	    initialFileName = "";
        initialImage = BitmapFactory.decodeResource(act.getResources(), id);

        if (initialImage != null) {
            imageWidthInitial = initialImage.getWidth();
            imageHeightInitial = initialImage.getHeight();
        }

        scaledBitmap = null;
        curBitmap = null;

        return (initialImage != null);

    }

	/**
	 * Decodes a photo within a pixel budget tied to the heap class, converts it to RGB_565 and
	 * turns it upright from its EXIF orientation; returns null when heapSize is unset, the file
	 * cannot be decoded or memory runs out.
	 */
	Bitmap decodeFile(String imageFile) {
		if (heapSize == 0) {
			return null;
		} else {
			// rotating bitmap
            float rotate = 0;
            // Any EXIF read failure leaves rotate at 0, so the image is used as stored.
            try {
                ExifInterface exif = new ExifInterface(imageFile);
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, 1);
                switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                }
            }
            catch (Exception ee) { }
            catch (OutOfMemoryError ee) { }


			int ResDivisor = 64;

			// The pixel budget is heapSize*76800; a 32 MB class allows 2,457,600 pixels, so a
			// 4000x3000 photo (12,000,000 pixels) takes the downsampling path.
			int maxSize = heapSize * (2560 * 1920 / ResDivisor);

			Bitmap bm;
			int resolution = 1;
			BitmapFactory.Options opt = new BitmapFactory.Options();

			// This first pass only reads the size into outWidth and outHeight without allocating
			// pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFile, opt);

			int w = opt.outWidth;
			int h = opt.outHeight;

			opt.inJustDecodeBounds = false;

			if (w * h > maxSize) {
				int maxResolution = 16;
				double scale = Math.sqrt((double) maxSize / (w * h));

				// Stops at the first resolution where 1/(2*resolution) drops below the needed
				// scale. For the 4000x3000 example the scale is about 0.452: 1/2 is not below it
				// and 1/4 is, so resolution ends at 2.
				for (resolution = 1; resolution < maxResolution; resolution *= 2) {
					if (1.0f / (resolution * 2) < scale)
						break;
				}

				bm = null;
				boolean good = false;
				// On OutOfMemoryError the decode is retried with the next larger sample size up to
				// 16; good stays false only if every attempt fails, and the method then falls
				// through to return null.
				for (int i = resolution; i <= maxResolution; i++) {
					try {
						if (i == 1)
							bm = BitmapFactory.decodeFile(imageFile);
						else {
							opt.inSampleSize = i;
							bm = BitmapFactory.decodeFile(imageFile, opt);
						}
						good = true;
						break;
					} catch (OutOfMemoryError er) {
						bm = null;
						good = false;
						continue;
					}
				}
				if (good) {
					if (bm == null)
						return null;
					w = bm.getWidth();
					h = bm.getHeight();
					Bitmap bm2 = null;
					double sc = 1;

					boolean cont = true;
					Matrix matrix = new Matrix();
					int atempts = 0;
					// A copy at scale sc is attempted; each OutOfMemoryError runs the collector
					// and shrinks sc by 0.8, for at most six tries, so the smallest try is about
					// 0.33 of full size.
					while (cont && atempts < 6) {
						matrix.reset();
						matrix.postScale((float) sc, (float) sc);
						try {
							bm2 = Bitmap.createBitmap(bm, 0, 0, w, h, matrix,
									true);
							cont = false;
						} catch (OutOfMemoryError er) {
							System.gc();
							System.runFinalization();
							System.gc();

							bm2 = null;
							sc *= 0.8;
							atempts++;
							continue;
						}
					}

					// createBitmap may hand back the source itself, so the source is recycled only
					// when a different bitmap came back.
					if (bm2 != bm)
						bm.recycle();
					bm = bm2;
					if (bm == null)
						return null;
					// The rest of the document works on RGB_565 bitmaps; if this conversion runs
					// out of memory the whole decode returns null.
					if (bm.getConfig() != Bitmap.Config.RGB_565) {
						Bitmap bm3;
						try {
							bm3 = bm.copy(Bitmap.Config.RGB_565, true);
						} catch (OutOfMemoryError er) {
							return null;
						}
						bm.recycle();
						bm = bm3;
					}
                    // rotating bitmap
                    if (rotate != 0) {
                        // Rotation failures are swallowed, and the bitmap is then returned
                        // unrotated.
                        try {
                            Matrix matrix2 = new Matrix();
                            matrix2.postRotate(rotate, 0, 0);
                            w = bm.getWidth();
                            h = bm.getHeight();
                            bm2 = Bitmap.createBitmap(bm, 0, 0, w, h, matrix2, true);
                            bm.recycle();
                            bm = bm2;
                        }
                        catch (Exception e) {
                        }
                        catch (OutOfMemoryError er) {
                        }
                    }
					// Collection runs twice around finalization so the recycled intermediates can
					// be reclaimed before the caller allocates more.
					System.gc();
					System.runFinalization();
					System.gc();

					return bm;
				}
			} else {
				// Within budget the full-size decode is used directly, with the same RGB_565
				// conversion and rotation.
				try {
					bm = BitmapFactory.decodeFile(imageFile);
					if (bm != null && bm.getConfig() != Bitmap.Config.RGB_565) {
						Bitmap bm2 = bm.copy(Bitmap.Config.RGB_565, true);
						bm.recycle();
						bm = bm2;
					}
				} catch (OutOfMemoryError er) {
					return null;
				} catch (Exception er) {
					return null;
				}
				if (bm == null) {
					return null;
				} else {
                    // rotating bitmap
                    if (rotate != 0) {
                        try {
                            Matrix matrix2 = new Matrix();
                            matrix2.postRotate(rotate, 0, 0);
                            w = bm.getWidth();
                            h = bm.getHeight();
                            Bitmap bm2 = Bitmap.createBitmap(bm, 0, 0, w, h, matrix2, true);
                            bm.recycle();
                            bm = bm2;
                        }
                        catch (Exception e) {
                        }
                        catch (OutOfMemoryError er) {
                        }
                    }
					System.gc();
					System.runFinalization();
					System.gc();
					return bm;
				}
			}
		}
		return null;
	}

    /**
     * Crops initialImage centrally to 4:3 (landscape or square) or 3:4 (portrait), scales that
     * crop to fit maxWidth by maxHeight, and makes it the working image with a fresh map and
     * cleared undo history. The full-size image is recycled and released on success; noBU skips
     * the backup maps and createFaceProc builds the FaceProcess that the presets need.
     */
    public void scaleBitmap(int maxWidth, int maxHeight, boolean noBU, boolean createFaceProc) {
        Bitmap resBitmap = null;

        // check if bitmap was freed
        if (initialImage == null || initialImage.isRecycled()) return;

        // Cleared before the fromFile check, so a loaded project also reports itself unmodified.
        modified = false;

        if (fromFile) {
            return;
        }

        Bitmap bm = initialImage;

        int W = bm.getWidth();
        int H = bm.getHeight();

        int newW, newH;
        int k1, k2;

        // k1:k2 is the target width-to-height ratio.
        if (W >= H) {
            k1 = 4;
            k2 = 3;
        }
        else {
            k1 = 3;
            k2 = 4;
        }

        // Example, landscape 1600x900: 1600*3 exceeds 900*4, so the height stays 900 and the width
        // becomes 1200, cropping 200 pixels from each side. For 1000x900 the width stays and the
        // height becomes 750.
        if (W*k2 > H*k1) {
            newH = H;
            newW = newH * k1/k2;
        }
        else {
            newW = W;
            newH = newW * k2/k1;
        }

        // Skips the rebuild when the existing working image already has the crop's dimensions.
        if (scaledBitmap != null && !scaledBitmap.isRecycled() && newW == scaledBitmap.getWidth() && newH == scaledBitmap.getHeight())
          return;

        float resizeX = 1.0f;
        float resizeY = 1.0f;

        // Compares aspect ratios by cross-multiplying: a 1200x900 crop fitted into 1080x1920 is
        // width-limited and scales by 0.9 to 1080x810.
        if (newW*maxHeight > newH*maxWidth)
            resizeX = resizeY = (float)maxWidth / (float)newW;
        else
            resizeX = resizeY = (float)maxHeight / (float)newH;

        Matrix matrix = new Matrix();

        matrix.postScale(resizeX, resizeY);

        try {
            // The crop offsets centre the 4:3 or 3:4 window inside the source.
            resBitmap = Bitmap.createBitmap(bm, (W - newW) / 2, (H - newH) / 2, newW, newH, matrix, true);
            scaledBitmap = resBitmap;
            imageWidth = scaledBitmap.getWidth();
            imageHeight = scaledBitmap.getHeight();
            // The map and undo state are sized from the new image, so they are rebuilt here before
            // any tool can run.
            allocRepers(noBU);
            numUpdateBU = 0;
            canUndo = false;
            canRedo = false;
            if (viewHolder != null)
                viewHolder.updateUndoRedo();
        } catch (OutOfMemoryError ex) {
            return;
        } catch (Exception ee) {
            return;
        }
        // Recycles the full-size source only when createBitmap returned a new bitmap.
        if (bm != resBitmap)
            bm.recycle();

        initialImage = null;
        Bitmap bmNew;
        Bitmap.Config cfg = scaledBitmap.getConfig();
        // The working image is kept as RGB_565 like the result; a copy is made if the scaled
        // bitmap came back in another configuration.
        if (cfg != Bitmap.Config.RGB_565) {
            bmNew = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
            scaledBitmap.recycle();
            scaledBitmap = bmNew;
        }

        // The result starts as an unwarped copy of the working image; a null copy returns before
        // faceProcess is built.
        curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
        if (curBitmap == null) {
        	return;
        }
        if (createFaceProc) {
			faceProcess = new FaceProcess(scaledBitmap);
		}
    }

    /**
     * Attaches the view that receives redraw, power, playback and undo updates, and clears the
     * stop flag set by pause.
     */
    void setViewHolder(ViewHolder holder) {
		viewHolder = holder;
		stopThreadsSignaled = false;
	}

    /**
     * Starts a non-timed stroke at one or two image points: queued events from an earlier stroke
     * are dropped, each tool is set at its point, and updateBU snapshots the map so the stroke can
     * be undone. The second tool is set only when it exists and the second finger is on the image.
     */
    private synchronized void initNotTimedTool(Point p1, Point p2) {
		mouseEvents.clear();
		tool[0].initTool(p1.x, p1.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();
		if (tool[1] != null && p2 != null)
			tool[1].initTool(p2.x, p2.y, imageWidth, imageHeight);

		updateBU();
	}

	/**
	 * Moves the timed tool's point to the finger, or to the midpoint of two fingers; a finger off
	 * the image leaves the point unchanged.
	 */
	private synchronized void processTimedMove(MotionEvent event) {
		PointF p0 = new PointF(event.getX(0), event.getY(0));
		Point pp0 = getImagePoint(p0);
		if (pp0 != null) {
			if (event.getPointerCount() > 1) {
				PointF p1 = new PointF(event.getX(1), event.getY(1));
				Point pp1 = getImagePoint(p1);
				if (pp1 != null) {
					toolPoint.x = (pp0.x + pp1.x) / 2;
					toolPoint.y = (pp0.y + pp1.y) / 2;
				}
			} else {
				toolPoint.x = pp0.x;
				toolPoint.y = pp0.y;
			}
		}
	}

    /**
     * Single-point form used on the first touch; it also clears the queue and snapshots the map.
     */
    private synchronized void initNotTimedTool(Point p) {
		mouseEvents.clear();
		tool[0].initTool(p.x, p.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();

		updateBU();
	}
	
	/**
	 * Queues the event with its points already converted to image pixels and wakes the worker
	 * waiting in getMouseEvent.
	 */
	synchronized void AddMouseEvent(MotionEvent event) {
		mouseEvents.add(new MouseEvent(event));
		notify();
	}
	
	/**
	 * Distance in view pixels between the first two pointers.
	 */
	private float spacing(MotionEvent event) {
	       float x = event.getX(0) - event.getX(1);
	       float y = event.getY(0) - event.getY(1);
	       return (float)Math.sqrt(x * x + y * y);
	   }

	   /** Calculate the mid point of the first two fingers */
	   private void midPoint(PointF point, MotionEvent event) {
	       float x = event.getX(0) + event.getX(1);
	       float y = event.getY(0) + event.getY(1);
	       point.set(x / 2, y / 2);
	   }

	/**
	 * Routes a touch event to the active tool or to the pinch and returns true when it consumed
	 * the event. Timed tools act on a timer at toolPoint, non-timed tools act on each queued move,
	 * and with zoomPower a second finger changes power instead. Events are ignored during
	 * playback.
	 */
	public boolean ProcessMouseEvent(MotionEvent event) {
		Point pp0, pp1;
		if (onPlay)
			return false;

		PointF vp0 = new PointF(event.getX(), (int) event.getY());
		pp0 = getImagePoint(vp0);
		// Touches outside the image are ignored except ACTION_UP, so a stroke that leaves the
		// image still ends.
		if (pp0 == null && MotionEvent.ACTION_UP != (event.getAction() & MotionEvent.ACTION_MASK)) {
			return false;
		}

		boolean ret = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		// A new stroke first stops any running timer and bakes a pending power into the map, so
		// the tool works on the displacements as they are shown.
		case MotionEvent.ACTION_DOWN:
			stopToolTimer();
			if (power != 64) {
				applyPower();
			}
			if (tool[0].timed()) {
				toolPoint = pp0;
				initTimedTool(toolPoint);
			} else
				initNotTimedTool(pp0);
	         ret = true;
			break;
		case MotionEvent.ACTION_MOVE:
			
			   // Pinch to power: shrinking scales oldPower down and spreading moves it toward 64.
			   // From oldPower 32, spacing going from 100 to 50 gives 16, and from 100 to 150
			   // gives 32+0.5*32 = 48. Spacings of 10 pixels or less are ignored.
			   if (mode == ZOOM) {
				    float newDist = spacing(event);
		               if (newDist > 10f) {
		                   float scale = newDist / oldDist;
		                   if (scale < 1)
		                       power = (int)(oldPower*scale + 0.5f);
		                   else
		                       power = (int)(oldPower + (scale - 1.0f)*(64 - oldPower));
		                   if (power > 64)
		                       power = 64;
		                   // The whole image is re-rendered at the new power, with interpolation,
		                   // after each pinch step.
		                   Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		                   calcImageRect(rc, power, true);
		                   if (viewHolder != null) {
		                       viewHolder.updateImage();
		                   }
		               }
		               ret = true;
			}
			else
			if (!tool[0].timed())
				AddMouseEvent(event);
			else {
				processTimedMove(event);
			}
			ret = true;
			break;
		// Lifting the second finger ends a pinch but leaves power where the pinch left it.
		case MotionEvent.ACTION_POINTER_1_UP:
			if (zoomPower) {
				mode = NONE;
			}
			ret = true;
			break;
		// A second finger down stops the timer; a timed tool restarts it at the new point through
		// initTimedTool.
		case MotionEvent.ACTION_POINTER_1_DOWN:
			stopToolTimer();
			if (zoomPower) {
				   oldPower = power;
		              oldDist = spacing(event);
		              // A pinch needs the fingers more than 10 pixels apart, which also keeps the
		              // later division by oldDist away from zero.
		              if (oldDist > 10f) {
		                  midPoint(mid, event);
		                  mode = ZOOM;
		              }			
			}
			else {
				// Without pinch mode the second finger starts a new stroke: power is baked in,
				// then a timed tool moves to the finger midpoint and a non-timed tool gets both
				// points.
				if (power != 64) {
					applyPower();
				}
				PointF vp1 = new PointF(event.getX(1), event.getY(1));
				pp1 = getImagePoint(vp1);
				if (tool[0].timed()) {
					if (pp0 != null) {
						if (pp1 != null) {
							toolPoint.x = (pp0.x + pp1.x) / 2;
							toolPoint.y = (pp0.y + pp1.y) / 2;
						} else {
							toolPoint.x = pp0.x;
							toolPoint.y = pp0.y;
						}
	
						initTimedTool(toolPoint);
					}
				} else {
					initNotTimedTool(pp0, pp1);
				}
	         }
	         ret = true;
			break;
		// Ends the stroke and any pinch; stopping the timer here means a timed tool stops acting
		// as soon as the finger lifts.
		case MotionEvent.ACTION_UP:
			mode = NONE;
			if (tool[0].timed()) {
				stopToolTimer();
			}
			tool[0].terminateTool();
			ret = true;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		}
		return ret;
	}

	/**
	 * Converts a view point to working-image pixels through the view holder; returns null without
	 * a view or working image, or when the point falls outside 0..width-1 by 0..height-1.
	 */
	private Point getImagePoint(PointF p) {
		Point pp;
		if (viewHolder == null) {
			return null;

		} else if (scaledBitmap == null || scaledBitmap.isRecycled()) {
			return null;
		}

		int w = scaledBitmap.getWidth();
		int h = scaledBitmap.getHeight();

		PointF pf = viewHolder.viewToImage(p);
		// The int cast truncates toward zero, so a point just left of or above the edge, such as
		// -0.5, maps to 0 and counts as inside.
		pp = new Point((int)pf.x, (int)pf.y);
		if (pp.x < 0 || pp.x >= w)
			pp = null;
		else if (pp.y < 0 || pp.y >= h)
			pp = null;
		return pp;
	}

	/**
	 * Starts a timed stroke: the tool is set at the point, the timer begins ticking, and the map
	 * is snapshotted for undo.
	 */
	private synchronized void initTimedTool(Point p) {
		mouseEvents.clear();
		tool[0].initTool(p.x, p.y, imageWidth, imageHeight);
		tool_rep = tool[0].allocWorkRep();
		startToolTimer();

		modified = true;
		updateBU();
	}

	/**
	 * Schedules ToolTimerTask to run at once and then every 100 ms on the timer's own thread.
	 */
	protected void startToolTimer() {
		if (!onWork) {
			onWork = true;
			toolTimerTask = new ToolTimerTask(this);
			timer = new Timer();
			timer.schedule(toolTimerTask, 0, 100);
		}
	}

	/**
	 * Clears onWork before cancelling so that the next start creates a fresh Timer.
	 */
	protected void stopToolTimer() {
		if (onWork) {
			onWork = false;
			if (timer != null) {
				timer.cancel();
			}
		}
	}

	/**
	 * One timer tick: applies the tool at toolPoint, re-renders only the tool's rectangle at full
	 * power and asks the view to redraw. It holds the document lock, so it cannot overlap the
	 * mouse worker.
	 */
	public synchronized void processToolTimer() {
		applyTool(toolPoint.x, toolPoint.y, 0);

		Rect rc = tool[0].getToolRect(toolPoint.x, toolPoint.y);
		
		calcImageRect(rc, 64, true);

		redrawImage();
	}

	/**
	 * Multiplies each displacement by power/64 with integer division, then resets power and the
	 * slider to 64; a 10 at power 48 becomes 7. Multiplying before dividing truncates only once
	 * per entry.
	 */
	private void applyPower() {
	    if (repers == null) return;
		int repers_size = repers.length;
		for (int i = 0; i < repers_size; i++) {
			repers[i] = repers[i] * power / 64;
		}
		power = 64;
		if (viewHolder != null) {
			viewHolder.updatePower(power);
		}
	}

	private void redrawImage() {
		if (viewHolder != null) {
			viewHolder.updateImage();
		}
	}

    /**
     * Takes an undo snapshot before a change: power is baked in, repers is made slot 0, and its
     * current contents are copied into slot 1. After an undo, the array that was newest takes over
     * the snapshot role, so no extra arrays are allocated.
     */
    private void updateBU() {
	    if (repers == null) return;

        applyPower();
        canUndo = true;
        canRedo = false;
        numUpdateBU++;
        int size = repers.length;

        // Example after one undo: repers is slot 1 and slot 0 holds the undone state; the two
        // swap, the undone state becomes the copy target, and it can no longer be redone. If
        // repers was slot 2, the old slot 0 moves to slot 2.
        if (repersBU[0] != repers) {
            if (repers == repersBU[1])
               repersBU[1] = repersBU[0];
            else
               repersBU[2] = repersBU[0];
            repersBU[0] = repers;
        }
        // Without slot 1 (old-style undo or noBU) no copy is made.
        if (repersBU[1] == null || repers == null) {
        }
        else
            System.arraycopy(repers, 0, repersBU[1], 0, size);

        if (viewHolder != null) {
                viewHolder.updateUndoRedo();
        }
    }

	/**
	 * Applies tool[index] at an image point: the tool writes its displacements into tool_rep, the
	 * gaps between its samples are filled by averaging, and the block is copied into repers,
	 * clipped to the image. Returns without change when there is no map or work block, or when the
	 * tool throws.
	 */
	protected synchronized void applyTool(int pointx, int pointy, int index) {
		if (tool_rep == null || repers == null)
			return;

		tool[index].initTool(pointx, pointy, imageWidth, imageHeight);
		Rect rc = tool[index].getToolRect(pointx, pointy);

		int c1, c2, c3, c4;
		// The tool block is a square of dim = 2*tool_rad+1 pixels, each a pair of ints, so one
		// block row holds 2*dim ints.
		int tool_rad = rc.width() / 2;
		int w = imageWidth;
		int w1 = imageWidth - 1;
		int h = imageHeight;
		int h1 = imageHeight - 1;

		int len = tool_rep.length;

		// Cleared so that any sample the tool does not write reads as zero displacement.
		for (int i = 0; i < len; i++)
			tool_rep[i] = 0;

		try {
			tool[index].apply(repers, tool_rep, pointx, pointy);
		} catch (Exception e) {
			return;
		}

		int dim = 2 * tool_rad + 1;

		// fill odd columns of even rows by averaging horizontal neighbours
		int off = 2;
		// A pixel is two ints, so offx steps 4 to skip a pixel and off steps dim*4 to skip a row;
		// offx-2 and offx+2 are the pixels to the left and right.
		for (int y = 0; y < dim; y += 2) {
			int offx = off;
			for (int x = 1; x < dim; x += 2) {
				c1 = tool_rep[offx - 2 + 0];
				c2 = tool_rep[offx - 2 + 1];
				c3 = tool_rep[offx + 2 + 0];
				c4 = tool_rep[offx + 2 + 1];
				tool_rep[offx + 0] = (c1 + c3) / 2;
				tool_rep[offx + 1] = (c2 + c4) / 2;
				offx += 4;
			}
			off += dim * 4;
		}

		// fill odd rows by averaging vertical neighbours
		off = dim * 2;
		// doff is one block row of ints, so each odd-row pixel becomes the mean of the pixels
		// directly above and below; this pass covers every column, including those the first pass
		// filled.
		int doff = 2 * dim;
		for (int y = 1; y < dim; y += 2) {
			int offx = off;
			for (int x = 0; x < dim; x++) {
				c1 = tool_rep[offx - doff + 0];
				c2 = tool_rep[offx - doff + 1];
				c3 = tool_rep[offx + doff + 0];
				c4 = tool_rep[offx + doff + 1];
				tool_rep[offx + 0] = (c1 + c3) / 2;
				tool_rep[offx + 1] = (c2 + c4) / 2;
				offx += 2;
			}
			off += dim * 4;
		}

		// off and the count start in pixels and are doubled to ints after clipping. Only the first
		// dim-2 block columns and the rows from rc.top to rc.bottom-3 are copied.
		off = rc.top * w + rc.left;
		int to = 0;
		int bytes = dim - 2;

		// Horizontal clipping: a block wholly left of the image copies nothing; one starting left
		// of column 0 skips its first -rc.left pixels, so left -5 with dim 25 copies 18 pixels
		// from block column 5 into image column 0; one reaching past column width-1 is shortened
		// by the overhang.
		if (rc.right <= 0)
			bytes = 0;
		else if (rc.left < 0) {
			off = rc.top * w;
			to = (-rc.left);
			bytes -= to;
		} else if (rc.right >= w1)
			bytes -= rc.right - w1;

		if (bytes > 0) {
			to *= 2;
			off *= 2;
			bytes *= 2;
			int y1 = rc.bottom - 2;
			// Rows outside 0..height-2 are skipped but still advance both offsets, so the rows
			// that are copied stay aligned.
			for (int y = rc.top; y < y1; y++) {
				if (y >= 0 && y < h1)
					System.arraycopy(tool_rep, to, repers, off, bytes);
				off += 2 * w;
				to += 2 * dim;
			}
		}
	}
	/**
	 * Re-renders rectangle rc of curBitmap from scaledBitmap through the map at power p (0..64);
	 * final views use the interpolated routine, while playback and slider drags use the plain one.
	 */
	protected synchronized void calcImageRect(Rect rc, int p, boolean fInterpolate) {
		if (repers == null) return;

		if (fInterpolate)
			calcImageRectInterpolate(rc, p);
		else
			calcImageRectNoInterpolate(rc, p);
	}

	/**
	 * Plain native render; an ExceptionInInitializerError from the native class is swallowed, and
	 * the routine does not run.
	 */
	protected void calcImageRectNoInterpolate(Rect rc, int p) {
		try {
			com.stoik.deformer.DeformerDoc.calcImgRectNoInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom, repers, p);
		}
		catch(ExceptionInInitializerError ee) {
			// native library unavailable
		}
	}

	/**
	 * Same call through the interpolating native routine, with the same handling of a failed
	 * native class.
	 */
	protected void calcImageRectInterpolate(Rect rc, int p) {
		try {
			com.stoik.deformer.DeformerDoc.calcImgRectInterpolate(scaledBitmap, curBitmap, rc.left, rc.top, rc.right, rc.bottom, repers, p);
		}
		catch(ExceptionInInitializerError ee) {
			// native library unavailable
		}
	}
	/**
	 * Restarts the mouse worker: a thread in NEW state is started, and a TERMINATED one is
	 * replaced because a Java thread cannot be started twice; a worker still running is left
	 * alone.
	 */
	public synchronized void resume() {
		stopThreadsSignaled = false;
		if (mouseThread != null) mouseThread.stopMouseThread = false;
		Thread.State state = mouseThread.getState();
		switch (state) {
	    	  case NEW:
			    mouseThread.start();
	    	  break;	
	    	  case TERMINATED:
			    if (mouseThread != null) mouseThread.stopMouseThread = false;
			    mouseThread = new ProcessMouseThread();
			    mouseThread.start();
	             break;
	      }
	}

	/**
	 * Asks the worker to stop and, if it is blocked in getMouseEvent, wakes it so its empty wait
	 * returns null and run exits; playback is stopped too.
	 */
	public synchronized void pause() {
		stopThreadsSignaled = true;
		if (mouseThread != null) {
			mouseThread.stopMouseThread = true;
			// notify is valid here because pause holds the document lock, the same monitor the
			// worker waits on.
			if (mouseThread.getState() == Thread.State.WAITING) {
				notify();
			}
		}
	   stopPlay();
	}
	
	/**
	 * Returns the projects folder under external storage, creating it and any missing parents.
	 */
	public String getDeformationsPath() {
        String path = Environment.getExternalStorageDirectory().toString();
        File getDir = new File(path+"/"+MAIN_FOLDER_NAME+PROJECTS_FOLDER_NAME);
        getDir.mkdirs();
        return getDir.toString();
	}

	/**
	 * Picks the first free project name: Deformation.dfm2, then Deformation 1.dfm2, Deformation
	 * 2.dfm2 and so on; if the first two exist it returns Deformation 2.dfm2.
	 */
	private String getDeformationPath() {
		String str0 = getDeformationsPath();
		String str = "Deformation";
		String path0 = getDeformationsPath()+"/"+str+FTYPE;
		File path = new File(path0);
		if (path.exists()) {
			int n = 1;
			while (true) {
				str = "Deformation "+Integer.toString(n);
				path = new File(str0+"/"+str+FTYPE);
				if (!path.exists()) 
					break;
				n += 1;
			}
		}
		return str0+"/"+str+FTYPE;		
	}

	/**
	 * Saves to a new numbered file and clears modified only when the write succeeded.
	 */
	public void saveDeformation() {
		String str = getDeformationPath();		
	    if (writeToFile(str))
	        modified = false;
	 }

	/**
	 * Old-style undo lowers power by 8, stopping at 0, and re-renders; from 64 it takes eight
	 * undos to reach the unwarped image. The map itself is not changed.
	 */
	private void undoOld() {
	    if (power > 0) {
	        power -= 8;
	        if (power < 0) power = 0;
	        if (power == 0) canUndo = false;
	        canRedo = true;

	          Rect rc = new Rect(0, 0, imageWidth, imageHeight);
	          calcImageRect(rc, power, true);

	          if (viewHolder != null) {
	              viewHolder.updateImage();
	              viewHolder.updateUndoRedo();
	          }
	    }

	}

	/**
	 * Raises power by 8 up to 64; redo disables itself on reaching 64.
	 */
	private void redoOld() {
	    if (power < 64) {
	        power += 8;
	        if (power > 64) power = 64;
	        if (power == 64) canRedo = false;

	        canUndo = true;

	        Rect rc = new Rect(0, 0, imageWidth, imageHeight);
	        calcImageRect(rc, power, true);

	        if (viewHolder != null) {
	            viewHolder.updateImage();
	            viewHolder.updateUndoRedo();
	        }
	    }
	}

	/**
	 * Steps back one map: from slot 0 to the slot 1 snapshot, or from slot 1 to slot 2 after
	 * clearing it to zeros, which shows the unwarped image and ends the undo chain. Renders the
	 * whole image at the current power and updates the view.
	 */
	public void undo() {
        if (oldStyleUndo) { undoOld(); return; }

        if (repers == null)
            return;

        if (repers == repersBU[0] && repersBU[1] != null) {
            repers = repersBU[1];
            canRedo = true;
        }
        else if (repers == repersBU[1] && repersBU[2] != null) {
            int l = repersBU[2].length;
            for (int i = 0; i < l; i++) {
                repersBU[2][i] = 0;
            }
            repers = repersBU[2];
            canUndo = false;
            canRedo = true;
        }
        else
            return;

        // Undo also stops when the snapshot count runs out, even if another slot is still
        // available.
        numUpdateBU--;
        if (numUpdateBU <= 0)
            canUndo = false;

        Rect rc = new Rect(0, 0, imageWidth, imageHeight);
        calcImageRect(rc, power, true);


        if (viewHolder != null) {
            viewHolder.updateImage();
            viewHolder.updateUndoRedo();
        }
	}

	/**
	 * Steps forward: from slot 1 back to slot 0, or from slot 2 to slot 1. At slot 0 there is
	 * nothing newer, so it only clears canRedo and refreshes the view.
	 */
	public void redo() {
      if (oldStyleUndo) { redoOld(); return; }
      if (repers == null || repersBU[1] == null)
          return;
      if (repers == repersBU[0]) {
          canRedo = false;
          if (viewHolder != null) {
              viewHolder.updateImage();
              viewHolder.updateUndoRedo();
          }
          return;
      }
      else if (repers == repersBU[1] && repersBU[0] != null) {
          repers = repersBU[0];
          canRedo = false;
      }
      else if (repers == repersBU[2] && repersBU[1] != null) {
          repers = repersBU[1];
      }

      numUpdateBU++;

      Rect rc = new Rect(0, 0, imageWidth, imageHeight);
      calcImageRect(rc, power, true);

      canUndo = true;

      if (viewHolder != null) {
          viewHolder.updateImage();
          viewHolder.updateUndoRedo();
      }
	}

    /**
     * Applies a face template read from a file: snapshots the map, lets faceProcess write the
     * template into repers and return the changed rectangle, then renders that rectangle at full
     * power. faceProcess must exist, which scaleBitmap with createFaceProc or readFromFile
     * provides.
     */
    public void presetFile(Activity act, String fileName) {
        updateBU();

        FileFaceTool ft = new FileFaceTool(act, fileName);
        Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
        calcImageRect(rc, 64, true);
        modified = true;
        if (viewHolder != null) {
            viewHolder.updateImage();
            viewHolder.updateUndoRedo();
        }
    }

	/**
	 * Same sequence as presetFile with the built-in nose tool; the eyes, smile and chin presets
	 * below differ only in the tool.
	 */
	public void presetNose() {
		updateBU();
		FaceTool ft = new BigNoseTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
		calcImageRect(rc, 64, true);
		modified = true;
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	public void presetEyes() {
		updateBU();
		FaceTool ft = new BigEyesTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
		calcImageRect(rc, 64, true);
		modified = true;
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	public void presetSmile() {
		updateBU();
		FaceTool ft = new SmileTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
		calcImageRect(rc, 64, true);
		modified = true;
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	public void presetChin() {
		updateBU();
		FaceTool ft = new ChinTool();
		Rect rc = faceProcess.process(repers, imageWidth, imageHeight, ft);
		calcImageRect(rc, 64, true);
		modified = true;
		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updateUndoRedo();
		}
	}

	/**
	 * Face count from faceProcess, or 0 when no FaceProcess has been built.
	 */
	int getNumFaces() {
		if (faceProcess != null)
			return faceProcess.numFaces();
		else
			return 0;
	}

	/**
	 * Writes the project: a length-prefixed JPEG of the working image (quality 85), a
	 * length-prefixed JPEG of the result (quality 60), width, height, power and map length
	 * followed by the map, the source file name as UTF-16 chars after its length, then an overlay
	 * flag and, when set, its position, size, format flag, byte count and raw pixels. All ints are
	 * big-endian, the ByteBuffer default. Returns false on any exception or lack of memory.
	 */
	public boolean writeToFile(String strFileName) {
		FileOutputStream fOut = null;
		try {
			File file = new File(strFileName);
		
			fOut = new FileOutputStream(file);
		
			java.nio.channels.FileChannel fc = fOut.getChannel(); 
			
			// Space for the first block's length is left open; the JPEG is written through the
			// stream, which shares the channel's position.
			fc.position(4);
			
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			// The value stored at offset 0 is the whole block length including its 4-byte prefix:
			// a 10,000-byte JPEG gives 10,004, which is also where the next block starts. readBm
			// seeks by this value.
			int off1 = (int)fc.position();
			ByteBuffer lBuffer = java.nio.ByteBuffer.allocateDirect( 4 );
			lBuffer.putInt(off1);
			fc.position(0);
			lBuffer.position(0);
			fc.write(lBuffer);
			
			
			// The second block repeats the pattern at off1: length prefix at off1, JPEG from
			// off1+4, and off2-off1 written back into the prefix.
			fc.position(off1+4);
			curBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
			int off2 = (int)fc.position();
			lBuffer.position(0);
			lBuffer.putInt(off2-off1);
			fc.position(off1);
			lBuffer.position(0);
			fc.write(lBuffer);
    		fc.position(off2);

			// 16 header bytes plus 4 per map entry.
			ByteBuffer intsBuffer = java.nio.ByteBuffer.allocateDirect( repers.length*4 + 4 + 12 );
			intsBuffer.putInt(imageWidth);
			intsBuffer.putInt(imageHeight);
			intsBuffer.putInt(power);
			intsBuffer.putInt(repers.length);
	        // The int view starts at the buffer's current position, just after the four header
	        // ints, so the map follows them without overwriting them.
	        java.nio.IntBuffer intBuffer = intsBuffer.asIntBuffer();
	        intBuffer.put(repers);
	        intsBuffer.position(0);
			fc.write(intsBuffer);
			
			// String.length counts UTF-16 chars and putChar writes 2 bytes each, hence len*2 plus
			// the length int.
			int len = initialFileName.length();
			ByteBuffer buffer1 = java.nio.ByteBuffer.allocateDirect( len*2 + 4 );
			buffer1.putInt(len);
	        if (len > 0) {
	        	char[] cnameBuffer = new char[len];
	        	initialFileName.getChars(0,len,cnameBuffer,0);
			    for (int i=0;i < len; i++) {
			    	buffer1.putChar(cnameBuffer[i]);
			    }
			}
	        buffer1.position(0);
			fc.write(buffer1);


			// Flag int: 1 when an overlay follows, 0 when the file ends here.
			buffer1 = java.nio.ByteBuffer.allocateDirect( 4 );
			if (drawBitmap != null)
				buffer1.putInt(1);
			else
				buffer1.putInt(0);
	        buffer1.position(0);
			fc.write(buffer1);

			if (drawBitmap != null) {
				buffer1 = java.nio.ByteBuffer.allocateDirect( 8 );
				buffer1.putInt((int)drawBitmapPos.x);
				buffer1.putInt((int)drawBitmapPos.y);
		        			
		        buffer1.position(0);
				fc.write(buffer1);
				
				// copyPixelsToBuffer writes after the four header ints because the buffer position
				// is already at 16.
				int datSize = drawBitmap.getByteCount();
				buffer1 = java.nio.ByteBuffer.allocateDirect(datSize+ 4 + 12);
				buffer1.putInt(drawBitmap.getWidth());
				buffer1.putInt(drawBitmap.getHeight());
				buffer1.putInt(drawBitmap.getConfig() == Bitmap.Config.ARGB_8888? 1: 0);
				buffer1.putInt(datSize);
				
				drawBitmap.copyPixelsToBuffer(buffer1);

		        buffer1.position(0);
				fc.write(buffer1);

			}
			
			// Forces the written content to the storage device before the channel closes.
			fc.force(false);

			fc.close(); 

           fOut.flush();
           fOut.close();

			
			return true;
    	} catch (Exception e) {
    		return false;
    	} catch (OutOfMemoryError e) {
    		return false;
    	} finally {
    		try { if (fOut != null) fOut.close(); } catch (IOException e) {}
    	}
	}
	
	/**
	 * Recycles every bitmap this document holds and drops the map and all undo slots, then runs
	 * the collector so the memory can be reused by the next load.
	 */
	void freeAll() {
	    if (initialImage != null && !initialImage.isRecycled()) initialImage.recycle();
        initialImage = null;
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) scaledBitmap.recycle();
        scaledBitmap = null;
        if (curBitmap != null && !curBitmap.isRecycled()) curBitmap.recycle();
        curBitmap = null;
        repersBU[0] = null;
        repersBU[1] = null;
        repersBU[2] = null;
        if (drawBitmap != null) drawBitmap.recycle();
        drawBitmap = null;
        repers = null;
        System.gc();
        System.runFinalization();
        System.gc();

	}
	/**
	 * Reads one length-prefixed JPEG block at the channel position: the first int is the block
	 * length with its prefix, and the first two bytes after it must equal fixed signature values.
	 * On a match the image is decoded and the channel moved to the end of the block; on a mismatch
	 * the position is restored and null returned, as it is on any error.
	 */
	static Bitmap readBm(FileInputStream fIn, java.nio.channels.FileChannel fc) {
		try {
		    long pos0 = fc.position();
		        
	        java.nio.ByteBuffer lBuffer = java.nio.ByteBuffer.allocate( 4 );
	        while( lBuffer.remaining() > 0 ) {
				int read = fc.read( lBuffer );
				if (read <= 0) throw new IOException();
			}
	        lBuffer.position( 0 );
			int off2 = lBuffer.getInt();
			
			
			// Reads the first 4 payload bytes; only the first two are compared.
			fc.position(pos0+4);
	        lBuffer.position( 0 );
	        while( lBuffer.remaining() > 0 ) {
				int read = fc.read( lBuffer );
				if (read <= 0) throw new IOException();
			}

			byte hdr[] = new byte[4];
	        lBuffer.position( 0 );
	        for (int i=0;i < 4; i++) {
	        	hdr[i] = lBuffer.get();
	        }
	        if (hdr[0] == -1 && hdr[1] == -40) {
				// Rewinds to the payload start because the signature read moved the shared
				// position.
				fc.position(pos0+4);
				Bitmap bmp = BitmapFactory.decodeStream(fIn);

				// The decoder may read past the JPEG's end through the stream, so the position is
				// set from the stored length rather than left where decoding stopped.
				fc.position(pos0 + off2);
				return bmp;
	        }
	        else {
				fc.position(pos0);
				return null;
	        }

		} catch (Exception e) {
   			return null;
		}
	}

	/**
	 * Extracts only the overlay from a project whose two image blocks were already read: it skips
	 * the 16-byte header, the map and the name, then reads the overlay block into a new bitmap and
	 * its position into pos. Returns null when the file ends, the flag is 0 or any check or read
	 * fails.
	 */
	static Bitmap readDrawBm(FileInputStream fIn, java.nio.channels.FileChannel fc, long flen, PointF pos) {
		try {
        	
	        java.nio.ByteBuffer lBuffer = java.nio.ByteBuffer.allocate( 16 );
	        while( lBuffer.remaining() > 0 ) {
				int read = fc.read( lBuffer );
				if (read <= 0) throw new IOException();
			}
			// The fourth header int is the map length; each entry takes 4 bytes, so the map is
			// skipped by seeking size*4 bytes.
			int size = lBuffer.getInt(12);

	        long pos0 = fc.position();
	        pos0 = pos0 + size*4;
			fc.position(pos0);
			if (fc.position() >= flen) {
				return null;
			}
			Bitmap bm = null;
            // Skips the name; a failure here is ignored, and the end-of-file check below decides
            // whether to continue.
            try {
                lBuffer = java.nio.ByteBuffer.allocate( 4 );
                while( lBuffer.remaining() > 0 ) {
                    int read = fc.read( lBuffer );
                    if (read <= 0) throw new IOException();
                }
                lBuffer.position( 0 );
                int len = lBuffer.getInt();
                if (len > 0) {
                    if ((long) len * 2 > flen - fc.position())
                        throw new IOException();
                    java.nio.ByteBuffer lBuffer1 = java.nio.ByteBuffer.allocate( len*2 );
                    while( lBuffer1.remaining() > 0 ) {
                        int read = fc.read( lBuffer1 );
                        if (read <= 0) throw new IOException();
                    }
                }
            } catch (Exception e) {

            }
			
			if (fc.position() >= flen) {
				return null;
			}

			try {
                lBuffer = java.nio.ByteBuffer.allocate( 4 );
                while( lBuffer.remaining() > 0 ) {
                    int read = fc.read( lBuffer );
                    if (read <= 0) throw new IOException();
                }
                lBuffer.position( 0 );
                int len2 = lBuffer.getInt();

                // Flag 0 means the project has no overlay.
                if (len2 == 0) 
                	return null;

                lBuffer = java.nio.ByteBuffer.allocate( 24 );
                while( lBuffer.remaining() > 0 ) {
                    int read = fc.read( lBuffer );
                    if (read <= 0) throw new IOException();
                }
                lBuffer.position( 0 );
                pos.x = lBuffer.getInt();
                pos.y = lBuffer.getInt();
                int dib_w = lBuffer.getInt();
                int dib_h = lBuffer.getInt();
                int argb = lBuffer.getInt();
                size = lBuffer.getInt();
                // Rejects non-positive sizes, a byte count beyond the rest of the file, and byte
                // counts too small for the pixels; a 100x50 ARGB_8888 overlay needs at least
                // 20,000 bytes and an RGB_565 one 10,000.
                if (dib_w <= 0 || dib_h <= 0 || size < 0
                        || size > flen - fc.position()
                        || (long) dib_w * dib_h * (argb == 1 ? 4 : 2) > size)
                    throw new IOException();

                lBuffer = java.nio.ByteBuffer.allocate( size );
                while( lBuffer.remaining() > 0 ) {
                    int read = fc.read( lBuffer );
                    if (read <= 0) throw new IOException();
                }
                lBuffer.position( 0 );

                bm = Bitmap.createBitmap(dib_w, dib_h, argb == 1?Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
                bm.copyPixelsFromBuffer(lBuffer);
            } catch (Exception e) {
                bm = null;
            }

			
			return bm;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Static preview reader: bitmaps[0] gets the working image and bitmaps[1] the result with any
	 * overlay drawn on, both at full size. Returns false if the file cannot be opened or a step
	 * throws.
	 */
	public static boolean readBitmaps(String strFileName, Bitmap[] bitmaps) {
		FileInputStream fIn = null;
		try {
			File file = new File(strFileName);
			fIn = new FileInputStream(file);

    		java.nio.channels.FileChannel fc = fIn.getChannel();

    		bitmaps[0] = readBm(fIn, fc);
    		bitmaps[1] = readBm(fIn, fc);

    		PointF pos = new PointF();
    		File ff = new File(strFileName);
    	    Bitmap db = readDrawBm(fIn, fc, ff.length(), pos);
    	    // The overlay is drawn onto a mutable copy because a decoded bitmap need not be
    	    // mutable; bitmaps[1] is replaced with that copy.
    	    if (db != null) {
			    Bitmap bitmap = bitmaps[1].copy(bitmaps[1].getConfig(), true);
			    Canvas c = new Canvas(bitmap);
			    c.drawBitmap(db, pos.x, pos.y, null);
			    bitmaps[1] = bitmap;
    	    }

    		fc.close();
    		fIn.close();		    


			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { if (fIn != null) fIn.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Builds project thumbnails as readBitmaps does, then scales both so the longer side is
	 * projectPreviewSize. It calls freeAll on this document first, so calling it on the document
	 * being edited discards that document's images and map.
	 */
	public boolean readThumbsBitmaps(String strFileName, Bitmap[] bitmaps) {
		FileInputStream fIn = null;
		try {
			freeAll();
			
			File file = new File(strFileName);
			
			fIn = new FileInputStream(file);

    		java.nio.channels.FileChannel fc = fIn.getChannel();

    		Bitmap prev = readBm(fIn, fc);
    		Bitmap prevd = readBm(fIn, fc);

    		PointF pos = new PointF();
    	    Bitmap db = readDrawBm(fIn, fc, new File(strFileName).length(), pos);
    	    if (db != null && prevd != null) {
			    prevd = prevd.copy(prevd.getConfig(), true);
			    Canvas c = new Canvas(prevd);
			    c.drawBitmap(db, pos.x, pos.y, null);
    	    }

    		fc.close();
    		fIn.close();		    

			int w = prev.getWidth(); 
			int h = prev.getHeight();
			
			// Example with a limit of 320: a 1080x810 preview scales by 320/1080, about 0.296, to
			// 320x240; previews already within the limit are returned unscaled.
			if (w > projectPreviewSize || h > projectPreviewSize) {
				float scale = (float)projectPreviewSize / (float)(w > h? w: h);
				Matrix matrix = new Matrix();   
				matrix.postScale(scale, scale);  
				bitmaps[0] = Bitmap.createBitmap(prev, 0, 0, w, h, matrix, true);
				bitmaps[1] = Bitmap.createBitmap(prevd, 0, 0, w, h, matrix, true);
			}
			else {
				bitmaps[0] = prev;
				bitmaps[1] = prevd;
			}

			return true;
		} catch (Exception e) {
			return false;
		} catch (OutOfMemoryError e) {
			return false;
		} finally {
			try { if (fIn != null) fIn.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Loads a project into this document: both images, width, height, power and the map, then the
	 * optional source name and overlay. The working image is rebuilt from the first block and
	 * faceProcess recreated. Returns false on any read, size or memory failure; on success undo
	 * starts with one step and fromFile makes scaleBitmap keep this state.
	 */
	public boolean readFromFile(String strFileName) {
		FileInputStream fIn = null;
		try {
			freeAll();
			
			File file = new File(strFileName);
			
			fIn = new FileInputStream(file);

    		java.nio.channels.FileChannel fc = fIn.getChannel();

			// readBm returns null for a block without the expected signature; a null working image
			// makes the later getConfig call throw, which the catch turns into false.
			initialImage = readBm(fIn, fc);
			curBitmap = readBm(fIn, fc);

	        java.nio.ByteBuffer intsBuffer = java.nio.ByteBuffer.allocate( 16 );
	        while( intsBuffer.remaining() > 0 ) {
				int read = fc.read( intsBuffer );
				if (read <= 0) throw new IOException();
			}
			imageWidth = intsBuffer.getInt(0);
			imageHeight = intsBuffer.getInt(4);
			power = intsBuffer.getInt(8);
			int len = intsBuffer.getInt(12);
			// The map must hold exactly two ints per pixel and fit in the rest of the file; long
			// arithmetic keeps the products from overflowing. A 1080x810 project needs 1,749,600
			// ints, 6,998,400 bytes.
			if (imageWidth <= 0 || imageHeight <= 0 || len < 0
					|| (long) imageWidth * 2 * imageHeight != len
					|| (long) len * 4 > file.length() - fc.position())
				throw new IOException();

            java.nio.ByteBuffer buf1 = java.nio.ByteBuffer.allocate( len*4 );
            while( buf1.remaining() > 0 ) {
                int read = fc.read( buf1 );
                if (read <= 0) throw new IOException();
            }
            buf1.flip();

            // allocRepers sizes the map from the imageWidth and imageHeight just read, so it
            // matches len before the ints are copied into it.
            allocRepers(false);
            buf1.asIntBuffer().get(repers);


            // The name and overlay sections are optional; a file that ends after the map loads
            // with an empty name and no overlay.
            if (fc.position() >= file.length()) {
                initialFileName = "";
            }
            else {
            try {
                ByteBuffer lBuffer = java.nio.ByteBuffer.allocate( 4 );
                while( lBuffer.remaining() > 0 ) {
                    int read = fc.read( lBuffer );
                    if (read <= 0) throw new IOException();
                }
                lBuffer.position( 0 );
                len = lBuffer.getInt();
                if (len > 0) {
                    if ((long) len * 2 > file.length() - fc.position())
                        throw new IOException();
                    java.nio.ByteBuffer lBuffer1 = java.nio.ByteBuffer.allocate( len*2 );
                    while( lBuffer1.remaining() > 0 ) {
                        int read = fc.read( lBuffer1 );
                        if (read <= 0) throw new IOException();
                    }
                    lBuffer1.position( 0 );
                    char cbuffer[] = new char[len];
                    for (int i=0;i < len; i++) {
                        cbuffer[i] = lBuffer1.getChar();
                    }
                    initialFileName = new String(cbuffer);
                }
                else
                    initialFileName = "";
            } catch (Exception e) {
                initialFileName = "";
            }
            }

            // The same end-of-file test guards the overlay section, and any failure inside it only
            // drops the overlay.
            if (fc.position() >= file.length()) {
                drawBitmap = null;
            }
            else {
            try {
	            java.nio.ByteBuffer lBuffer = java.nio.ByteBuffer.allocate( 4 );
                while( lBuffer.remaining() > 0 ) {
                    int read = fc.read( lBuffer );
                    if (read <= 0) throw new IOException();
                }
                lBuffer.position( 0 );
				int len2 = lBuffer.getInt();

				if (len2 == 0) 
					drawBitmap = null;
				else {
	                lBuffer = java.nio.ByteBuffer.allocate( 24 );
                    while( lBuffer.remaining() > 0 ) {
                        int read = fc.read( lBuffer );
                        if (read <= 0) throw new IOException();
                    }
                    lBuffer.position( 0 );
	                drawBitmapPos = new PointF();
	                drawBitmapPos.x = lBuffer.getInt();
	                drawBitmapPos.y = lBuffer.getInt();
	                int dib_w = lBuffer.getInt();
	                int dib_h = lBuffer.getInt();
	                int argb = lBuffer.getInt();
	                int size = lBuffer.getInt();
	                if (dib_w <= 0 || dib_h <= 0 || size < 0
	                		|| size > file.length() - fc.position()
	                		|| (long) dib_w * dib_h * (argb == 1 ? 4 : 2) > size)
	                	throw new IOException();

	                lBuffer = java.nio.ByteBuffer.allocate( size );
                    while( lBuffer.remaining() > 0 ) {
                        int read = fc.read( lBuffer );
                        if (read <= 0) throw new IOException();
                    }
                    lBuffer.position( 0 );

	                drawBitmap = Bitmap.createBitmap(dib_w, dib_h, argb == 1?Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
	                drawBitmap.copyPixelsFromBuffer(lBuffer);
				}
			} catch (Exception e) {
                drawBitmap = null;
            }
            }

    		fc.close();
    		fIn.close();		    
        		

			
	        // Both images are kept as RGB_565, the configuration scaleBitmap also produces.
	        if (initialImage.getConfig() != Bitmap.Config.RGB_565) {
	        	Bitmap bm1 = initialImage.copy(Bitmap.Config.RGB_565, false);
	        	initialImage.recycle();
	        	initialImage = bm1;
	        }
	        if (curBitmap != null && curBitmap.getConfig() != Bitmap.Config.RGB_565) {
	        	Bitmap bm1 = curBitmap.copy(Bitmap.Config.RGB_565, false);
	        	curBitmap.recycle();
	        	curBitmap = bm1;
	        }
	        
	        int w = initialImage.getWidth();
	        int h = initialImage.getHeight();
	        // Image sizes must match the stored map size, or the map would not line up with the
	        // pixels.
	        if (w != imageWidth || h != imageHeight)
	        	return false;
	        if (curBitmap != null && (curBitmap.getWidth() != imageWidth || curBitmap.getHeight() != imageHeight))
	        	return false;
	        
	        imageWidthInitial = w;
	        imageHeightInitial = h;
	        
	        // createBitmap with a whole bitmap may return the same object, so initialImage is only
	        // dropped below, not recycled.
	        scaledBitmap = Bitmap.createBitmap(initialImage);
	        
	        // A missing result block is replaced by an unwarped copy of the working image.
	        if (curBitmap == null) curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
	        
	        faceProcess = new FaceProcess(scaledBitmap);
	        initialImage = null;
	        
		} catch (Exception e) {
			return false;
		} catch (OutOfMemoryError e) {
			return false;
		} finally {
			try { if (fIn != null) fIn.close(); } catch (IOException e) {}
		}

		// Set only after every read succeeded; undo is offered when the loaded map has any
		// non-zero displacement.
		fromFile = true;
		numUpdateBU = 1;
		canUndo = !zeroRepers();
        canRedo = false;
		return true;
	}
	
    /**
     * Builds one demo project in a separate document: loads a bundled sample, fits it to the
     * screen turned to match the image's orientation, applies the nose, eyes, smile and chin
     * presets, saves it under projName and frees the document.
     */
    private void createDemoProject(Activity act, String fname, String projName) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int h = metrics.heightPixels;
        int w = metrics.widthPixels;
        DeformerDoc doc = new DeformerDoc();
        doc.loadImageFromAssets(act, fname);
        if (doc.initialImage != null) {
            // Example: a 1080x1920 portrait screen with a landscape sample becomes a 1920x1080
            // target, so the sample is fitted as if the device were turned.
            if (doc.initialImage.getWidth() > doc.initialImage.getHeight()) {
                if (w < h) {
                    int t = w; w = h; h = t;
                }
            }
            else if (w > h) {
                int t = w; w = h; h = t;
            }

            // noBU skips the backup maps; createFaceProc builds the FaceProcess the presets below
            // use.
            doc.scaleBitmap(w, h, true, true);
    		doc.presetNose();
    		doc.presetEyes();
    		doc.presetSmile();
    		doc.presetChin();
    		String str = getDeformationsPath();
    		str += "/"+projName+FTYPE;
    		doc.writeToFile(str);
    		doc.freeAll();    		
        }
    }
    
    /**
     * Demo projects are written only when the projects folder does not exist yet; once a demo is
     * saved the folder exists and later runs skip this.
     */
    private void createDemoProjects(Activity act) {
    	String path = Environment.getExternalStorageDirectory().toString();
        File getDir = new File(path+"/"+MAIN_FOLDER_NAME+PROJECTS_FOLDER_NAME);
        if (!getDir.exists()) {
        	String str = act.getString(R.string.loading);
        	Toast.makeText(act, str, Toast.LENGTH_LONG).show();
        	createDemoProject(act, "sample2.jpg", "sample2");
        	createDemoProject(act, "sample1.jpg", "sample1");
        }
    }

	/**
	 * Loads the project named sample from the projects folder.
	 */
	public boolean loadSample() {
		String str = getDeformationsPath();
		str += "/sample"+FTYPE;
		return readFromFile(str);
	}
	
	/**
	 * Ends playback and re-renders the whole image with interpolation at the stored power, which
	 * playback never changed.
	 */
	void stopPlay() {
		if (onPlay) {
			if (timer != null) {
				timer.cancel();
			}
			onPlay = false;

			Rect rc = new Rect(0, 0, imageWidth, imageHeight);
			calcImageRect(rc, power, true);

			if (viewHolder != null) {
				viewHolder.updatePlayState();
				viewHolder.updateImage();
				viewHolder.updatePower(power);
			}
		}
	}

	/**
	 * Starts playback at 10 ticks per second from frame 0 moving forward; the shared timer field
	 * now holds the playback timer.
	 */
	void startPlay() {
		playDir = 1;
		onPlay = true;
		frame = 0;
		PlayTimerTask playTimerTask = new PlayTimerTask(this);
		timer = new Timer();
		timer.schedule(playTimerTask, 0, 1000 / FPS);
		if (viewHolder != null) {
			viewHolder.updatePlayState();
		}
	}
	public boolean isOnPlay() {
		return onPlay;
	}
	
	/**
	 * Turns the frame into a power level and bounces at both ends. With power 64, frame 5 gives
	 * 32, frame 10 gives 64, and frame 11 gives 70, which is clamped to 64 and reverses direction;
	 * on the way down frame -1 gives -6, clamped to 0 and reversed. One sweep takes about a
	 * second.
	 */
	public void processPlayTimer() {
		int p = frame * power / playDur / FPS;
		if (p < 0) {
			playDir = -playDir;
			p = 0;
		}
		if (p > power) {
			playDir = -playDir;
			p = power;
		}
		
		if (repers == null) return;
		if (scaledBitmap == null) return;

		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		// Non-interpolated rendering keeps each tick cheap; the stored power is left untouched.
		calcImageRect(rc, p, false);

		frame += playDir;

		if (viewHolder != null) {
			viewHolder.updateImage();
			viewHolder.updatePower(p);
		}
	}
	/**
	 * Slider drag: sets power and re-renders without interpolation; the map is not changed until
	 * applyPower runs.
	 */
	public void setPowerPercent(int progress) {
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		power = progress;
		calcImageRect(rc, power, false);
		if (viewHolder != null) {
			viewHolder.updateImage();
		}
	}
	/**
	 * Slider release: re-renders the whole image with interpolation at the final power.
	 */
	public void stopPowerPercent() {
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
		calcImageRect(rc, power, true);
		if (viewHolder != null) {
			viewHolder.updateImage();
		}
	}

	public int getPower() {
		return power;
	}
	/**
	 * A queued touch with its points converted to image pixels when it was queued; -4000 marks a
	 * point off the image, and doubleTap records that a second pointer was present.
	 */
	private class MouseEvent {
		private boolean doubleTap;
		private int pt0x,pt0y,pt1x,pt1y;
		public MouseEvent(MotionEvent event) {
			PointF vp0 = new PointF(event.getX(), event.getY());
			Point pp0 = getImagePoint(vp0);
			if (pp0 != null) {
				pt0x = pp0.x; pt0y = pp0.y; 
			} 
			else {
				pt0x = pt0y = -4000; 
			}
			doubleTap = false;
			if (event.getPointerCount() > 1) {
				PointF vp1 = new PointF(event.getX(1), event.getY(1));
				pp0 = getImagePoint(vp1);
				if (pp0 != null) {
					pt1x = pp0.x; pt1y = pp0.y; 
				} 
				else {
					pt1x = pt1y = -4000; 
				}
				doubleTap = true;
			}
		}
	}
	
	/**
	 * Touch queue shared between the touch handler and ProcessMouseThread; it is only read or
	 * changed inside synchronized methods of the document.
	 */
	ArrayList<MouseEvent> mouseEvents = new ArrayList<MouseEvent>();

	/**
	 * Blocks once when the queue is empty; wait releases the lock, so other synchronized methods
	 * can run meanwhile. A notify with nothing queued, as sent by pause, or an interrupt yields
	 * null.
	 */
	synchronized MouseEvent getMouseEvent() {
		MouseEvent ret = null;
		if (mouseEvents.size() == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (mouseEvents.size() != 0) {
			ret = mouseEvents.remove(0);
		}
		return ret;
	}
	/**
	 * Worker that drains the touch queue for non-timed tools: each event applies tool[0] at its
	 * first point when that is on the image and, for two-finger events with a second tool, tool[1]
	 * at the second point, re-renders each tool rectangle at full power and posts a redraw.
	 */
	private class ProcessMouseThread extends Thread {
		boolean stopMouseThread = false;

		   /**
		    * A Handler built without a looper attaches to the looper of the thread constructing
		    * it, so redrawImage runs on that thread, not on the worker.
		    */
		   @SuppressLint("HandlerLeak")
		Handler mHandler = new Handler() {
             public void handleMessage(Message msg) {
	               redrawImage();
             }
         };

	     ProcessMouseThread() {
	    	 
	     }
		   /**
		    * The inner loop ends when getMouseEvent returns null; the outer loop then re-checks
		    * the stop flag and waits again if it is still clear.
		    */
		   public void run() {
		      while (!stopMouseThread) {
		         while (!stopMouseThread) {
		        	MouseEvent ev;
		        	ev = getMouseEvent();
		        	if (ev == null) break;
		        	boolean intrpol = true;
		        	int p = 64;
		        	if (ev.pt0x != -4000) {
						applyTool(ev.pt0x, ev.pt0y, 0);
						Rect rc = tool[0].getToolRect(ev.pt0x, ev.pt0y);
						calcImageRect(rc, p, intrpol);
		        		
		        	}

		        	// The second point is used only when the first finger was on the image.
		        	if (ev.doubleTap && tool[1] != null && ev.pt0x != -4000) {
						applyTool(ev.pt1x, ev.pt1y, 1);
						Rect rc = tool[1].getToolRect(ev.pt1x, ev.pt1y);
						calcImageRect(rc, p, intrpol);
		        	}
					mHandler.sendEmptyMessage(0);
					modified = true;
		         }		        
		      }
		   }
		}	
	/**
	 * Created with the document; resume starts it or replaces it once it has terminated.
	 */
	ProcessMouseThread mouseThread = new ProcessMouseThread();

	  /**
	   * Returns a mutable copy of the displayed bitmap with the overlay drawn at drawBitmapPos
	   * with the given alpha (0 to 255); the overlay drawn is the one held by
	   * StartActivity.deformerDoc.
	   */
	  Bitmap render(int alpha) {
	     Bitmap dstBitmap = getCurBitmap().copy(getCurBitmap().getConfig(), true);
	     if (dstBitmap == null)
	    	 return null;
	     if (drawBitmap != null) {
	         Canvas c = new Canvas(dstBitmap);
		     PointF pos = drawBitmapPos;
		     Paint paint = new Paint();
		     paint.setAlpha(alpha);
		     c.drawBitmap(StartActivity.deformerDoc.drawBitmap, pos.x, pos.y, paint);
	     }
	     return dstBitmap;
	  }
	  
	/**
	 * Saves the rendered result, overlay included at full opacity, as JPEG at quality 85; if
	 * render yields nothing the displayed bitmap is saved as it is.
	 */
	public boolean savePhoto(String strFileName) {
		try {
		   File file = new File(strFileName);
		   OutputStream fOut = new FileOutputStream(file);
		   Bitmap bm = render(255);
	       if (bm != null) {
	           bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
	           bm.recycle();     	   
	       }
	       else
		       getCurBitmap().compress(Bitmap.CompressFormat.JPEG, 85, fOut);

	       fOut.flush();
	       fOut.close();
	       return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Renders the whole image at the given power into curBitmap, then refreshes effectBitmap
     * through the native effect when one is selected, otherwise as a plain copy.
     */
    private void recalcAllImage(int power) {
		Rect rc = new Rect(0, 0, imageWidth, imageHeight);
        calcImageRect(rc, power, true);
	
        if (effectType != -1) {
        	com.stoik.deformer.DeformerDoc.HandDrawNDK(curBitmap, effectBitmap, effectType);
        }
        else 
        	effectBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);
    }

	    /**
	     * Supplies video frames: 30 frames that ramp power from 0 to the document's power while
	     * fading the overlay in, reporting progress through the handler. Frames from 30 on return
	     * null.
	     */
	    class GetFrame implements VideoEncoder.GetFrame 
	    {
	       DeformerDoc document;
	       Handler progressHandler;

	       GetFrame(DeformerDoc doc, Handler h)
	       {
	          document = doc;
	          progressHandler = h;
	       }

	       @Override
	       public Bitmap getFrame(int frame) {
	          Bitmap bm = null;
	          int max_frame = 15;
	          int mf = max_frame * 2;
	          if (frame < mf) {
	             // Both ramps divide by 29, so frame 29 reaches full power and alpha 255; with
	             // power 64, frame 15 gives power 33, alpha 131 and progress 50.
	             int p = power*frame/(mf-1);
	             recalcAllImage(p);
	             int a = frame*255/(mf-1);
	             bm = render(a);
	             if (bm == null) 
	                bm = getCurBitmap();
	                
	             Message msg = progressHandler.obtainMessage();
	             msg.arg1 = frame *100 / mf;
	             progressHandler.sendMessage(msg);
	          }
	          return bm;
	       }
	    }

		/**
		 * Encodes the frames to video at 1280x720 for landscape images and 480x720 otherwise, with
		 * a bit-rate argument of 6,000,000; a failure sends an empty message to the handler.
		 */
		public boolean saveMP4(String fileName, Handler progressHandler) {

	          GetFrame gf = new GetFrame(this, progressHandler);
	          
	          VideoEncoder ve = new VideoEncoder(gf);

	          int width = imageWidth>imageHeight? 1280: 480; 
	          int height= 720; 
	          int bit=6*1000000;
	          boolean ret = ve.encode(fileName, width, height, bit);
	          if (!ret) {
	        	  progressHandler.sendEmptyMessage(0);
	          }
	          return ret;
	       }
	    
		/**
		 * Writes a looping GIF at 10 frames per second that rises from no deformation to nearly
		 * full power and back while fading the overlay in and out: 10 frames forward and 9 back.
		 * When stopThreadsSignaled is set it stops early, restores the full render and returns
		 * false.
		 */
		public boolean saveAnimatedGif(String strFileName, Handler progressHandler) {
			try {
				AnimatedGifEncoder anim = new AnimatedGifEncoder();
				if (!anim.start(strFileName)) {
					progressHandler.sendEmptyMessage(0);
					return false;
				}
				anim.setFrameRate(10);
				anim.setRepeat(0);

				int max_frame = 10;
	             int buffer[] = new int[imageWidth*imageHeight];
	             // Forward frames use power*fr/10, so the top frame reaches only 90% of power;
	             // alpha runs from 0 to 255 over frames 0 to 9, and progress from 0 to 45.
	             for (int fr = 0; fr < max_frame; fr++) {
	                int p = power*fr/max_frame;
	                if (stopThreadsSignaled) break;
	    	        recalcAllImage(p);
	                int a = fr*255/(max_frame-1);
	                Bitmap bm = render(a);
	           	    if (bm != null) {
	           	    	bm.getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	           	    	bm.recycle();
	           	    }
	           	    else
	           	    	getCurBitmap().getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	           	    anim.addFrame(buffer, imageWidth, imageHeight);
	                
	                Message msg = progressHandler.obtainMessage();
	                msg.arg1 = fr *50 / max_frame;
	                if (stopThreadsSignaled) break;
	            	progressHandler.sendMessage(msg);
	             }
	             // Backward frames go from fr 9 down to 1, repeating the 90% frame; alpha
	             // (fr-1)*255/8 runs from 255 back to 0, and progress from 55 to 95.
	             for (int fr = max_frame-1; fr > 0; fr--) {
	                int p = power*fr/max_frame;
	                if (stopThreadsSignaled) break;
	    	        recalcAllImage(p);
	                int a = (fr-1)*255/(max_frame-2);
	                Bitmap bm = render(a);
	          	    if (bm != null) {
	          	    	bm.getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	          	    	bm.recycle();
	          	    }
	          	    else
	          	    	getCurBitmap().getPixels(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	          	    anim.addFrame(buffer, imageWidth, imageHeight);
	                
	                Message msg = progressHandler.obtainMessage();
	                msg.arg1 = 100 - fr *50 / max_frame;
	                if (stopThreadsSignaled) break;
	            	progressHandler.sendMessage(msg);
	             }
	             anim.finish();

	             // Restores the normal full-power result after the frames changed curBitmap.
	             recalcAllImage(power);
	             
	             return !stopThreadsSignaled;
			} catch (Exception e) {
				return false;
			} catch (OutOfMemoryError e) {
				return false;
			}
			
		}

		/**
		 * Draws the overlay onto a full-size result. The working image was a centred 4:3 or 3:4
		 * crop, so a scale and an offset map working pixels back to the full image: a 1080x810
		 * working image of a 1600x900 photo gives scale 900/810, about 1.11, and offx
		 * (1600-1200)/2 = 200.
		 */
		void renderFullScreen(Bitmap dstBitmap) {
			if (drawBitmap != null) {
			     int dstWidth = dstBitmap.getWidth();
			     int dstHeight = dstBitmap.getHeight();

			     float scale = 1.0f;
			     int offx = 0;
			     int offy = 0;

			     // Cross-multiplied aspect test: when the full image is relatively wider than the
			     // working one, height decides the scale and the extra width is split between both
			     // sides; otherwise width decides and the extra height is split.
			     if (imageHeight*dstWidth > imageWidth*dstHeight) {
			        offx = (dstWidth - imageWidth*dstHeight/imageHeight) / 2;
			        scale = (float)dstHeight / (float)imageHeight;
			     }
			     else {
			        offy = (dstHeight - imageHeight*dstWidth/imageWidth) / 2;
			        scale = (float)dstWidth / (float)imageWidth;
			     }

			     Matrix m = new Matrix();
			     m.reset();
			     m.postScale(scale, scale);
			     // preTranslate applies the position before the scale, in working-image units, and
			     // postTranslate the centred crop's offset after it, in full-size pixels.
			     m.preTranslate(drawBitmapPos.x, drawBitmapPos.y);
			     m.postTranslate(offx, offy);
			     Canvas c = new Canvas(dstBitmap);
			     Paint paint = new Paint();
			     paint.setAntiAlias(true);
			     paint.setDither(true);

			     c.drawBitmap(drawBitmap, m, paint);
			}
		}
  
  
	/**
	 * Applies the map to the full-size source through native code, then the selected effect and
	 * the overlay, and saves a JPEG at quality 85. progress is passed to the native routine; a
	 * non-zero result or any failure returns false.
	 */
	public boolean saveFullSize(String fileName, Bitmap bmSrc, int[] progress) {
		try {
			Bitmap.Config cfg = bmSrc.getConfig();
			if (cfg == null)
				cfg = Bitmap.Config.RGB_565;

			// A mutable RGB_565 copy of the source is handed to the native pass along with the
			// source itself.
			Bitmap bm = bmSrc.copy(Bitmap.Config.RGB_565, true);

			if (com.stoik.deformer.DeformerDoc.calcImgFullSize(bmSrc, bm, repers, imageWidth, imageHeight,	power, progress) != 0)
				return false;

			// The effect goes into a copy in the source's configuration; if that copy or the
			// effect fails, the bitmap without the effect is saved.
			if (effectType != -1) {
				try {
		           Bitmap bmnew = bm.copy(cfg, true);
		           com.stoik.deformer.DeformerDoc.HandDrawNDK(bm, bmnew, effectType);
		           bm = bmnew;
				} catch (OutOfMemoryError e) { 
				} catch (Exception e) {} 
		     }

		     renderFullScreen(bm);
		     
			 File file = new File(fileName);
			 OutputStream fOut = new FileOutputStream(file);
		     bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
		     fOut.flush();
		     fOut.close();
		      
    			
    		    return true;
		} catch (OutOfMemoryError e) {
			return false;
		} catch (Exception e) {
			return false;
		} 
	}

	/**
	 * True when there is no map or every displacement is zero.
	 */
	public boolean zeroRepers() {
		if (repers != null) {	
			int ll = repers.length;
            for (int i = 0; i < ll; i++) {
                if (repers[i] != 0) return false;
            }
		}
		return true;
	}
	/**
	 * Prepares backup maps after a change of undo style. In old-style mode every slot except the
	 * live map is freed and the live map moves to slot 0; otherwise two new backup arrays are
	 * allocated and the undo history reset. An allocation failure leaves that slot null and
	 * returns.
	 */
	public void realocateRepers() {
        if (oldStyleUndo) {
          int n = 0;
          // n ends as the slot holding repers, or 0 if none matches.
          for (int i = 0; i<3;i++) {
              if (repers != repersBU[i] && repersBU[i] != null) {
                    repersBU[i] = null;
              }
              if (repers == repersBU[i])
                  n = i;
          }
          if (n != 0) {
              repersBU[0] = repersBU[n];
              repersBU[n] = null;
          }
          canRedo = false;
          if (viewHolder != null) {
              viewHolder.updateUndoRedo();
          }
          System.gc();
          System.runFinalization();
          System.gc();
          
          return;
      }

      try {
          repersBU[1] = new int[imageWidth*2*imageHeight];
      }
      catch (OutOfMemoryError e) {
          repersBU[1] = null;
          return;
      }
      try {
          repersBU[2] = new int[imageWidth*2*imageHeight];
      }
      catch (OutOfMemoryError e) {
          repersBU[2] = null;
          return;
      }

      numUpdateBU = 0;

      canUndo = false;
      canRedo = false;

      if (viewHolder != null) {
          viewHolder.updateUndoRedo();
      }

	}

	/**
	 * Maps the size choice 0, 1 or 2 to a tool size of 6, 12 or 25; any other value gives 12.
	 */
	int realToolSize(int size) {
		switch(size) {
		case 0: 
			return 6;
		case 1: 
			return 12;
		case 2: 
			return 25;
		}
		return 12;
	}
	
	/**
	 * Creates tool[0] for index t with the mapped size and the given strength; only the move tool
	 * also gets tool[1] for a second finger. Indexes 3 and 4 build the rotate tool with -1 and 1;
	 * an index outside 0..6 leaves the previous tool[0].
	 */
	public void setSelectedTool(int t, int size, int strength) {
		toolIndex = t;
		tool[1] = null;
		int s = realToolSize(size);
		switch(t) {
		case 0: tool[0] = new ToolMove(s,1,strength); tool[1] = new ToolMove(s,1,strength);
		break;
		case 1: tool[0] = new ToolZoomIn(s,1,strength);
		break;
		case 2: tool[0] = new ToolZoomOut(s,1,strength);
		break;
		case 3: tool[0] = new ToolRotate(s,-1,strength); 
		break;
		case 4: tool[0] = new ToolRotate(s,1,strength); 
		break;
		case 5: tool[0] = new ToolExplosion(s,1,strength);
		break;
		case 6: tool[0] = new ToolUndo(s,1,strength);
		break;
		}
	}
	/**
	 * True only when the current image is the Samples copy of sample_woman.jpg made by
	 * loadImageFromAssets.
	 */
	public boolean patchBaba() {
        String path = Environment.getExternalStorageDirectory().toString()+"/"+MAIN_FOLDER_NAME;
        path += "/Samples/";
        path += "sample_woman.jpg";

        return path.equals(initialFileName);
    }

	public void stopThreads() {
		stopThreadsSignaled = true;
	}
	/**
	 * Returns the working image, not the full-size initialImage.
	 */
	public Bitmap getInitialBitmap() {
		return scaledBitmap;
	}
	/**
	 * In effects mode the view shows effectBitmap instead of the warped result.
	 */
	public Bitmap getCurBitmap() {
		return effectsMode? effectBitmap: curBitmap;
	}
	
	boolean getEffectMode() {
		return effectsMode;
	}
	/**
	 * Entering effects mode starts effectBitmap as a copy of the result; leaving it drops the
	 * effect and its bitmap and redraws.
	 */
	public void setEffectsMode(boolean mode) {
		effectsMode = mode;
		if (curBitmap != null) {
			if (effectsMode) {
				try {
					effectBitmap = curBitmap.copy(Bitmap.Config.RGB_565, true);
				}
				catch (Exception ee) {}
			}
			else {
		    	effectType = -1;
		    	effectBitmap = null;
		    	viewHolder.updateImage();
			}
		}
	}
	
	/**
	 * -1 restores effectBitmap to the plain result by drawing curBitmap over it; any other type
	 * runs the native effect from curBitmap into effectBitmap.
	 */
	public void applyEffect(int type) {
		effectType = type;
		if (effectType == -1) {
			Canvas c = new Canvas(effectBitmap);
			Rect rc = new Rect(0,0,curBitmap.getWidth(), curBitmap.getHeight());
			c.drawBitmap(curBitmap, rc, rc, null);
		}
		else
			com.stoik.deformer.DeformerDoc.HandDrawNDK(curBitmap, effectBitmap, type);
		if (viewHolder != null)
			viewHolder.updateImage();
	}

	/**
	 * Fills presets and starts a background thread that writes a JPEG icon for each preset missing
	 * from the external cache folder. The icons come from a separate document whose working image
	 * is the template_icon drawable, loaded only when the first missing icon is found; any
	 * exception or lack of memory ends the thread quietly.
	 */
	public void createTemplateIcons(final Activity act) {
        File dir;
        dir = act.getExternalCacheDir();
        String[] templates;
        try {
            templates = act.getAssets().list("templates");
        } catch (IOException e) {
            return;
        }
        // The four built-in names come first, so template names start at index 4.
        presets = new String[templates.length + 4];
        presets[0] = "nose";
        presets[1] = "eyes";
        presets[2] = "smile";
        presets[3] = "chin";
        for (int i = 0; i < templates.length; i++) {
        	presets[i + 4] = templates[i].replace(".msk", "");
        } 
        final File d = dir;
        final String[] t = templates;
        final DeformerDoc doc = new DeformerDoc();
        Thread thr = new Thread() {
        	public void run() {
	        try {
	        	Bitmap bm = null;

	        	String path = d.toString()+"/nose"+"_ico"+".jpg";
				File fIcon = new File(path);
				// Each preset follows the same steps: skip it when <name>_ico.jpg exists, load the
				// base picture once, then draw the preset onto a fresh copy.
				if (!fIcon.exists()) {
					if (bm == null) {
		        		bm = BitmapFactory.decodeResource(act.getResources(), R.drawable.template_icon);
		        		if (bm.getConfig() != Bitmap.Config.RGB_565) {
		        			Bitmap scaled = bm.copy(Bitmap.Config.RGB_565, false);
		        			bm.recycle();
		        			bm = scaled;
		        		}
		        		doc.setScaledBitmap(bm);
		        		if (doc.curBitmap == null) {
		        			return;
		        		}
					}
					FaceTool ft = new BigNoseTool();
	                doc.createTemplateIcon(act, ft, "nose");
				}
				path = d.toString()+"/eyes"+"_ico"+".jpg";
				fIcon = new File(path);
				if (!fIcon.exists()) {
					if (bm == null) {
		        		bm = BitmapFactory.decodeResource(act.getResources(), R.drawable.template_icon);
		        		if (bm.getConfig() != Bitmap.Config.RGB_565) {
		        			Bitmap scaled = bm.copy(Bitmap.Config.RGB_565, false);
		        			bm.recycle();
		        			bm = scaled;
		        		}
		        		doc.setScaledBitmap(bm);
		        		if (doc.curBitmap == null) {
		        			return;
		        		}
					}
					FaceTool ft = new BigEyesTool();
	                doc.createTemplateIcon(act, ft, "eyes");
				}

				path = d.toString()+"/smile"+"_ico"+".jpg";
				fIcon = new File(path);
				if (!fIcon.exists()) {
					if (bm == null) {
		        		bm = BitmapFactory.decodeResource(act.getResources(), R.drawable.template_icon);
		        		if (bm.getConfig() != Bitmap.Config.RGB_565) {
		        			Bitmap scaled = bm.copy(Bitmap.Config.RGB_565, false);
		        			bm.recycle();
		        			bm = scaled;
		        		}
		        		doc.setScaledBitmap(bm);
		        		if (doc.curBitmap == null) {
		        			return;
		        		}
					}
					FaceTool ft = new SmileTool();
	                doc.createTemplateIcon(act, ft, "smile");
				}

				path = d.toString()+"/chin"+"_ico"+".jpg";
				fIcon = new File(path);
				if (!fIcon.exists()) {
					if (bm == null) {
		        		bm = BitmapFactory.decodeResource(act.getResources(), R.drawable.template_icon);
		        		if (bm.getConfig() != Bitmap.Config.RGB_565) {
		        			Bitmap scaled = bm.copy(Bitmap.Config.RGB_565, false);
		        			bm.recycle();
		        			bm = scaled;
		        		}
		        		doc.setScaledBitmap(bm);
		        		if (doc.curBitmap == null) {
		        			return;
		        		}
					}
					FaceTool ft = new ChinTool();
	                doc.createTemplateIcon(act, ft, "chin");
				}
				int len = t.length;
                for (int i = 0; i < len; i++) {
    				// Icon names for file templates replace the .msk suffix with _ico.jpg.
    				path = d.toString()+"/"+t[i].replace(".msk", "_ico"+".jpg");
    				fIcon = new File(path);
    				if (!fIcon.exists()) {
    					if (bm == null) {
    		        		bm = BitmapFactory.decodeResource(act.getResources(), R.drawable.template_icon);
    		        		if (bm.getConfig() != Bitmap.Config.RGB_565) {
    		        			Bitmap scaled = bm.copy(Bitmap.Config.RGB_565, false);
    		        			bm.recycle();
    		        			bm = scaled;
    		        		}
    		        		doc.setScaledBitmap(bm);
    		        		if (doc.curBitmap == null) {
    		        			return;
    		        		}
    					}
    					FaceTool ft = new FileFaceTool(act, t[i]);
    	                doc.createTemplateIcon(act, ft, t[i].replace(".msk", ""));
    				}
                }
	        	} catch (Exception ee) {} 
	    		catch (OutOfMemoryError ee) {} 
        	}
        };
        thr.start();
	}
    /**
     * Allocates the live map in slot 0 and, unless old-style undo or noBU is set, two backups of
     * the same size. Old arrays are released and the collector run first so their memory can be
     * reused. If the live map cannot be allocated repers becomes null, which makes tool, render
     * and undo methods return early.
     */
    private void allocRepers(boolean noBU) {
        repersBU[0] = null;
        repersBU[1] = null;
        repersBU[2] = null;
        System.gc();
        System.runFinalization();
        System.gc();

        try {
            repersBU[0] = new int[imageWidth*2*imageHeight];
            repers = repersBU[0];
        }
        catch (OutOfMemoryError e) {
            repers = repersBU[0] = null;
            return;
        }
        // The backup slots stay null here, so updateBU skips its copy and undo has no earlier map
        // to switch to.
        if (oldStyleUndo || noBU)
            return;
        try {
            repersBU[1] = new int[imageWidth*2*imageHeight];
        }
        catch (OutOfMemoryError e) {
            repersBU[1] = null;
            return;
        }
        try {
            repersBU[2] = new int[imageWidth*2*imageHeight];
        }
        catch (OutOfMemoryError e) {
            repersBU[2] = null;
        }


    }
	/**
	 * Draws a face preset onto the icon document at a fixed face position, with the midpoint at
	 * 50% of the width and 46% of the height and the eyes 28% of the width apart, and saves it as
	 * <fileName>_ico.jpg in the external cache folder. For a 400x300 base that is point (200, 138)
	 * and distance 112.
	 */
	public void createTemplateIcon(Activity act, FaceTool flt, String fileName) {
		if (repers == null) return;
        if (scaledBitmap == null) return;

        final float MIDPOINTX = 0.5f;
        final float MIDPOINTY = 0.46f;
        final float EYESDIST = 0.28f;

        PointF midPoint = new PointF(MIDPOINTX * imageWidth, MIDPOINTY * imageHeight); 
        float distance = EYESDIST * imageWidth;

        // The map is cleared and the result recopied so each icon shows one preset only.
        int l = repers.length;
        for (int i = 0; i < l; i++)
            repers[i] = 0;

        curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
        if (curBitmap != null) {
            Rect rc = flt.process(distance, midPoint, repers, imageWidth, imageHeight);
            calcImageRect(rc, 64, true);
    		File dir;
            dir = act.getExternalCacheDir();
        	String path = dir.toString();
        	path += "/";
        	path += fileName;
        	path += "_ico"+".jpg";
    		savePhoto(path);
        }
}
	/**
	 * Makes bm the working image, with an unwarped copy as the result and a map without backups;
	 * the icon builder uses it.
	 */
	private void setScaledBitmap(Bitmap bm) {
		scaledBitmap = bm;
        curBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
        imageWidth = scaledBitmap.getWidth();
        imageHeight = scaledBitmap.getHeight();
        allocRepers(true);

		
	}

}
