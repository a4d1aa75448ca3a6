package com.calroren.prodeformerface;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher. Creates the shared document (the first start writes the demo projects and the
 * preset icons), opens a photo picked from the gallery or shared to the app, and lists the saved
 * projects; both lead to DeformScreen.
 */
public class StartActivity extends Activity {
	private final static int PICK = 2;

	public static DeformerDoc deformerDoc;
	public static TempManager tempManager;
	public static boolean showTooltips = true;
	public static boolean showAds = true;
	public static boolean noAdsOnDeformScreen = false;
	public static boolean needLoadProjects = false;
	public static boolean notLoadFromShareMenu = false;

	private ListView projectsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		deformerDoc = new DeformerDoc();
		deformerDoc.prepare(this);
		tempManager = new TempManager();
		showTooltips = Prefs.showToolTips(this);

		setContentView(R.layout.start);
		findViewById(R.id.open_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK);
			}
		});

		projectsList = (ListView) findViewById(R.id.projects);
		projectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = deformerDoc.getDeformationsPath() + "/" + parent.getItemAtPosition(position) + DeformerDoc.FTYPE;
				if (deformerDoc.readFromFile(path)) {
					startActivity(new Intent(StartActivity.this, DeformScreen.class));
				} else {
					Toast.makeText(StartActivity.this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
				}
			}
		});
		loadProjects();

		// DeformScreen sets notLoadFromShareMenu on back. It locks the orientation, so this
		// activity may be recreated under it with the same intent; the shared photo must not be
		// opened again then. A fresh start clears the flag.
		if (savedInstanceState == null) {
			notLoadFromShareMenu = false;
		}
		Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction()) && !notLoadFromShareMenu) {
			openPhoto((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set when DeformScreen saves a project.
		if (needLoadProjects) {
			needLoadProjects = false;
			loadProjects();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK && resultCode == RESULT_OK && data != null) {
			openPhoto(data.getData());
		}
	}

	/**
	 * Loads the photo behind a file:// Uri, or a content:// Uri through its MediaStore DATA path,
	 * and starts DeformScreen. Anything that fails shows cantload.
	 */
	private void openPhoto(Uri uri) {
		try {
			String path = uri.getPath();
			if ("content".equals(uri.getScheme())) {
				Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				cursor.moveToFirst();
				path = cursor.getString(0);
				cursor.close();
			}
			if (deformerDoc.loadImage(path)) {
				startActivity(new Intent(this, DeformScreen.class));
				return;
			}
		} catch (Exception e) {
		}
		Toast.makeText(this, getString(R.string.cantload), Toast.LENGTH_LONG).show();
	}

	/**
	 * Lists the project files by name, each with its source and result thumbnails. The thumbnails
	 * are read by a separate document, since readThumbsBitmaps frees the one it runs on.
	 */
	private void loadProjects() {
		File[] files = new File(deformerDoc.getDeformationsPath()).listFiles();
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<Bitmap[]> thumbs = new ArrayList<Bitmap[]>();
		DeformerDoc doc = new DeformerDoc();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				if (name.endsWith(DeformerDoc.FTYPE)) {
					Bitmap[] bitmaps = new Bitmap[2];
					doc.readThumbsBitmaps(file.getPath(), bitmaps);
					names.add(name.substring(0, name.length() - DeformerDoc.FTYPE.length()));
					thumbs.add(bitmaps);
				}
			}
		}

		projectsList.setAdapter(new ArrayAdapter<String>(this, R.layout.project_item, R.id.name, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((ImageView) view.findViewById(R.id.before)).setImageBitmap(thumbs.get(position)[0]);
				((ImageView) view.findViewById(R.id.after)).setImageBitmap(thumbs.get(position)[1]);
				return view;
			}
		});
	}
}
