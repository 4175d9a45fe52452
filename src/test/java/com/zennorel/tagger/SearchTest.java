package com.zennorel.tagger;

import static com.zennorel.tagger.FileChooserTest.expect;
import static com.zennorel.tagger.FileChooserTest.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zennorel.tagger.trial.R;

import java.io.File;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	File home;

	@Before
	public void setUp() throws Exception {
		Start.initialized = true;
		Start.licensed = true;
		Start.sortOrder = Start.SORT_BY_NAME;
		Start.sequentialEditing = false;
		home = new File(Environment.getExternalStorageDirectory(), "search").getCanonicalFile();
		FileChooserTest.write(new File(home, "a dir/x.mp3"), 10, 1);
		Fixtures.mp3(new File(home, "b dir"), "xb.mp3", FieldKey.TITLE, "New", FieldKey.TRACK, "2");
		FileChooserTest.write(new File(home, "b.mp3"), 10, 1);
		FileChooserTest.write(new File(home, "c.txt"), 10, 1);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("homeDir", home.getPath()).commit();
	}

	static FileChooser search(String text) {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		((EditText) start.findViewById(R.id.search_text)).setText(text);
		start.findViewById(R.id.search).performClick();
		return FileChooserTest.open(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void textSearchFindsAudioNamesGoesToParentAndBackAndRefreshes() throws Exception {
		FileChooser chooser = search("B");
		expect(chooser, "b.mp3", "xb.mp3");
		assertEquals("Search results: 2", chooser.getTitle().toString());

		context(chooser, 8, "xb.mp3");
		expect(chooser, "xb.mp3");
		FileChooserTest.click(chooser, R.id.chooser_back);
		expect(chooser, "b.mp3", "xb.mp3");

		FileChooserTest.write(new File(home, "a dir/bb.mp3"), 10, 1);
		shadowOf(chooser).clickMenuItem(3);
		expect(chooser, "b.mp3", "bb.mp3", "xb.mp3");
	}

	@Test
	public void searchWithoutTextListsTheFoldersThatHoldAudio() throws Exception {
		FileChooser chooser = search("");
		expect(chooser, "a dir", "b dir", "search");
		FileChooserTest.open(chooser, "a dir");
		expect(chooser, "x.mp3");
		FileChooserTest.click(chooser, R.id.chooser_back);
		expect(chooser, "a dir", "b dir", "search");
	}

	@Test
	public void noMatchShowsTheDialogWhoseOkClosesTheSearch() throws Exception {
		FileChooser chooser = search("nothing");
		Fixtures.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "No audio file matches.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		FileChooserTest.ok();
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void backFromEditAfterRenamingShowsTheNewNameInTheListAndTheResults() throws Exception {
		FileChooser chooser = search("b");
		expect(chooser, "b.mp3", "xb.mp3");
		context(chooser, 8, "xb.mp3");
		expect(chooser, "xb.mp3");
		chooser.getListView().setItemChecked(0, true);
		FileChooserTest.click(chooser, R.id.chooser_process);
		Intent intent = shadowOf(chooser).getNextStartedActivityForResult().intent;
		Edit edit = Robolectric.buildActivity(Edit.class, intent).setup().get();
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		AlertDialog dialog = FileNameTagTest.menuDialog(edit, 3);
		((EditText) dialog.findViewById(R.id.rename_edit)).setText("%track% %title% b");
		FileNameTagTest.ok(dialog);
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());

		shadowOf(chooser).receiveResult(intent, Activity.RESULT_OK, null);
		expect(chooser, "2 New b.mp3");
		FileChooserTest.click(chooser, R.id.chooser_back);
		expect(chooser, "b.mp3", "2 New b.mp3");
	}
}
