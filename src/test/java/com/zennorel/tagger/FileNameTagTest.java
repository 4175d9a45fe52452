/*
 * Robolectric tests of two template dialogs in Edit's menu. Item 3 renames files from their tags,
 * and item 4 fills tag fields from file names. Each test writes MP3s with Fixtures, opens them in
 * an Edit, drives the dialog through its widgets, and checks files on disk or fields on screen.
 * The app's worker threads are awaited by idling the main looper until the progress dialog closes.
 * The last test calls parseTemplate directly to fix its matching rules.
 */
package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FileNameTagTest {

	File dir;

	@Before
	public void setUp() {
		// These are static flags of Start, so they are set again before each test rather than
		// carried over.
		Start.licensed = true;
		Start.sequentialEditing = false;
		dir = new File(Environment.getExternalStorageDirectory(), "names");
	}

	/**
	 * Clicks a menu item by id, runs what the click posted, and returns the latest dialog shown.
	 */
	static AlertDialog menuDialog(Edit edit, int item) {
		shadowOf(edit).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Presses OK, then idles the main looper so the work the click posted gets handled.
	 */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagToFilenameRenamesFromTheTagAndTheChooserShowsTheNewName() throws Exception {
		// The new name expects the slash in AC/DC to become an underscore and track 7 to become 07
		// through %0track%.
		Fixtures.mp3(dir, "x.mp3", FieldKey.TRACK, "7", FieldKey.ARTIST, "AC/DC", FieldKey.TITLE, "Song");
		// homeDir points the chooser at this folder, so it lists exactly this one file.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("homeDir", dir.getPath()).commit();
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
		Fixtures.idleUntil(() -> chooser.adapter.getCount() == 1);
		chooser.getListView().setItemChecked(0, true);
		chooser.findViewById(R.id.chooser_process).performClick();
		// Replays the intent the chooser started for a result into a real Edit activity.
		Intent intent = shadowOf(chooser).getNextStartedActivityForResult().intent;
		Edit edit = Robolectric.buildActivity(Edit.class, intent).setup().get();
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());

		AlertDialog dialog = menuDialog(edit, 3);
		EditText template = (EditText) dialog.findViewById(R.id.rename_edit);
		Spinner keywords = (Spinner) dialog.findViewById(R.id.keyword_spinner);
		assertEquals(Edit.placeholders.length, keywords.getAdapter().getCount());
		template.setText("%0track% - ");
		template.setSelection(template.length());
		AdapterView.OnItemSelectedListener pick = keywords.getOnItemSelectedListener();
		// Picking entry 1 inserts its placeholder at the cursor, which sits at the end; the
		// assertion below shows entry 1 is %artist%.
		pick.onItemSelected(keywords, keywords.getAdapter().getView(1, null, keywords), 1, 1);
		template.append(" - %title%");
		assertEquals("%0track% - %artist% - %title%", template.getText().toString());
		ok(dialog);
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());

		File renamed = new File(dir, "07 - AC_DC - Song.mp3");
		assertTrue(renamed.exists());
		// Sending the result back makes the chooser list the renamed file in place of x.mp3.
		shadowOf(chooser).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(renamed, chooser.adapter.getItem(0));
	}

	@Test
	public void renamingPadsTrackNumbersToTwoAndThreeDigits() throws Exception {
		File a = Fixtures.mp3(dir, "a.mp3", FieldKey.TRACK, "7");
		File b = Fixtures.mp3(dir, "b.mp3", FieldKey.TRACK, "12");
		File c = Fixtures.mp3(dir, "c.mp3", FieldKey.TRACK, "123");
		Edit edit = EditTest.open(a, b, c);
		// A cancel of the progress dialog before doesn't stop the renaming.
		edit.progressDialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = menuDialog(edit, 3);
		((EditText) dialog.findViewById(R.id.rename_edit)).setText("%00track%-%0track%-%track%");
		ok(dialog);
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		// Traced padding: track 7 gives 007, 07 and 7. Track 12 gives 012, 12 and 12. Track 123
		// already has three digits, so every placeholder gives 123.
		assertTrue(new File(dir, "007-07-7.mp3").exists());
		assertTrue(new File(dir, "012-12-12.mp3").exists());
		assertTrue(new File(dir, "123-123-123.mp3").exists());
	}

	@Test
	public void filenameToTagPreviewsTheParseAndFillsTheFields() throws Exception {
		File file = Fixtures.mp3(dir, "03 - A - B.mp3");
		Edit edit = EditTest.open(file);
		AlertDialog dialog = menuDialog(edit, 4);
		EditText template = (EditText) dialog.findViewById(R.id.rename_edit);
		TextView proof = (TextView) dialog.findViewById(R.id.proof_text);
		template.setText("%track%_%title%");
		// The name contains no underscore, so this template matches nothing and the proof line
		// stays empty.
		assertEquals("", proof.getText().toString());
		template.setText("%track% - %artist% - %title%");
		assertTrue(proof.getText().toString().contains("%artist% = A, "));
		ok(dialog);
		assertEquals("03", edit.trackField.getText().toString());
		assertEquals("A", edit.artistField.getText().toString());
		assertEquals("B", edit.titleField.getText().toString());
		// Saving with apply writes the parsed title into the file's tag.
		EditTest.save(edit, R.id.apply);
		assertEquals("B", Fixtures.tag(file).getFirst(FieldKey.TITLE));
	}

	@Test
	public void filenameToTagGivesEachOfSeveralFilesItsOwnValues() throws Exception {
		File a = Fixtures.mp3(dir, "01 - X - One.mp3", FieldKey.TITLE, "old");
		File b = Fixtures.mp3(dir, "02 - Y - Two.mp3", FieldKey.TITLE, "old");
		Edit edit = EditTest.open(a, b);
		AlertDialog dialog = menuDialog(edit, 4);
		((EditText) dialog.findViewById(R.id.rename_edit)).setText("%track% - %artist% - %title%");
		ok(dialog);
		// The two files parsed to different titles, so the shared field shows <keep>, yet saving
		// still gives each file its own values.
		assertEquals("<keep>", edit.titleField.getText().toString());
		EditTest.save(edit, R.id.apply);
		assertEquals("One", Fixtures.tag(a).getFirst(FieldKey.TITLE));
		assertEquals("X", Fixtures.tag(a).getFirst(FieldKey.ARTIST));
		assertEquals("Two", Fixtures.tag(b).getFirst(FieldKey.TITLE));
		// The saved track may keep a leading zero, which the check strips before comparing.
		assertEquals("2", Fixtures.tag(b).getFirst(FieldKey.TRACK).replaceFirst("^0", ""));
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> parse(String template, String name) throws Exception {
		// parseTemplate is not public, so it is reached by reflection; the null receiver means it
		// is static.
		Method parse = Edit.class.getDeclaredMethod("parseTemplate", String.class, String.class);
		parse.setAccessible(true);
		return (Map<String, String>) parse.invoke(null, template, name);
	}

	@Test
	public void parseTemplateRules() throws Exception {
		assertEquals(Map.of("%track%", "01", "%title%", "Song"), parse("%track% - %title%", "01 - Song"));
		// A lone placeholder takes the whole name, separators included.
		assertEquals(Map.of("%title%", "a - b"), parse("%title%", "a - b"));
		// A template without placeholders yields an empty map, even when it matches.
		assertEquals(Map.of(), parse("no keys", "no keys"));
		// A name that lacks the literal " (" of the template yields no values at all.
		assertEquals(Map.of(), parse("%artist% - %title% (%year%)", "A - B"));
		// An empty value is left out of the map.
		assertEquals(Map.of("%artist%", "A"), parse("%artist% - %title%", "A - "));
		// The separator splits at its first occurrence, so the last placeholder takes the rest,
		// here B - C.
		assertEquals(Map.of("%artist%", "A", "%title%", "B - C"), parse("%artist% - %title%", "A - B - C"));
		// Literal text before the first placeholder must match and is then dropped.
		assertEquals(Map.of("%track%", "01", "%title%", "Song"), parse("Track %track% - %title%", "Track 01 - Song"));
		// An empty leading value is omitted, while the title after it still matches.
		assertEquals(Map.of("%title%", "Song"), parse("%artist% - %title%", " - Song"));
	}
}
