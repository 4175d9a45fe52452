/*
 * Robolectric tests that drive the FileChooser activity through its buttons, options menu, context
 * menu and dialogs, over a home folder holding two folders and three files. setUp writes these and
 * points the homeDir preference at them; helpers wait for the list to show expected names, click
 * by id, open or act on an entry by name, and confirm the latest dialog. Start flags are static
 * and are reset in setUp for each test.
 */
package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

	/**
	 * Canonical form of the home folder, so titles are compared against a resolved path.
	 */
	File home;

	@Before
	public void setUp() throws Exception {
		// Start flags are static, so every test starts initialized, licensed, showing all files
		// and sorting by name.
		Start.initialized = true;
		Start.licensed = true;
		Start.browseAudioDirs = false;
		Start.sortOrder = Start.SORT_BY_NAME;
		home = new File(Environment.getExternalStorageDirectory(), "home").getCanonicalFile();
		new File(home, "b dir").mkdirs();
		new File(home, "a dir").mkdirs();
		// Sizes and modification times differ so each sort order gives its own file order: by size
		// b, c, a.txt (100, 200, 300 bytes); by date a.txt, c, b (1000, 2000, 3000 s).
		write(new File(home, "a.txt"), 300, 1000);
		write(new File(home, "b.mp3"), 100, 3000);
		write(new File(home, "c.mp3"), 200, 2000);
		// commit writes the preference at once, so the activity built next reads the new home
		// folder.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("homeDir", home.getPath()).commit();
	}

	/**
	 * Creates parent folders, writes size zero bytes and sets the modification time; modified is
	 * in seconds, so 1000 becomes 1,000,000 ms.
	 */
	static void write(File file, int size, long modified) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		file.setLastModified(modified * 1000);
	}

	static FileChooser open(Intent intent) {
		return Robolectric.buildActivity(FileChooser.class, intent).setup().get();
	}

	static List<String> names(FileChooser chooser) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < chooser.adapter.getCount(); i++) {
			names.add(chooser.adapter.getItem(i).getName());
		}
		return names;
	}

	/**
	 * Waits for the list to match; if idleUntil gives up with an AssertionError, assertEquals runs
	 * so the failure shows both lists.
	 */
	static void expect(FileChooser chooser, String... names) throws Exception {
		List<String> expected = Arrays.asList(names);
		try {
			Fixtures.idleUntil(() -> names(chooser).equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, names(chooser));
		}
	}

	/**
	 * Once the list holds all five entries, only the three files after the two folders are
	 * compared.
	 */
	static void expectFiles(FileChooser chooser, String... names) throws Exception {
		List<String> expected = Arrays.asList(names);
		Fixtures.idleUntil(() -> names(chooser).size() == 5 && names(chooser).subList(2, 5).equals(expected));
	}

	static void click(FileChooser chooser, int id) {
		chooser.findViewById(id).performClick();
	}

	/**
	 * Clicks the entry with that name by its list position; a name not in the list gives position
	 * -1.
	 */
	static void open(FileChooser chooser, String name) {
		chooser.getListView().performItemClick(null, names(chooser).indexOf(name), 0);
	}

	static void context(FileChooser chooser, int item, String name) {
		// onContextItemSelected gets a menu item whose menu info carries the named entry's
		// position, and the main looper is idled before the effects are checked.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, names(chooser).indexOf(name), 0);
		chooser.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the positive button of the latest dialog, then idles the main looper.
	 */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browseListsFoldersFirstInEachSortOrderAndAudioOnlyOnRequest() throws Exception {
		FileChooser chooser = open(new Intent());
		// Name order lists the two folders before the three files.
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");
		assertEquals(home.getPath(), chooser.getTitle().toString());

		Start.sortOrder = Start.SORT_BY_SIZE;
		// Clicking menu item 3 after changing Start.sortOrder is expected to redraw the list in
		// the new order.
		shadowOf(chooser).clickMenuItem(3);
		expectFiles(chooser, "b.mp3", "c.mp3", "a.txt");
		Start.sortOrder = Start.SORT_BY_DATE;
		shadowOf(chooser).clickMenuItem(3);
		expectFiles(chooser, "a.txt", "c.mp3", "b.mp3");
		Start.sortOrder = Start.SORT_BY_NAME;
		// With browseAudioDirs set, a.txt is no longer listed while both folders stay.
		Start.browseAudioDirs = true;
		shadowOf(chooser).clickMenuItem(3);
		expect(chooser, "a dir", "b dir", "b.mp3", "c.mp3");
	}

	@Test
	public void upHomeBackAndForwardFollowTheHistory() throws Exception {
		FileChooser chooser = open(new Intent());
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");
		// Back with no history keeps the chooser at home.
		click(chooser, R.id.chooser_back);
		assertEquals(home.getPath(), chooser.getTitle().toString());

		open(chooser, "a dir");
		// a dir is empty at this point, so no entries are listed.
		expect(chooser);
		assertTrue(chooser.findViewById(R.id.chooser_back).isEnabled());
		click(chooser, R.id.chooser_back);
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");
		assertTrue(chooser.findViewById(R.id.chooser_forward).isEnabled());
		click(chooser, R.id.chooser_forward);
		Fixtures.idleUntil(() -> chooser.getTitle().toString().endsWith("a dir"));

		click(chooser, R.id.chooser_up);
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");
		// Opening b dir from home after going up leaves forward disabled.
		open(chooser, "b dir");
		Fixtures.idleUntil(() -> chooser.getTitle().toString().endsWith("b dir"));
		assertFalse(chooser.findViewById(R.id.chooser_forward).isEnabled());
		// At home both the home and forward buttons are disabled.
		click(chooser, R.id.chooser_home);
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");
		assertFalse(chooser.findViewById(R.id.chooser_forward).isEnabled());
		assertFalse(chooser.findViewById(R.id.chooser_home).isEnabled());
	}

	@Test
	public void upAtTheRootShowsTheToast() throws Exception {
		// The home folder is set to the filesystem root, where up is disabled; a click on it still
		// shows the toast.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("homeDir", "/").commit();
		FileChooser chooser = open(new Intent());
		Fixtures.idleUntil(() -> chooser.getTitle().toString().equals("/"));
		assertFalse(chooser.findViewById(R.id.chooser_up).isEnabled());
		click(chooser, R.id.chooser_up);
		assertEquals("top level reached", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void processHandsCheckedFilesAndFolderAudioToEditAndSelectAllToggles() throws Exception {
		write(new File(home, "a dir/x.mp3"), 10, 1);
		write(new File(home, "a dir/sub/y.mp3"), 10, 1);
		FileChooser chooser = open(new Intent());
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");

		// Position 2 is a.txt, which on its own counts as no audio file.
		chooser.getListView().setItemChecked(2, true);
		click(chooser, R.id.chooser_process);
		assertEquals("No audio file is marked.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(chooser).getNextStartedActivity());

		// a dir and c.mp3 are marked while a.txt stays marked; only x.mp3 directly inside a dir,
		// not sub/y.mp3, and c.mp3 reach Edit, and a.txt is left out.
		chooser.getListView().setItemChecked(0, true);
		chooser.getListView().setItemChecked(4, true);
		click(chooser, R.id.chooser_process);
		assertEquals(Edit.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList(new File(home, "a dir/x.mp3"), new File(home, "c.mp3")), FileChooser.selectedFiles);

		chooser.getListView().setItemChecked(3, true);
		// Menu item 6 is expected to leave three entries checked the first time and none the
		// second.
		shadowOf(chooser).clickMenuItem(6);
		assertEquals(3, chooser.getListView().getCheckedItemCount());
		shadowOf(chooser).clickMenuItem(6);
		assertEquals(0, chooser.getListView().getCheckedItemCount());
	}

	@Test
	public void contextMenuProcessesOpensMarksAndUnmarks() throws Exception {
		write(new File(home, "a dir/x.mp3"), 10, 1);
		FileChooser chooser = open(new Intent());
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");

		// Context item 3 on a folder without audio shows the toast; on a dir it hands x.mp3 to
		// Edit.
		context(chooser, 3, "b dir");
		assertEquals("The folder holds no audio files.", ShadowToast.getTextOfLatestToast());
		context(chooser, 3, "a dir");
		assertEquals(Arrays.asList(new File(home, "a dir/x.mp3")), FileChooser.selectedFiles);
		assertEquals(Edit.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());

		// Item 6 on an MP3 starts a view intent typed audio/mpeg.
		context(chooser, 6, "b.mp3");
		Intent view = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/mpeg", view.getType());

		// Item 1 marks the entry and item 0 unmarks it; c.mp3 sits at position 4.
		context(chooser, 1, "c.mp3");
		assertTrue(chooser.getListView().isItemChecked(4));
		context(chooser, 0, "c.mp3");
		assertFalse(chooser.getListView().isItemChecked(4));
	}

	@Test
	public void renameReplacesTheEntryInPlaceAndExplainsWhatItCannotDo() throws Exception {
		FileChooser chooser = open(new Intent());
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");

		// Item 5 opens a rename dialog whose view is an EditText.
		context(chooser, 5, "b.mp3");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("d.mp3");
		ok();
		// d.mp3 takes b.mp3's place instead of moving after c.mp3, where name order would put it.
		expect(chooser, "a dir", "b dir", "a.txt", "d.mp3", "c.mp3");
		assertTrue(new File(home, "d.mp3").exists());

		// Confirming without changing the name shows the toast.
		context(chooser, 5, "a.txt");
		ok();
		assertEquals("The name is the same.", ShadowToast.getTextOfLatestToast());

		// Menu item 1 needs exactly one marked entry: none and two each show their own toast.
		shadowOf(chooser).clickMenuItem(1);
		assertEquals("Mark one entry to rename first.", ShadowToast.getTextOfLatestToast());
		chooser.getListView().setItemChecked(2, true);
		chooser.getListView().setItemChecked(4, true);
		shadowOf(chooser).clickMenuItem(1);
		assertEquals("Only one entry can be renamed at a time.", ShadowToast.getTextOfLatestToast());
		// Unchecking position 2 leaves only c.mp3 marked, which is then renamed to e.mp3 in place.
		chooser.getListView().setItemChecked(2, false);
		shadowOf(chooser).clickMenuItem(1);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("e.mp3");
		ok();
		expect(chooser, "a dir", "b dir", "a.txt", "d.mp3", "e.mp3");
	}

	@Test
	public void deleteRemovesAFolderWithItsContentAfterTheConfirmation() throws Exception {
		write(new File(home, "a dir/sub/x.mp3"), 10, 1);
		FileChooser chooser = open(new Intent());
		expect(chooser, "a dir", "b dir", "a.txt", "b.mp3", "c.mp3");
		// Item 4 asks for confirmation before deleting a dir together with its nested sub folder
		// and file.
		context(chooser, 4, "a dir");
		assertEquals("Delete a dir?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		expect(chooser, "b dir", "a.txt", "b.mp3", "c.mp3");
		assertFalse(new File(home, "a dir").exists());
		assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
	}
}
