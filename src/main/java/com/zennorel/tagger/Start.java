package com.zennorel.tagger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.licensing.d;
import com.zennorel.tagger.trial.R;

/**
 * The launcher screen: browse the storage or search it for audio files. It also holds the state
 * that the other screens share: the licence, the ad settings and the preferences loaded by init.
 */
public class Start extends Activity {

	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_SIZE = 1;
	public static final int SORT_BY_DATE = 2;

	/**
	 * Set only by an allowing answer of the licence check.
	 */
	public static boolean licensed = false;
	public static boolean initialized = false;
	/**
	 * This is the ad-supported build.
	 */
	public static boolean adsEnabled = true;
	public static boolean adsRemoved = false;
	public static boolean sequentialEditing;
	public static boolean browseAudioDirs;
	public static int sortOrder = SORT_BY_NAME;

	/**
	 * Held here because the preferences keep their listeners only weakly.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			loadPreferences(preferences);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		if (!initialized) {
			init(this);
		}
		final EditText searchText = (EditText) findViewById(R.id.search_text);
		Button browse = (Button) findViewById(R.id.browse);
		browse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Start.this, FileChooser.class));
			}
		});
		Button search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Start.this, FileChooser.class);
				intent.putExtra("search", true);
				intent.putExtra("searchText", searchText.getText().toString());
				startActivity(intent);
			}
		});
	}

	/**
	 * Loads the preferences, keeps them in step with later changes and starts the licence check.
	 */
	public static void init(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		loadPreferences(preferences);
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		createLicenseChecker(activity);
		initialized = true;
	}

	private static void loadPreferences(SharedPreferences preferences) {
		sortOrder = Integer.parseInt(preferences.getString("sortOrder", String.valueOf(SORT_BY_NAME)));
		browseAudioDirs = preferences.getBoolean("browseAudioDirs", false);
		sequentialEditing = preferences.getBoolean("sequentialEditing", false);
	}

	/**
	 * Starts a licence check. Only an allowing answer sets licensed; a refusal leaves it as it is.
	 */
	public static d createLicenseChecker(Activity activity) {
		d checker = new d(activity);
		checker.a(new d.Callback() {
			public void allow() {
				licensed = true;
			}

			public void dontAllow() {
			}
		});
		return checker;
	}

	public static void showLicenseError(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.message_license_title)
			.setMessage(R.string.message_license)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.show();
	}

	public static void showAbout(Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.about_title)
			.setMessage(R.string.about_text)
			.setPositiveButton(R.string.button_ok, null)
			.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.pref_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 1, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			startActivity(new Intent(this, Preferences.class));
		} else {
			showAbout(this);
		}
		return true;
	}
}
