package com.zennorel.tagger;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zennorel.tagger.trial.R;

/**
 * The settings screen. Start, FileChooser, FileListAdapter and AlbumNet read its values from the
 * default shared preferences.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
