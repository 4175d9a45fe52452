package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennorel.tagger.trial.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	@SuppressWarnings("deprecation")
	public void changesReachStartTheChooserAndItsRows() throws Exception {
		Start.initialized = false;
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		shadowOf(start).clickMenuItem(0);
		Intent intent = shadowOf(start).getNextStartedActivity();
		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();

		((ListPreference) preferences.findPreference("sortOrder")).setValue("2");
		((CheckBoxPreference) preferences.findPreference("browseAudioDirs")).setChecked(true);
		((CheckBoxPreference) preferences.findPreference("sequentialEditing")).setChecked(true);
		assertEquals(Start.SORT_BY_DATE, Start.sortOrder);
		assertTrue(Start.browseAudioDirs);
		assertTrue(Start.sequentialEditing);

		File storage = Environment.getExternalStorageDirectory().getCanonicalFile();
		File newHome = new File(storage, "new home");
		FileChooserTest.write(new File(newHome, "song.mp3"), 10, 1);
		FileChooser chooser = FileChooserTest.open(new Intent());
		Fixtures.idleUntil(() -> chooser.getTitle().toString().equals(storage.getPath()));
		((EditTextPreference) preferences.findPreference("homeDir")).setText(newHome.getPath());
		FileChooserTest.click(chooser, R.id.chooser_home);
		FileChooserTest.expect(chooser, "song.mp3");

		((ListPreference) preferences.findPreference("ellipsize")).setValue("END");
		LinearLayout row = (LinearLayout) chooser.adapter.getView(0, null, chooser.getListView());
		assertEquals(TextUtils.TruncateAt.END, ((TextView) row.findViewById(R.id.listrow_text1)).getEllipsize());
	}

	static void assertAbout(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		assertEquals("About Tagger", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aboutOpensFromTheMenusOfStartTheChooserAndTheEditor() throws Exception {
		Start.licensed = true;
		assertAbout(Robolectric.buildActivity(Start.class).setup().get(), 1);
		assertAbout(Robolectric.buildActivity(FileChooser.class).setup().get(), 4);
		FileChooser.selectedFiles = java.util.Arrays.asList(Fixtures.mp3(Environment.getExternalStorageDirectory(), "about.mp3"));
		Edit edit = Robolectric.buildActivity(Edit.class).setup().get();
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		assertAbout(edit, 1);
	}
}
