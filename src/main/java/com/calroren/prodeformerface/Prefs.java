package com.calroren.prodeformerface;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen over xml/prefs, and the readers of its three check boxes.
 */
public class Prefs extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		// Its default depends on the heap, so the xml cannot give it.
		((CheckBoxPreference) findPreference("oldStyleUndo")).setChecked(oldStyleUndo(this));
	}

	public static boolean oldStyleUndo(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("oldStyleUndo", DeformerDoc.smallHeap);
	}

	public static boolean showToolTips(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("showToolTips", true);
	}

	public static boolean darkBckg(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("darkBckg", false);
	}
}
