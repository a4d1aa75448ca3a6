/*
 * Runs the face-deforming editor screen. It wires the layout's buttons, bars and seek bar to the
 * shared document in StartActivity.deformerDoc, passes touches to it, and offers saving and
 * sharing. onCreate binds the views, and initBtns builds the tool, size, strength and preset
 * buttons; InitialScaleBitmap then scales the image, fixes the orientation and runs face detection
 * in the background. Clicks go through onClick, which tests the preset buttons first and then
 * dispatches by view id; the boolean *OnScreen flags record which bar is open so each action can
 * close the others. Saves run on worker threads and report back through a Handler whose arg1 is a
 * progress value up to 100, 101 when finished, or 1000 when failed.
 */
package com.calroren.prodeformerface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DeformScreen extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TmpSaver, ViewHolder {
	/**
	 * Request code checked in onActivityResult: a result arriving with this code marks the picture
	 * as changed by drawing (drawModified).
	 */
	private final static int DRAW = 3;

	
	/**
	 * Static, so the view is reachable without an instance of this screen; each onCreate assigns
	 * it again from the new layout.
	 */
	static public DeformScreenView imageView;

	private View barTools;
	private RelativeLayout barSizes;
	private RelativeLayout barStrength;
	private RelativeLayout barPresets;
	private RelativeLayout barShare;
	private RelativeLayout barPower;
	private View	 		barEffects;

	private View adsView;


	private ImageButton btnTools;
	private ImageButton btnUndo;
	private ImageButton btnRedo;
	private ImageButton btnPresets;
	private ImageButton btnNext;
	private ImageButton btnPlay;
	private ImageButton btnLevel;
	private ImageButton btnHide;
	private ImageButton btnSend;
	private ImageButton btnSave;

	private ImageButton btnEffectNo;
	private ImageButton btnEffect1;
	private ImageButton btnEffect2;
	private ImageButton btnEffect3;



	private HorizontalScrollView presetGallery;

	/**
	 * In each of these arrays the index is the value kept in curToolID, curToolSize or
	 * curToolStrength, so setBtnStatus and the select* methods can move between a button and its
	 * index directly.
	 */
	private ImageButton[] toolBtns;
	private ImageButton[] sizeBtns;
	private ImageButton[] strengthBtns;
	private ImageButton[] presetBtns;

	private static int NUM_TOOLS = 7;
	private static int NUM_SIZES = 3;
	private static int NUM_PRESETS = 4;
	private static int NUM_STRENGTH = 3;

	/**
	 * Open/closed state of each pop-up bar; onClick closes the other bars before toggling one, and
	 * ProcessMouseEvent and onBackPressed act on whichever flag is set.
	 */
	private boolean barToolsOnScreen = false;
	private boolean barPresetsOnScreen = false;
	private boolean barShareOnScreen = false;
	private boolean buttonsOnScreen = true;
	private boolean seekBarOnScreen = false;

	/**
	 * Slot 0 holds a square thumbnail of the current image and slots 1 to 3 its three HandDrawNDK
	 * variants; all four are set to null again when send mode ends.
	 */
	private Bitmap [] effectsBMs = new Bitmap[4];
	private final int EFFECT_BTN_SIZE = 72;


	/**
	 * Re-read from Prefs.darkBckg at the start of play and hideShowButtons, and used by
	 * updatePlayState to pick the dark icon variants.
	 */
	public static boolean useBlackBckg 	= false;
	/**
	 * Static so the effects/send mode survives a new instance of this activity: onCreate applies
	 * the stored value again through setSendMode.
	 */
	private static boolean sendMode = false;


	/**
	 * Must run after setContentView, because every button except the preset buttons is looked up
	 * in the inflated layout; the number of preset buttons follows the document's presets array.
	 */
	private void initBtns() {
		toolBtns = new ImageButton [NUM_TOOLS];
		sizeBtns = new ImageButton [NUM_SIZES];
		presetBtns = new ImageButton [StartActivity.deformerDoc.presets.length];
		strengthBtns = new ImageButton [NUM_STRENGTH];

		// The order of these lookups fixes the tool indices 0 to 6 (move, zoom in, zoom out,
		// rotate left, rotate right, bomb, undo), which setTools and setSizesIcones rely on.
		int n = 0;
		toolBtns[n++] = (ImageButton) findViewById(R.id.tool_move);
		toolBtns[n++] = (ImageButton) findViewById(R.id.tool_zoomin);
		toolBtns[n++] = (ImageButton) findViewById(R.id.tool_zoomout);
		toolBtns[n++] = (ImageButton) findViewById(R.id.tool_rotleft);
		toolBtns[n++] = (ImageButton) findViewById(R.id.tool_rotright);
		toolBtns[n++] = (ImageButton) findViewById(R.id.tool_bomb);
		toolBtns[n++] = (ImageButton) findViewById(R.id.tool_undo);
		for(int i=0; i< NUM_TOOLS; i++) {
			toolBtns[i].setOnClickListener(this);
		}
		
		n = 0;
		sizeBtns[n++] = (ImageButton) findViewById(R.id.tool_small);
		sizeBtns[n++] = (ImageButton) findViewById(R.id.tool_mid);
		sizeBtns[n++] = (ImageButton) findViewById(R.id.tool_large);
		for(int i=0; i< NUM_SIZES; i++) {
			sizeBtns[i].setOnClickListener(this);
		}

		presetGallery = (HorizontalScrollView) findViewById(R.id.gallery_presets);

		LinearLayout topLinearLayout = new LinearLayout(this);
        topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        int len = StartActivity.deformerDoc.presets.length;

		// Preset icons are read from the external cache directory as "<preset>_ico.jpg".
		// decodeFile returns null for a missing file, which leaves an empty button. If an
		// exception is thrown instead, the button already exists and still has its listener, but
		// it is never added to the gallery.
		File dir = this.getExternalCacheDir();

		for (int i = 0; i < len; i++) {
			presetBtns[i] = new ImageButton(this);
			presetBtns[i].setOnClickListener(this);
			try {
				String path = dir.toString() + "/" + StartActivity.deformerDoc.presets[i] + "_ico.jpg";
				Bitmap bm = BitmapFactory.decodeFile(path);
				presetBtns[i].setImageBitmap(bm);

				topLinearLayout.addView(presetBtns[i]);
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}
		}

		presetGallery.addView(topLinearLayout);


		n = 0;
		strengthBtns[n++] = (ImageButton) findViewById(R.id.strength_h);
		strengthBtns[n++] = (ImageButton) findViewById(R.id.strength_m);
		strengthBtns[n++] = (ImageButton) findViewById(R.id.strength_l);
		for(int i=0; i< NUM_STRENGTH; i++) {
			strengthBtns[i].setOnClickListener(this);
		}
		// Highlights the current selections; it needs all three arrays filled, which is why it
		// runs last.
		setBtnStatus();
	}
	
	private void setBtnStatus() {
		for(int i=0; i<NUM_TOOLS; i++) {
			if(i == curToolID) {
				toolBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			} else {
				toolBtns[i].setBackgroundResource(R.drawable.btn_bkg);
			}
		}
		for(int i=0; i< NUM_SIZES; i++) {
			if(i == curToolSize) {
				sizeBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			} else {
				sizeBtns[i].setBackgroundResource(R.drawable.btn_bkg);
			}
		}
		for(int i=0; i< NUM_STRENGTH; i++) {
			if(i == curToolStrength) {
				strengthBtns[i].setBackgroundResource(R.drawable.btn_bkg_sel);
			} else {
				strengthBtns[i].setBackgroundResource(R.drawable.btn_bkg);
			}
		}
	}
	
	/**
	 * Builds the four 72x72 effect thumbnails from a centred square crop of the current bitmap.
	 * Example: an 800x600 image gives side 600, dx (800-600)/2 = 100 and source rectangle
	 * (100,0,700,600), which is scaled down into the 72x72 destination.
	 */
	private void createEffectsBMs() {
		int w = EFFECT_BTN_SIZE;
		int h = EFFECT_BTN_SIZE;

		// RGB_565 stores 2 bytes per pixel with no alpha channel, half the memory of ARGB_8888.
		Bitmap.Config conf =  Bitmap.Config.RGB_565;
		effectsBMs[0] = Bitmap.createBitmap(w, h, conf);
		effectsBMs[1] = Bitmap.createBitmap(w, h, conf);
		effectsBMs[2] = Bitmap.createBitmap(w, h, conf);
		effectsBMs[3] = Bitmap.createBitmap(w, h, conf);

		Canvas canvas = new Canvas(effectsBMs[0]);

		int wI = StartActivity.deformerDoc.getCurBitmap().getWidth();
		int hI = StartActivity.deformerDoc.getCurBitmap().getHeight();

		int side, dx = 0, dy = 0;
		if(wI > hI) {
			side = hI;
			dx = (wI - hI)/2;
		} else {
			side = wI;
			dy = (hI - wI)/2;
		}
		
		Rect src = new Rect(dx, dy, dx + side, dy + side);
		RectF dst = new RectF(0, 0, w, h);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		canvas.drawBitmap(StartActivity.deformerDoc.getCurBitmap(), src, dst, paint);

		// The same crop is passed through modes 0, 1 and 2, the same numbers that the effect1 to
		// effect3 buttons give to applyEffect.
		com.stoik.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[1], 0);
		com.stoik.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[2], 1);
		com.stoik.deformer.DeformerDoc.HandDrawNDK(effectsBMs[0], effectsBMs[3], 2);
	}

	/**
	 * true hides the pop-up bars, builds the thumbnails and replaces the editing buttons with save
	 * and send; false drops the thumbnails and brings the editing buttons back. The document is
	 * told the new mode at the end, and the view is redrawn.
	 */
	private void setSendMode(boolean mode) {
		sendMode = mode;
		
		if(sendMode) {
			hideBarPresets();
			hideBarTools();
			hideBarPower();

			try {
				createEffectsBMs();

				btnEffectNo.setImageBitmap(effectsBMs[0]);
				btnEffect1.setImageBitmap(effectsBMs[1]);
				btnEffect2.setImageBitmap(effectsBMs[2]);
				btnEffect3.setImageBitmap(effectsBMs[3]);
			}catch (Exception e) {

			}
			
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(View.INVISIBLE);
			btnPlay.setVisibility(View.INVISIBLE);
			btnLevel.setVisibility(View.INVISIBLE);
			btnHide.setVisibility(View.INVISIBLE);
			btnSave.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
			
			barEffects.setVisibility(View.VISIBLE);
		} else {
			// Dropping the references lets the thumbnail bitmaps be garbage collected while they
			// are not shown.
			for(int i = 0; i < 4; i++) {
				effectsBMs[i] = null;
			}

			btnTools.setVisibility(View.VISIBLE);
			// Undo and redo get their visibility from the document's history instead of simply
			// being made visible.
			updateUndoRedo();

			// The presets button is useful only when face detection found at least one face.
			if(StartActivity.deformerDoc.getNumFaces() == 0) {
				btnPresets.setVisibility(View.INVISIBLE);
			} else {
				btnPresets.setVisibility(View.VISIBLE);
			}
			btnNext.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);
			btnLevel.setVisibility(View.VISIBLE);
			btnHide.setVisibility(View.VISIBLE);
			btnSave.setVisibility(View.INVISIBLE);
			btnSend.setVisibility(View.INVISIBLE);

			barEffects.setVisibility(View.INVISIBLE);
		}

		StartActivity.deformerDoc.setEffectsMode(mode);
		imageView.invalidate();
	}
	
	/**
	 * Locks the screen orientation to the shape of the picture, preferring initialImage over
	 * scaledBitmap; a square picture counts as landscape because the test is >=. If both are null,
	 * the requested orientation is left as it was.
	 */
	private void correctOrientation() {
		if(StartActivity.deformerDoc.initialImage != null ) {
			if(StartActivity.deformerDoc.initialImage.getWidth() >= StartActivity.deformerDoc.initialImage.getHeight()) {
				this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			} else {
				this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			}
			
		} else if(StartActivity.deformerDoc.scaledBitmap != null ) {
			if(StartActivity.deformerDoc.scaledBitmap.getWidth() >= StartActivity.deformerDoc.scaledBitmap.getHeight()) {
				this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			} else {
				this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults for a new screen: tool 0 (move), size 1 (the middle button) and strength 0 (the
        // strength_h button).
        curToolID = 0;
        curToolSize = 1;
        curToolStrength = 0;

		StartActivity.deformerDoc.setViewHolder(this);
        StartActivity.deformerDoc.oldStyleUndo = Prefs.oldStyleUndo(this);
        StartActivity.showTooltips = Prefs.showToolTips(this);

        // If inflation fails, the screen shows a toast and stops here, so every view field stays
        // null.
        try {
        	setContentView(R.layout.deformscreen);
        } catch (Exception e) {
        	Toast.makeText(this, this.getString(R.string.cantload), Toast.LENGTH_LONG).show();
        	return ;
        }

        imageView = (DeformScreenView) findViewById(R.id.image_view);

		barTools 	= findViewById(R.id.bar_tools);
		barSizes 	= (RelativeLayout) findViewById(R.id.bar_sizes);
		barStrength = (RelativeLayout) findViewById(R.id.bar_strength);
		barPresets 	= (RelativeLayout) findViewById(R.id.bar_presets);
		barPower 	= (RelativeLayout) findViewById(R.id.bar_power);
		// Lets the power bar take focus when showBarPower calls requestFocus on it.
		barPower.setFocusableInTouchMode(true);
		barEffects  = findViewById(R.id.bar_effects);

		btnEffectNo = (ImageButton) findViewById(R.id.effectNo);
		btnEffectNo.setOnClickListener(this);
		btnEffect1  = (ImageButton) findViewById(R.id.effect1);
		btnEffect1.setOnClickListener(this);
		btnEffect2  = (ImageButton) findViewById(R.id.effect2);
		btnEffect2.setOnClickListener(this);
		btnEffect3  = (ImageButton) findViewById(R.id.effect3);
		btnEffect3.setOnClickListener(this);

		btnNext = (ImageButton) findViewById(R.id.next);
		btnNext.setOnClickListener(this);
		btnSend = (ImageButton) findViewById(R.id.send);
		btnSend.setOnClickListener(this);

		btnTools = (ImageButton) findViewById(R.id.tools);
		btnTools.setOnClickListener(this);
		btnUndo = (ImageButton) findViewById(R.id.undo);
		btnUndo.setOnClickListener(this);
		btnRedo = (ImageButton) findViewById(R.id.redo);
		btnRedo.setOnClickListener(this);
		btnPresets = (ImageButton) findViewById(R.id.presets);
		btnPresets.setOnClickListener(this);

		btnHide 	= (ImageButton) findViewById(R.id.hide);
		btnHide.setOnClickListener(this);
		btnLevel 	= (ImageButton) findViewById(R.id.level);
		btnLevel.setOnClickListener(this);

		btnSave 	= (ImageButton) findViewById(R.id.save);
		btnSave.setOnClickListener(this);
		btnPlay 	= (ImageButton) findViewById(R.id.play);
		btnPlay.setOnClickListener(this);

		seekBar = (SeekBar) findViewById(R.id.power);
		seekBar.setOnSeekBarChangeListener(this);

		adsView = findViewById(R.id.adsplace);

		// initBtns must come before hideBarTools and setSelectedTool. In a new instance
		// barToolsOnScreen is false, so hideBarTools changes nothing here.
		initBtns();
		hideBarTools();
		
		StartActivity.deformerDoc.setSelectedTool(curToolID, curToolSize, curToolStrength);

		updateUndoRedo();
		updatePower(StartActivity.deformerDoc.getPower());

		mPrefs = getSharedPreferences("com.stoik.fb", MODE_PRIVATE);

		if(!StartActivity.noAdsOnDeformScreen) {
			bannerView = AdsManager.startAdsInView( this );
		}

		if(StartActivity.showAds) {
			AdsManager.loadWallAdd(this);
		}

		// Applies the static sendMode, so a screen created again while in send mode comes back in
		// that mode.
		setSendMode(sendMode);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){ //API 18/android 4.3
			//can record mp4
			canSaveMP4 = true;
		} else {
			canSaveMP4 = false;
		}
    }
	
	/**
	 * Scales the document's image to the given size, then leaves the screen if neither the initial
	 * nor the scaled bitmap can be used. Otherwise it sets the orientation, starts face detection
	 * and shows the current bitmap.
	 */
	public void InitialScaleBitmap(int w, int h)
	{
		StartActivity.deformerDoc.scaleBitmap(w, h, false, false);
		// The inner if is the whole body of the outer one, so finish is called only when both
		// bitmaps are missing or recycled.
		if (StartActivity.deformerDoc.initialImage == null || StartActivity.deformerDoc.initialImage.isRecycled())
			if (StartActivity.deformerDoc.scaledBitmap == null || StartActivity.deformerDoc.scaledBitmap.isRecycled())
			{
				finish();
				return;
			}
			
		correctOrientation();
		
		// Face detection runs off the UI thread behind a modal progress dialog; once it finishes,
		// onPostExecute shows the presets button only if faces were found.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			ProgressDialog progress;

	        @Override protected void onPreExecute() {
	        	progress = ProgressDialog.show(DeformScreen.this, "", DeformScreen.this.getString(R.string.loading), true);
	        }

	        @Override protected void onPostExecute(Void result) {
	        	progress.dismiss();
	    		if(StartActivity.deformerDoc.getNumFaces() == 0) {
	    			btnPresets.setVisibility(View.INVISIBLE);
	    		} else {
	    			btnPresets.setVisibility(View.VISIBLE);
	    		}
	        }

	        @Override protected Void doInBackground(Void... params) {
	        	// With no scaled bitmap, faceProcess is left unchanged.
	        	if(StartActivity.deformerDoc.scaledBitmap != null) {
	        		StartActivity.deformerDoc.faceProcess = new FaceProcess(StartActivity.deformerDoc.scaledBitmap);
	        	}
				return null;
	        }
		};

		task.execute();

		imageView.setImageBitmap(StartActivity.deformerDoc.getCurBitmap());

		showToolTips = StartActivity.showTooltips;
		// Counts how many times tooltips were enabled here, and shows the move tip only while the
		// count is below 4, which means on calls 1, 2 and 3. commit writes the count
		// synchronously.
		if(showToolTips) {
			SharedPreferences prefs = getSharedPreferences("tooltip", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			long launch_count = prefs.getLong("tooltip_count", 0) + 1;
			editor.putLong("tooltip_count", launch_count);
			editor.commit();
			if(launch_count < 4) {
				ToolTip.show(this, R.string.movetip);
			}
		}
	}
	
	/**
	 * Decides what a touch on the image does. In send mode touches are ignored but reported as
	 * handled. An open tools bar is closed and the touch still reaches the document. An open
	 * presets or share bar takes the touch and closes when the finger lifts. With no bar open, the
	 * method returns false only when the document declines the event.
	 */
	public boolean ProcessMouseEvent(MotionEvent event) {
		boolean result = true;
		
		if(sendMode) return result;
		
		if( barToolsOnScreen) {
			hideBarTools();
			result = StartActivity.deformerDoc.ProcessMouseEvent(event);
		} else if( barPresetsOnScreen) {
			// ACTION_MASK strips the pointer-index bits, so only the action code is compared with
			// ACTION_UP.
			if((event.getAction()& MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				hideBarPresets();
			}
		} else if( barShareOnScreen) {
			if((event.getAction()& MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				hideBarShare();
			}
		} else {
			if(!StartActivity.deformerDoc.ProcessMouseEvent(event)) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Without a view the point is returned unchanged, which treats view and image coordinates as
	 * the same.
	 */
	public PointF viewToImage(PointF pt) {
		if(imageView != null) {
			return imageView.viewToImage(pt);
		} else {
			return pt;
		}
	}

	/**
	 * Goes through runOnUiThread, so worker threads can call it.
	 */
	public void updateImage()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				imageView.setImageBitmap(null);
				imageView.setImageBitmap(StartActivity.deformerDoc.getCurBitmap());
			}
		});
	}
	
	/**
	 * Does nothing while the buttons are hidden by hideShowButtons or before the views are bound,
	 * so it cannot bring back buttons the user chose to hide.
	 */
	public void updateUndoRedo()
	{
		if(buttonsOnScreen && btnUndo!=null) {
			if(StartActivity.deformerDoc.canUndo()) {
				btnUndo.setVisibility(View.VISIBLE);
			} else {
				btnUndo.setVisibility(View.INVISIBLE);
			}
			if(StartActivity.deformerDoc.canRedo()) {
				btnRedo.setVisibility(View.VISIBLE);
			} else {
				btnRedo.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Icon choice: while playing, pause (pause_dark on a black background); when stopped on a
	 * black background, play if the buttons are shown and play_dark if they are hidden; otherwise
	 * play.
	 */
	public void updatePlayState()
	{
		if(StartActivity.deformerDoc.isOnPlay()) {
			if(useBlackBckg) {
				btnPlay.setImageResource(R.drawable.pause_dark);
			} else {
				btnPlay.setImageResource(R.drawable.pause);
			}
		} else {
			if(useBlackBckg) {
				if(buttonsOnScreen) {
					btnPlay.setImageResource(R.drawable.play);
				} else {
					btnPlay.setImageResource(R.drawable.play_dark);
				}
			} else {
				btnPlay.setImageResource(R.drawable.play);
			}
		}
	}
	
	public void updatePower(int power)
	{
	}
	
	@Override
	public void onResume () {
		super.onResume();
		// Forwards the lifecycle to the shared document, paired with pause in onPause.
		StartActivity.deformerDoc.resume();
	}

	@Override
	protected void onPause () {
		super.onPause();
		StartActivity.deformerDoc.pause();
	}

	/**
	 * Finds the clicked view by identity among the tool buttons. A view that isn't one of them
	 * leaves the selection alone; otherwise setTools sends the new tool to the document and
	 * setBtnStatus moves the highlight.
	 */
	private void selectTool(View v) {
		int n = -1;
		for(int i=0; i < NUM_TOOLS; i++) {
			if(toolBtns[i] == v) {
				n = i;
				break;
			}
		}
		if(n != -1) {
			curToolID = n;
			setTools();
			setBtnStatus();
		}
	}

	private void selectToolSize(View v) {
		int n = -1;
		for(int i=0; i < NUM_SIZES; i++) {
			if(sizeBtns[i] == v) {
				n = i;
				break;
			}
		}
		if(n != -1) {
			curToolSize = n;
			setTools();
			setBtnStatus();
		}
	}

	private void selectToolStrength(View v) {
		int n = -1;
		for(int i=0; i < NUM_STRENGTH; i++) {
			if(strengthBtns[i] == v) {
				n = i;
				break;
			}
		}
		if(n != -1) {
			curToolStrength = n;
			setTools();
			setBtnStatus();
		}
	}

	/**
	 * Returns the preset index, or -1 for any other view. The preset buttons are created in code
	 * without an id, so onClick has to test them this way before it switches on the id.
	 */
	private int getPreset(View v) {
		int n = -1;
		int len = presetBtns.length;

		for(int i = 0; i < len; i++) {
			if(v == presetBtns[i]) {
				n = i;
				break;
			}
		}
		return n;
	}

	public void onClick(View v) {
		int preset = getPreset(v);
		if( preset != -1) {
			preset(preset);
		} else {
			switch(v.getId()){
				case R.id.play:
					play();
					break;
				case R.id.hide:
					hideShowButtons();
					break;
	
				// Each bar button first closes the other bars, then toggles its own, so at most
				// one bar is open after a click.
				case R.id.tools:
					hideBarPresets();
					hideBarShare();
					hideBarPower();
					if(barToolsOnScreen) {
						hideBarTools();
					} else {
						showBarTools();
					}
					break;

				case R.id.presets:
					hideBarTools();
					hideBarShare();
					hideBarPower();
					if(barPresetsOnScreen) {
						hideBarPresets();
					} else {
						showBarPresets();
					}
					break;
	
				case R.id.level:
					hideBarPresets();
					hideBarTools();
					hideBarShare();
					if(seekBarOnScreen) {
						hideBarPower();
					} else {
						showBarPower();
					}
					break;
	
				// Undo and redo close every bar before changing the document's history.
				case R.id.redo:
					hideBarPresets();
					hideBarTools();
					hideBarShare();
					hideBarPower();
					StartActivity.deformerDoc.redo();
					break;
	
				case R.id.undo:
					hideBarPresets();
					hideBarTools();
					hideBarShare();
					hideBarPower();
					StartActivity.deformerDoc.undo();
					break;
	
				// Enters send mode, after a full-screen ad when ads are on.
				case R.id.next:
					if(StartActivity.showAds) {
						AdsManager.showWallAdd(this,false,false);
					}
					setSendMode(true);
					break;
	
				case R.id.send:
					hideBarShare();
					new SendPicture(this, this);
					break;
	
				case R.id.save:
					hideBarShare();
					save();
					break;

				// No-effect maps to -1 and the three effect buttons to 0, 1 and 2, matching the
				// HandDrawNDK modes used for their thumbnails.
				case R.id.effectNo:
					StartActivity.deformerDoc.applyEffect(-1);
					break;
				case R.id.effect1:
					StartActivity.deformerDoc.applyEffect(0);
					break;
				case R.id.effect2:
					StartActivity.deformerDoc.applyEffect(1);
					break;
				case R.id.effect3:
					StartActivity.deformerDoc.applyEffect(2);
					break;

				case R.id.tool_move:
				case R.id.tool_zoomin:
				case R.id.tool_zoomout:
				case R.id.tool_rotleft:
				case R.id.tool_rotright:
				case R.id.tool_bomb:
				case R.id.tool_undo:
					selectTool(v);
					break;
					
				case R.id.tool_large:
				case R.id.tool_mid:
				case R.id.tool_small:
					selectToolSize(v);
					break;

				case R.id.strength_h:
				case R.id.strength_m:
				case R.id.strength_l:
					selectToolStrength(v);
					break;
			}
		}
	}

	/**
	 * Toggles the editing buttons and background. Showing them restores undo, redo and presets
	 * only when they are available and restores the background drawable. Hiding them on a dark
	 * background makes the root transparent. buttonsOnScreen is flipped at the end, so the
	 * branches test the old state.
	 */
	void hideShowButtons() {
		useBlackBckg = Prefs.darkBckg(this);
		// The first child of the content frame is the root of this screen's layout, whose
		// background is swapped.
		View v = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		if(!buttonsOnScreen) {
			btnTools.setVisibility(View.VISIBLE);
			if(StartActivity.deformerDoc.canUndo()) {
				btnUndo.setVisibility(View.VISIBLE);
			}
			if(StartActivity.deformerDoc.canRedo()) {
				btnRedo.setVisibility(View.VISIBLE);
			}
			if(StartActivity.deformerDoc.getNumFaces() != 0) {
				btnPresets.setVisibility(View.VISIBLE);
			}
			btnPlay.setImageResource(R.drawable.play);
			Drawable d = getResources().getDrawable(R.drawable.bakgdeform);
			//noinspection deprecation
			v.setBackgroundDrawable( d );

			// Picks the _up icon when the hide button is wider than tall and the _right icon
			// otherwise.
			if(btnHide.getWidth() > btnHide.getHeight()) {
				btnHide.setImageResource(R.drawable.hide_up);
			} else {
				btnHide.setImageResource(R.drawable.hide_right);
			}
			btnLevel.setVisibility(View.VISIBLE);
			showAds();
		} else {
			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			if(useBlackBckg) {
				btnPlay.setImageResource(R.drawable.play_dark);
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			if(btnHide.getWidth() > btnHide.getHeight()) {
				btnHide.setImageResource(R.drawable.unhide_up);
			} else {
				btnHide.setImageResource(R.drawable.unhide_right);
			}
			btnLevel.setVisibility(View.INVISIBLE);
			hideAds();
		}
		buttonsOnScreen = !buttonsOnScreen;
	}
	
	/**
	 * Shows a list dialog of save formats; each position in the click handler must match the order
	 * of the items array.
	 */
	private void save() {
		// custom dialog
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
		dialog.setContentView (R.layout.saveselector);

        ListView listView = (ListView) dialog.findViewById(R.id.listview);
        String [] items = {
        		this.getString(R.string.saveasimage), 
        		this.getString(R.string.saveasgif),
				this.getString(R.string.saveasdeformation),
				this.getString(R.string.saveasfullsize)
				};
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.saveselectoritem, items);
        listView.setAdapter(adapter);
        
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				dialog.dismiss();
				switch(position) {
					case 0:
						savePhoto();
						break;
					case 1:
						saveGIFAnimation();
						break;
					case 2:
						// Saving the deformation also clears drawModified, so onBackPressed then
						// asks to save only if the document itself reports changes.
						StartActivity.needLoadProjects = true;
						StartActivity.deformerDoc.saveDeformation();
						drawModified = false;
						break;
					case 3:
						saveFullPhoto();
						break;
				 }
	        }                 
	    });
		dialog.show();
	}

	/**
	 * Toggles playback. Stopping restores the controls if they were shown, or else just resets the
	 * play icon. Starting hides the editing controls and ads and, on a dark background, makes the
	 * root transparent.
	 */
	private void play() {
		useBlackBckg = Prefs.darkBckg(this);
		View v = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		if(StartActivity.deformerDoc.isOnPlay()) {
			if(buttonsOnScreen) {
				btnTools.setVisibility(View.VISIBLE);
				if(StartActivity.deformerDoc.canUndo()) {
					btnUndo.setVisibility(View.VISIBLE);
				}
				if(StartActivity.deformerDoc.canRedo()) {
					btnRedo.setVisibility(View.VISIBLE);
				}
				if(StartActivity.deformerDoc.getNumFaces() != 0) {
					btnPresets.setVisibility(View.VISIBLE);
				}
				btnLevel.setVisibility(View.VISIBLE);
				btnPlay.setImageResource(R.drawable.play);
				showAds();
				Drawable d = getResources().getDrawable(R.drawable.bakgdeform);
				//noinspection deprecation
				v.setBackgroundDrawable(d);
			} else {
				if(useBlackBckg) {
					btnPlay.setImageResource(R.drawable.play_dark);
				} else {
					btnPlay.setImageResource(R.drawable.play);
				}
			}
			btnHide.setVisibility(View.VISIBLE);
			StartActivity.deformerDoc.stopPlay();
		} else {
			//check presets
			if(StartActivity.deformerDoc.zeroRepers()) {
				if(StartActivity.deformerDoc.getNumFaces() != 0) {
					StartActivity.deformerDoc.presetNose();
					StartActivity.deformerDoc.presetEyes();
					StartActivity.deformerDoc.presetSmile();
					StartActivity.deformerDoc.presetChin();
				}
			}

			btnTools.setVisibility(View.INVISIBLE);
			btnUndo.setVisibility(View.INVISIBLE);
			btnRedo.setVisibility(View.INVISIBLE);
			btnPresets.setVisibility(View.INVISIBLE);
			btnHide.setVisibility(View.INVISIBLE);
			btnLevel.setVisibility(View.VISIBLE);
			hideAds();
			if(useBlackBckg) {
				v.setBackgroundColor(Color.TRANSPARENT);
				btnPlay.setImageResource(R.drawable.pause_dark);
			}
			StartActivity.deformerDoc.startPlay();
		}
	}

	/**
	 * Indices 0 to 3 are the built-in face presets; higher indices load "<name>.msk" for that
	 * entry of the presets array. Every error, OutOfMemoryError included, is swallowed so that a
	 * failing preset cannot crash the screen.
	 */
	private void preset(int presetIndex) {
		hideBarPresets();

		if(presetIndex < 4) {
			switch(presetIndex) {
				case 0:
					try {
						StartActivity.deformerDoc.presetNose();
					} catch (OutOfMemoryError e) {
					} catch (Exception e) {
					}
					break;
				case 1:
					try {
						StartActivity.deformerDoc.presetEyes();
					} catch (OutOfMemoryError e) {
					} catch (Exception e) {
					}
					break;
				case 2:
					try {
						StartActivity.deformerDoc.presetSmile();
					} catch (OutOfMemoryError e) {
					} catch (Exception e) {
					}
					break;
				case 3:
					try {
						StartActivity.deformerDoc.presetChin();
					} catch (OutOfMemoryError e) {
					} catch (Exception e) {
					}
					break;
			}
		} else {
			//file
			try {
				StartActivity.deformerDoc.presetFile(this, StartActivity.deformerDoc.presets[presetIndex] + ".msk");
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Set by AdsManager.startAdsInView in onCreate, handed back to stopAdsInView in onDestroy, and
	 * hidden when the user leaves through onBackPressed.
	 */
	private View bannerView = null;

	private void showBarPresets() {
		barPresets.setVisibility(View.VISIBLE);
		barPresetsOnScreen = true;

		btnPresets.setBackgroundResource(R.drawable.btn_bkg_sel);
	}

	
	private void hideBarPresets() {
		barPresets.setVisibility(View.INVISIBLE);
		barPresetsOnScreen = false;

		btnPresets.setBackgroundResource(R.drawable.btn_bkg);
	}
	
	private void showBarShare() {
		barShare.setVisibility(View.VISIBLE);
		barShareOnScreen = true;
	}
	
	private void hideBarShare() {
		// barShare is used only when it isn't null.
		if(barShare != null) {
			barShare.setVisibility(View.INVISIBLE);
			barShareOnScreen = false;
		}
	}
	
	/**
	 * Maps tool and size to the toolbar icon, where size index 0 (the small button) uses the "3"
	 * icon and index 2 (large) the "1" icon. Example: curToolID 1 with curToolSize 0 gives
	 * zoom_in3. It then refreshes the size icons and sends tool, size and strength to the
	 * document.
	 */
	private void setTools() {
		int toolIcon = 0, size = curToolSize;

		switch(curToolID) {
		case 0:
			switch(size) {
			case 0:
				toolIcon = R.drawable.move3;
				break;
			case 1:
				toolIcon = R.drawable.move2;
				break;
			case 2:
				toolIcon = R.drawable.move1;
				break;
			}
			break;
		case 1:
			switch(size) {
			case 0:
				toolIcon = R.drawable.zoom_in3;
				break;
			case 1:
				toolIcon = R.drawable.zoom_in2;
				break;
			case 2:
				toolIcon = R.drawable.zoom_in1;
				break;
			}
			break;
		case 2:
			switch(size) {
			case 0:
				toolIcon = R.drawable.zoom_out3;
				break;
			case 1:
				toolIcon = R.drawable.zoom_out2;
				break;
			case 2:
				toolIcon = R.drawable.zoom_out1;
				break;
			}
			break;
		case 3:
			switch(size) {
			case 0:
				toolIcon = R.drawable.rot_l3;
				break;
			case 1:
				toolIcon = R.drawable.rot_l2;
				break;
			case 2:
				toolIcon = R.drawable.rot_l1;
				break;
			}
			break;
		case 4:
			switch(size) {
			case 0:
				toolIcon = R.drawable.rot_r3;
				break;
			case 1:
				toolIcon = R.drawable.rot_r2;
				break;
			case 2:
				toolIcon = R.drawable.rot_r1;
				break;
			}
			break;
		case 5:
			switch(size) {
			case 0:
				toolIcon = R.drawable.bomb3;
				break;
			case 1:
				toolIcon = R.drawable.bomb2;
				break;
			case 2:
				toolIcon = R.drawable.bomb1;
				break;
			}
			break;
		case 6:
			switch(size) {
			case 0:
				toolIcon = R.drawable.undo3;
				break;
			case 1:
				toolIcon = R.drawable.undo2;
				break;
			case 2:
				toolIcon = R.drawable.undo1;
				break;
			}
			break;
		}
		
		btnTools.setImageResource(toolIcon);
		setSizesIcones();
		
		StartActivity.deformerDoc.setSelectedTool(curToolID, curToolSize, curToolStrength);
	}
	
	/**
	 * Fades the strength bar in over 500 ms.
	 */
	private void showBarStrength() {
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);

		barStrength.setVisibility(View.VISIBLE);
		barStrength.setAnimation(fadeIn);
	}
	
	private void hideBarStrength() {
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setDuration(500);

		barStrength.setVisibility(View.INVISIBLE);
		barStrength.setAnimation(fadeOut);
	}
	
	/**
	 * Shows the current tool's three size icons, with "1" on the large button and "3" on the small
	 * one, the same pairing setTools uses.
	 */
	private void setSizesIcones() {
		ImageButton btnLarge = (ImageButton)findViewById(R.id.tool_large);
		ImageButton btnMid = (ImageButton)findViewById(R.id.tool_mid);
		ImageButton btnSmall = (ImageButton)findViewById(R.id.tool_small);

		switch(curToolID) {
		case 0:
			btnLarge.setImageResource(R.drawable.move1);
			btnMid.setImageResource(R.drawable.move2);
			btnSmall.setImageResource(R.drawable.move3);
			break;
		case 1:
			btnLarge.setImageResource(R.drawable.zoom_in1);
			btnMid.setImageResource(R.drawable.zoom_in2);
			btnSmall.setImageResource(R.drawable.zoom_in3);
			break;
		case 2:
			btnLarge.setImageResource(R.drawable.zoom_out1);
			btnMid.setImageResource(R.drawable.zoom_out2);
			btnSmall.setImageResource(R.drawable.zoom_out3);
			break;
		case 3:
			btnLarge.setImageResource(R.drawable.rot_l1);
			btnMid.setImageResource(R.drawable.rot_l2);
			btnSmall.setImageResource(R.drawable.rot_l3);
			break;
		case 4:
			btnLarge.setImageResource(R.drawable.rot_r1);
			btnMid.setImageResource(R.drawable.rot_r2);
			btnSmall.setImageResource(R.drawable.rot_r3);
			break;
		case 5:
			btnLarge.setImageResource(R.drawable.bomb1);
			btnMid.setImageResource(R.drawable.bomb2);
			btnSmall.setImageResource(R.drawable.bomb3);
			break;
		case 6:
			btnLarge.setImageResource(R.drawable.undo1);
			btnMid.setImageResource(R.drawable.undo2);
			btnSmall.setImageResource(R.drawable.undo3);
			break;
		}
	}
	
	private void showBarSizes() {
		setSizesIcones();

		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);
		barSizes.setVisibility(View.VISIBLE);
		barSizes.setAnimation(fadeIn);
		barSizes.startAnimation(fadeIn);
	}
	

	/**
	 * Hides undo, redo, presets and level while the tools, sizes and strength bars fade in
	 * together; hideBarTools brings them back.
	 */
	private void showBarTools() {
		btnUndo.setVisibility(View.INVISIBLE);
		btnRedo.setVisibility(View.INVISIBLE);
		btnPresets.setVisibility(View.INVISIBLE);
		btnLevel.setVisibility(View.INVISIBLE);

		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);

		barTools.setVisibility(View.VISIBLE);
		barTools.startAnimation(fadeIn);
		
		showBarSizes();
		showBarStrength();

		barToolsOnScreen = true;
		
		btnTools.setBackgroundResource(R.drawable.btn_bkg_sel);
	}
	
	/**
	 * Does nothing unless the bar is open. Undo, redo and presets come back only if the document
	 * allows them.
	 */
	private void hideBarTools() {
		if(barToolsOnScreen) {
			btnTools.setVisibility(View.VISIBLE);
			if(StartActivity.deformerDoc.canUndo()) {
				btnUndo.setVisibility(View.VISIBLE);
			}
			if(StartActivity.deformerDoc.canRedo()) {
				btnRedo.setVisibility(View.VISIBLE);
			}
			if(StartActivity.deformerDoc.getNumFaces() != 0) {
				btnPresets.setVisibility(View.VISIBLE);
			}
			btnLevel.setVisibility(View.VISIBLE);

			Animation fadeOut = new AlphaAnimation(1, 0 );
			fadeOut.setInterpolator(new DecelerateInterpolator());
			fadeOut.setDuration(500);

			barSizes.setVisibility(View.INVISIBLE);
			barStrength.setVisibility(View.INVISIBLE);
			barTools.setVisibility(View.INVISIBLE);

			barSizes.setAnimation(fadeOut);
			barStrength.setAnimation(fadeOut);
			barTools.setAnimation(fadeOut);

			barToolsOnScreen = false;
			
			btnTools.setBackgroundResource(R.drawable.btn_bkg);
		}
	}
	
	/**
	 * The seek bar range is 0 to 64, starting at the document's power. Ads are hidden while the
	 * bar is open, and seekBarOnScreen also turns on the touch test in DontProcessMouseEvent.
	 */
	private void showBarPower() {
		hideAds();
		seekBar.setMax(64);
		seekBar.setProgress(StartActivity.deformerDoc.getPower());

		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);

		barPower.setVisibility(View.VISIBLE);
		barPower.startAnimation(fadeIn);
		barPower.requestFocus();
		
		seekBarOnScreen = true;
		
		btnLevel.setBackgroundResource(R.drawable.btn_bkg_sel);
	}
	
	/**
	 * Does nothing unless the bar is open; closing it lets ads show again.
	 */
	private void hideBarPower() {
		if(seekBarOnScreen) {
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new DecelerateInterpolator());
			fadeOut.setDuration(500);

			barPower.setVisibility(View.INVISIBLE);
			barPower.setAnimation(fadeOut);

			seekBarOnScreen = false;
			showAds();
			btnLevel.setBackgroundResource(R.drawable.btn_bkg);
		}
	}
	
	/**
	 * Back closes the innermost state first: send mode, then the tools, presets and share bars.
	 * Only then does it leave the screen, asking to save when there are unsaved changes.
	 */
	public void onBackPressed () {
		if(sendMode) {
			setSendMode(false);
		} else if( barToolsOnScreen) {
			hideBarTools();
		} else if( barPresetsOnScreen) {
			hideBarPresets();
		} else if( barShareOnScreen) {
			hideBarShare();
		} else {
			if(bannerView != null) {
				if(!StartActivity.noAdsOnDeformScreen) {
					bannerView.setVisibility(View.INVISIBLE);
				}
			}

			StartActivity.notLoadFromShareMenu = true;
			
			// The dialog can't be dismissed without answering. Yes saves the deformation and
			// leaves; No leaves through the ad call when ads are on.
			if(StartActivity.deformerDoc.isModified() || drawModified) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				String str = this.getString(R.string.asksave);
				String strYes = this.getString(R.string.yes);
				String strNo = this.getString(R.string.no);

				builder.setMessage(str)
				       .setCancelable(false)
				       .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
								StartActivity.needLoadProjects = true;
								StartActivity.deformerDoc.saveDeformation();
								drawModified = false;
								DeformScreen.super.onBackPressed ();
				           }
				       })
				       .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
								if(StartActivity.showAds) {
									AdsManager.showWallAdd(DeformScreen.this,false,true);
								} else {
									DeformScreen.super.onBackPressed ();
								}
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// With nothing to save, leaving is handed to AdsManager.showWallAdd whether or not
				// ads are on.
				AdsManager.showWallAdd(this,false, true);
			}
		}
	}

	/**
	 * Only drags by the user reach the document, so the setProgress call in showBarPower doesn't
	 * change the power.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser) {
			StartActivity.deformerDoc.setPowerPercent(progress);
		}
	}
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Lifting the finger ends the power change in the document.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		StartActivity.deformerDoc.stopPowerPercent();
	}
	
	/**
	 * Written by the worker threads of the temp savers and read back through GetTmpSavedFileName;
	 * null after the worker's message means the save failed.
	 */
	String tmpSavedFileName;
	private boolean canSaveMP4;

	/**
	 * Returns false at once if no temp file name could be made. Otherwise it saves on a new thread
	 * and returns true, and the result arrives later as a handler message.
	 */
	public boolean SaveTmpPhoto(final Handler handler)
	{
		tmpSavedFileName = null;

		{
			String prefix = this.getString(R.string.sendprefix);
			tmpSavedFileName = StartActivity.tempManager.getFileName(prefix, "", ".jpg");
			if(tmpSavedFileName == null) {
				// creation file in sd-card failed !!!!
	    		return false;
			}
			
			new Thread()
			{
				public void run()
				{
					try
					{
						if (StartActivity.deformerDoc.savePhoto(tmpSavedFileName) == false)
							tmpSavedFileName = null;
					}
					catch (Exception e)
					{
						tmpSavedFileName = null;
					}

					// 101 is sent after success and after failure alike; the receiver tells them
					// apart by whether GetTmpSavedFileName returns null.
					Message msg = handler.obtainMessage();
					msg.arg1 = 101;
					handler.sendMessage(msg);
				}
			}.start();

			return true;
		}
	}

	/**
	 * Same contract as SaveTmpPhoto, but writes MP4 where canSaveMP4 is set and GIF otherwise, and
	 * passes the handler to the saver as well.
	 */
	public boolean SaveTmpAnimation(final Handler handler)
	{
		tmpSavedFileName = null;

		String prefix = this.getString(R.string.sendprefix);
		tmpSavedFileName = StartActivity.tempManager.getFileName(prefix, "", canSaveMP4 ? ".mp4" : ".gif");
		if(tmpSavedFileName == null) {
			// creation file in sd-card failed !!!!
			return false;
		}

		new Thread()
		{
			public void run()
			{
				try
				{
					if (canSaveMP4) {
						if (StartActivity.deformerDoc.saveMP4(tmpSavedFileName, handler) == false)
							tmpSavedFileName = null;
					} else {
						if (StartActivity.deformerDoc.saveAnimatedGif(tmpSavedFileName, handler) == false)
							tmpSavedFileName = null;
					}
				}
				catch (Exception e)
				{
					tmpSavedFileName = null;
				}

				Message msg = handler.obtainMessage();
				msg.arg1 = 101;
				handler.sendMessage(msg);
			}
		}.start();

		return true;
	}
	
	public String GetTmpSavedFileName()
	{
		return tmpSavedFileName;
	}

	/**
	 * Saves a JPEG synchronously on the UI thread into the app's album folder on external storage,
	 * and toasts either the saved name or an error.
	 */
	private void savePhoto() {
		final String str;
		String state = Environment.getExternalStorageState();
		
		if ( Environment.MEDIA_MOUNTED .equals(state) == false) {
			str = this.getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			return;
		} 
		
		Date date = new Date();
	    // The name has two digits each for year, month, day, hour, minute and second, so two saves
	    // within the same second get the same name.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
	    String filename = sdf.format(date);
				
		String path = Environment.getExternalStorageDirectory().toString();
		
		File dir = new File (path + "/Deformer2/" + this.getString(R.string.albumname) );
		dir.mkdirs();

		String fileName = path + "/Deformer2/" + this.getString(R.string.albumname) +  "/" + filename + ".jpg"; 
		if( StartActivity.deformerDoc.savePhoto(fileName) == false) {
			str = this.getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			return;
		}


		File file = new File (fileName);
		new SingleMediaScanner(this, file);

		str = this.getString(R.string.savedas) + " "
				+"Deformer2" + "/"
				+ this.getString(R.string.albumname) + " "
				+ this.getString(R.string.savedas1) + " "
				+ filename + ".jpg";

		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private void saveGIFAnimation() {
		final String str;
		String state = Environment.getExternalStorageState();
		
		if ( Environment.MEDIA_MOUNTED .equals(state) == false) {
			str = getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			return;
		} 
		
		Date date = new Date();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
	    final String filename = sdf.format(date);
				
		String path = Environment.getExternalStorageDirectory().toString();

		File dir = new File (path + "/Deformer2/" + this.getString(R.string.albumname) );
		dir.mkdirs();

		final String fileName = path + "/" + "Deformer2" + "/" + this.getString(R.string.albumname) +  "/" + filename + (canSaveMP4 ? ".mp4" : ".gif");

		// setCancelable(false) below keeps back from closing this dialog, but the override still
		// runs on back and asks the document to stop its threads.
		final ProgressDialog progress = new ProgressDialog (this)
		{
		    public void onBackPressed() {
		    	super.onBackPressed();
		    	StartActivity.deformerDoc.stopThreads();
		    }
		};
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.render));
		
		progress.setCanceledOnTouchOutside(false);
		progress.setCancelable(false);
		progress.show();
		progress.getWindow().getDecorView().setKeepScreenOn(true);

		final Handler handler = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg) {
		        // Values up to 100 move the progress bar; anything higher closes the dialog. Then
		        // 1000 reports failure and any other value success.
		        if(msg.arg1 <= 100)	{
		        	try {
		        		progress.setProgress(msg.arg1);
				    } catch (Exception e)
				    {
				    }
		        } else {
		        	try {
		        		if(progress.isShowing()){
		        			progress.dismiss();
		        		}
				    } catch (Exception e)
				    {
				    }
		        	// A failure caused by a stop request (stopThreadsSignaled) shows no error; the
		        	// flag is reset here for the next save.
		        	if(msg.arg1 == 1000) {
			    		if(StartActivity.deformerDoc.stopThreadsSignaled == false) {
							String str = getString(R.string.cantsdcard);
			    			Toast.makeText(DeformScreen.this, str, Toast.LENGTH_LONG).show();
			    		}
		    			StartActivity.deformerDoc.stopThreadsSignaled = false;
		        	} else {
						File file = new File (fileName);
						new SingleMediaScanner(DeformScreen.this, file);

						String str = getString(R.string.gifsavedas) + " "
								+"Deformer2" + "/"
								+ getString(R.string.albumname) + " "
								+ getString(R.string.savedas1) + " "
								+ filename + (canSaveMP4 ? ".mp4" : ".gif");

		        		Toast.makeText(DeformScreen.this, str, Toast.LENGTH_LONG).show();
		        	}
		        }
		    }
		};

		// Renders and writes the animation off the UI thread, sends 1000 if the saver returns
		// false or throws, and 101 if it succeeds.
		new Thread()
		{
			public void run()
			{
				boolean ret;

		    	try
		    	{
					if (canSaveMP4) {
						ret = StartActivity.deformerDoc.saveMP4(fileName, handler);
					} else {
						ret = StartActivity.deformerDoc.saveAnimatedGif(fileName, handler);
					}

					if (ret == false)
					{
						Message msg = handler.obtainMessage();
						msg.arg1 = 1000;
						handler.sendMessage(msg);
				    	return;
					}
				}
		    	catch (Exception e)
		    	{
					Message msg = handler.obtainMessage();
					msg.arg1 = 1000;
					handler.sendMessage(msg);
			    	return;
				}

				Message msg = handler.obtainMessage();
				msg.arg1 = 101;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Re-renders the deformation on the original full-size file. It needs a non-empty
	 * initialFileName that exists and decodes, and the decoding runs on the UI thread before the
	 * progress dialog appears.
	 */
	private void saveFullPhoto() {
		final String str;
		String strInitial = StartActivity.deformerDoc.initialFileName;
		
		if(strInitial.length() == 0) {
			Toast.makeText(this, this.getString(R.string.nofullfile), Toast.LENGTH_LONG).show();
			return;
		}
		
		File test = new File(strInitial);
		if (test.exists() == false) {
			Toast.makeText(this, this.getString(R.string.nofullfile), Toast.LENGTH_LONG).show();
			return;
		}
		
		final Bitmap bmSrc = StartActivity.deformerDoc.decodeFile(strInitial);
		if(bmSrc ==null) {
			Toast.makeText(this, this.getString(R.string.cantload), Toast.LENGTH_LONG).show();
			return;
		}

		String state = Environment.getExternalStorageState();
		
		if ( Environment.MEDIA_MOUNTED .equals(state) == false) {
			str = this.getString(R.string.cantsdcard);
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			return;
		}

	    Date date = new Date();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
	    final String fullSizeFileName = (sdf.format(date)) + "_big";
		String path = Environment.getExternalStorageDirectory().toString();

		new File (path + "/Deformer2/" + this.getString(R.string.albumname) ).mkdirs();

		final String fullSizeFilePath = path + "/Deformer2/" + this.getString(R.string.albumname) +  "/" + fullSizeFileName + ".jpg";

		// A one-element array passed to saveFullSize; the timer below copies whatever value it
		// holds into the dialog every 500 ms.
		final int [] percent = {0};
		final ProgressDialog progress = new ProgressDialog (this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(getString(R.string.render));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		progress.getWindow().getDecorView().setKeepScreenOn(true);
		
		final Timer timer = new Timer();
	    TimerTask tt = new TimerTask() {
            public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                        	progress.setProgress(percent[0]);
                        }
                    });
                }
            };
        timer.schedule(tt, 0, 500);
                        
		final Handler handler = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg) {
		        // The worker sends exactly one message, so the first one closes the dialog and
		        // stops the timer; any arg1 other than 1000 counts as success.
		        progress.dismiss();
		        timer.cancel();

		        String str;
		        if(msg.arg1 != 1000)	{
					File file = new File (fullSizeFilePath);
					new SingleMediaScanner(DeformScreen.this, file);

					str = getString(R.string.savedas) + " "
							+"Deformer2" + "/"
							+ getString(R.string.albumname) + " "
							+ getString(R.string.savedas1) + " "
							+ fullSizeFileName + ".jpg";
		        } else {
		        	str = getString(R.string.cantsdcard);
		        }
				Toast.makeText(DeformScreen.this, str, Toast.LENGTH_LONG).show();
		    }
		};

		new Thread()
		{
			public void run()
			{
		    	try
		    	{
		    		if( StartActivity.deformerDoc.saveFullSize(fullSizeFilePath, bmSrc, percent) == false) {
						Message msg = handler.obtainMessage();
						msg.arg1 = 1000;
						handler.sendMessage(msg);
				    	return;
		    		}
				}
		    	catch (Exception e)
		    	{
					Message msg = handler.obtainMessage();
					msg.arg1 = 1000;
					handler.sendMessage(msg);
			    	return;
				}

				Message msg = handler.obtainMessage();
				msg.arg1 = 101;
				handler.sendMessage(msg);
			}
		}.start();
	}
	

	private SeekBar seekBar;
	private SharedPreferences mPrefs;
	private boolean showToolTips = false;

	/**
	 * Current tool, size and strength indices; they index toolBtns, sizeBtns and strengthBtns and
	 * are sent together through setSelectedTool.
	 */
	int curToolID, curToolSize, curToolStrength;
	/**
	 * Set when a DRAW result returns and cleared when the deformation is saved; onBackPressed also
	 * asks to save when it is true.
	 */
	private boolean drawModified = false;

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Any other request code, such as 1 for the settings screen, reloads the undo style and
		// tooltip preferences and calls realocateRepers on the document.
		if(reqCode == DRAW)
		{
			imageView.invalidate();
			drawModified = true;
		}
		else
		{
			StartActivity.deformerDoc.oldStyleUndo = Prefs.oldStyleUndo(this);
			StartActivity.deformerDoc.realocateRepers();
			StartActivity.showTooltips = Prefs.showToolTips(this);
			showToolTips = StartActivity.showTooltips;
		}
	}
	
	/**
	 * Returns the path that savePhoto wrote to, or null if no temp name could be made, the save
	 * failed or an exception was thrown.
	 */
	private String saveImageToTmp() {
		String	 mFilename;
		try {
			String prefix = this.getString(R.string.sendprefix);
			mFilename = StartActivity.tempManager.getFileName(prefix, "", ".jpg");
			if(mFilename == null) {
				mFilename = null;
	    	} else {
				File file = new File(mFilename);

				OutputStream fOut;
				fOut = new FileOutputStream(file);

				if (StartActivity.deformerDoc.savePhoto(mFilename) == false) {
					mFilename = null;
				}

				fOut.flush();
				fOut.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
			mFilename = null;
		}
		return mFilename;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Opening the menu stops any playback first.
		StartActivity.deformerDoc.stopPlay();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The activation code item is removed every time the menu is prepared, so it is never
		// shown on this screen.
		menu.removeItem(R.id.activation_code);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
		case R.id.settings:
			startActivityForResult( new Intent(this, Prefs.class), 1);
			break;

		case R.id.about:
			intent = new Intent(this, About.class);
			startActivity(intent);
			break;
		}
		
		return true;
	}
	

	@Override
	public void onDestroy () {
		if(!StartActivity.noAdsOnDeformScreen) {
			// Releases the banner created in onCreate under the same noAdsOnDeformScreen
			// condition.
			AdsManager.stopAdsInView( this, bannerView );
		}
		
		super.onDestroy();
	}
				
    @Override
	public void onStart() {
    	super.onStart();
	}

	@Override
	public void onStop() {
		// Asks the document to stop its worker threads each time the screen stops being visible.
		StartActivity.deformerDoc.stopThreads();
		super.onStop();
	}
	
	/**
	 * Returns true for touches at or below a line half the seek bar's height above its top, and
	 * only while the power bar is open. Example: bar top at raw y 1000 with height 40 gives a
	 * threshold of 980, so a touch at 990 returns true and one at 970 false.
	 */
	public boolean DontProcessMouseEvent(MotionEvent event) {

		if(!seekBarOnScreen) {
			return false;
		}

		int y = (int)event.getRawY();
		int h;
		int loc[] = {0,0};
		seekBar.getLocationOnScreen(loc);
		h = seekBar.getHeight();
		if(y > loc[1] - h/2) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shows ads only when ads are enabled, while hideAds hides them whatever that setting is.
	 */
	private void showAds() {
		if(adsView != null) {
			if(StartActivity.showAds) {
				adsView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideAds() {
		if(adsView != null) {
			adsView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Draws a red outline circle the size of the brush. The diameter is min(imageWidth,
	 * imageHeight) * 2 * realToolSize / 100, multiplied before dividing; a 600x400 image with a
	 * real size of 10 gives 400*2*10/100 = 80 px, radius 40. A computed size of 0 makes
	 * Bitmap.createBitmap throw.
	 */
	Drawable createCursorDrawable(int toolSize) {
		int size = StartActivity.deformerDoc.realToolSize(toolSize);
		size = Math.min(StartActivity.deformerDoc.imageWidth, StartActivity.deformerDoc.imageHeight) * 2 * size/100;

		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2.0f);
		paint.setStyle(Paint.Style.STROKE);

		paint.setColor(Color.RED);
		// A transparent background, so only the circle shows.
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawCircle(size/2, size/2, size/2, paint);
 
		return new BitmapDrawable(getResources(), bm);
	}
}
