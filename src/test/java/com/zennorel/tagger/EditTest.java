/*
 * Robolectric tests of the Edit activity, which loads the files in FileChooser.selectedFiles, or
 * the file of a view intent, into tag fields and spinners and writes them back on apply or ok.
 * Each test builds MP3 fixtures under the emulated external storage, starts Edit through open, and
 * reads the files back after save to check what was written. Two content providers defined here
 * record scan calls and serve document queries and writes, so their effects can be checked from
 * the test. Start flags and FileChooser.selectedFiles are static, so every test sets the ones it
 * relies on before building the activity.
 */
package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zennorel.tagger.storage.StorageHelper;
import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.audio.mp3.MP3File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

	/**
	 * Folder for this test's fixtures: a music subfolder of the emulated external storage.
	 */
	File dir;

	@Before
	public void setUp() {
		// Start.licensed and Start.sequentialEditing are static and outlive a test, so each test
		// starts from licensed, non-sequential editing and changes them only where it checks them.
		Start.licensed = true;
		Start.sequentialEditing = false;
		dir = new File(Environment.getExternalStorageDirectory(), "music");
	}

	/**
	 * Edit takes its files from the static FileChooser.selectedFiles, so that list has to be set
	 * before the activity is built. The condition handed to idleUntil is that the progress dialog
	 * has gone, and the activity is returned only after that.
	 */
	static Edit open(File... files) throws Exception {
		FileChooser.selectedFiles = Arrays.asList(files);
		Edit edit = Robolectric.buildActivity(Edit.class).setup().get();
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		return edit;
	}

	/**
	 * The button is looked up from the root view of a view inside the tab, so any field can be
	 * passed to reach it.
	 */
	static void click(View anyInTab, int id) {
		anyInTab.getRootView().findViewById(id).performClick();
	}

	/**
	 * Clicks apply or ok, then waits on the progress dialog as open does, so the files can be read
	 * back right after.
	 */
	static void save(Edit edit, int id) throws Exception {
		click(edit.titleField, id);
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
	}

	@Test
	public void singleFileShowsTagsAndDetailsAndApplyWritesWhileOkCloses() throws Exception {
		// Seeds six tag fields so the load can be checked field by field.
		File file = Fixtures.mp3(dir, "one.mp3", FieldKey.TITLE, "Song", FieldKey.ARTIST, "Band", FieldKey.ALBUM, "LP",
				FieldKey.YEAR, "1999", FieldKey.TRACK, "7", FieldKey.COMMENT, "c");
		Edit edit = open(file);
		assertEquals("one.mp3", edit.fileNameView.getText().toString());
		assertEquals("Song", edit.titleField.getText().toString());
		assertEquals("Band", edit.artistField.getText().toString());
		assertEquals("7", edit.trackField.getText().toString());
		assertEquals("44100 Hz", edit.sampleRateView.getText().toString());
		assertEquals("128 kbps", edit.bitRateView.getText().toString());
		assertEquals("00:01", edit.trackLengthView.getText().toString());

		// An emptied field and the literal <blank> are both expected to end up as an empty value
		// in the file, while the untouched artist keeps Band.
		edit.titleField.setText("New");
		edit.albumField.setText("");
		edit.commentField.setText("<blank>");
		// apply writes but keeps the activity open; ok below writes the next change and finishes
		// it.
		save(edit, R.id.apply);
		assertFalse(edit.isFinishing());
		assertEquals("New", Fixtures.tag(file).getFirst(FieldKey.TITLE));
		assertEquals("Band", Fixtures.tag(file).getFirst(FieldKey.ARTIST));
		assertEquals("", Fixtures.tag(file).getFirst(FieldKey.ALBUM));
		assertEquals("", Fixtures.tag(file).getFirst(FieldKey.COMMENT));

		edit.artistField.setText("Other");
		save(edit, R.id.ok);
		assertTrue(edit.isFinishing());
		assertEquals("Other", Fixtures.tag(file).getFirst(FieldKey.ARTIST));
	}

	@Test
	public void cancelClosesWithoutWriting() throws Exception {
		File file = Fixtures.mp3(dir, "two.mp3", FieldKey.TITLE, "Song");
		Edit edit = open(file);
		edit.titleField.setText("Changed");
		// Cancel finishes without saving, so the typed title never reaches the file.
		click(edit.titleField, R.id.cancel);
		assertTrue(edit.isFinishing());
		assertEquals("Song", Fixtures.tag(file).getFirst(FieldKey.TITLE));
	}

	@Test
	public void nonNumericTrackShowsItsToastAndTheOtherFieldsSave() throws Exception {
		File file = Fixtures.mp3(dir, "track.mp3", FieldKey.TITLE, "Song", FieldKey.TRACK, "3");
		Edit edit = open(file);
		// A non-numeric track shows the toast and leaves the stored track at 3, but does not stop
		// the title from being saved.
		edit.trackField.setText("third");
		edit.titleField.setText("Saved");
		save(edit, R.id.apply);
		assertEquals("Invalid track number", ShadowToast.getTextOfLatestToast());
		assertEquals("3", Fixtures.tag(file).getFirst(FieldKey.TRACK));
		assertEquals("Saved", Fixtures.tag(file).getFirst(FieldKey.TITLE));
	}

	@Test
	public void anId3v1FileIsSavedAsId3v23() throws Exception {
		File file = Fixtures.mp3(dir, "v1.mp3");
		AudioFile audioFile = AudioFileIO.read(file);
		// Gives the fixture a bare ID3v1 tag with a title, committed before the file is opened.
		audioFile.setTag(new ID3v1Tag());
		audioFile.getTag().setField(FieldKey.TITLE, "Old");
		audioFile.commit();
		Edit edit = open(file);
		assertEquals("Old", edit.titleField.getText().toString());
		save(edit, R.id.apply);
		// After apply the file carries an ID3v2.3 tag that still holds the title read from the v1
		// tag.
		MP3File saved = (MP3File) AudioFileIO.read(file);
		assertTrue(saved.getID3v2Tag() instanceof ID3v23Tag);
		assertEquals("Old", saved.getID3v2Tag().getFirst(FieldKey.TITLE));
	}

	@Test
	public void multipleFilesOfferKeepBlankAndEachValueOnceAndKeepLeavesEachFileItsOwn() throws Exception {
		// a and b share the artist and differ in title; only a has an album, and neither has a
		// comment.
		File a = Fixtures.mp3(dir, "a.mp3", FieldKey.TITLE, "T1", FieldKey.ARTIST, "Same", FieldKey.ALBUM, "LP");
		File b = Fixtures.mp3(dir, "b.mp3", FieldKey.TITLE, "T2", FieldKey.ARTIST, "Same");
		Edit edit = open(a, b);
		// With several files each spinner starts with <keep> and <blank>, then lists each distinct
		// value once, so Same appears a single time.
		assertEquals(Arrays.asList("<keep>", "<blank>", "T1", "T2"), items(edit.titleSpinner.getAdapter()));
		assertEquals(Arrays.asList("<keep>", "<blank>", "Same"), items(edit.artistSpinner.getAdapter()));
		assertEquals("<keep>", edit.titleField.getText().toString());
		// No file has a comment, so the comment spinner offers only <blank> and the field starts
		// empty rather than at <keep>.
		assertEquals("", edit.commentField.getText().toString());
		assertEquals(Arrays.asList("<blank>"), items(edit.commentSpinner.getAdapter()));

		// Only the artist is typed; titles and album stay at <keep> and are expected to remain as
		// each file had them.
		edit.artistField.setText("Typed");
		save(edit, R.id.apply);
		assertEquals("T1", Fixtures.tag(a).getFirst(FieldKey.TITLE));
		assertEquals("T2", Fixtures.tag(b).getFirst(FieldKey.TITLE));
		assertEquals("LP", Fixtures.tag(a).getFirst(FieldKey.ALBUM));
		assertEquals("Typed", Fixtures.tag(a).getFirst(FieldKey.ARTIST));
		assertEquals("Typed", Fixtures.tag(b).getFirst(FieldKey.ARTIST));
	}

	/**
	 * Copies the spinner's entries as strings so a whole list can be compared in one assertEquals.
	 */
	static java.util.List<String> items(android.widget.SpinnerAdapter adapter) {
		java.util.List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	@Test
	public void sequentialEditingListsEveryFileShowsTheChosenOneAndAppliesOnlyToIt() throws Exception {
		// Set before open so the activity is built in sequential mode.
		Start.sequentialEditing = true;
		File a = Fixtures.mp3(dir, "s1.mp3", FieldKey.TITLE, "First");
		File b = Fixtures.mp3(dir, "s2.mp3", FieldKey.TITLE, "Second");
		Edit edit = open(a, b);
		// The file spinner lists the absolute path of each file in the order given, and the first
		// file is the one shown.
		assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()), items(edit.fileSpinner.getAdapter()));
		assertEquals("First", edit.titleField.getText().toString());

		// Calls the spinner's listener directly with position 1, id 1 and a null view to select
		// the second file.
		edit.fileSpinner.getOnItemSelectedListener().onItemSelected(edit.fileSpinner, null, 1, 1);
		assertEquals("Second", edit.titleField.getText().toString());
		edit.titleField.setText("Changed");
		// In this mode apply writes only the file on show; the first file keeps First.
		save(edit, R.id.apply);
		assertEquals("Changed", Fixtures.tag(b).getFirst(FieldKey.TITLE));
		assertEquals("First", Fixtures.tag(a).getFirst(FieldKey.TITLE));
	}

	@Test
	public void aFileThatCannotBeReadIsSkipped() throws Exception {
		File good = Fixtures.mp3(dir, "good.mp3", FieldKey.TITLE, "Fine");
		File bad = new File(dir, "bad.mp3");
		// Three arbitrary bytes are not a readable MP3, so only the good file is expected among
		// the keys of the static Edit.savedTags.
		java.nio.file.Files.write(bad.toPath(), new byte[] { 1, 2, 3 });
		Edit edit = open(good, bad);
		assertEquals(java.util.Collections.singleton(good), Edit.savedTags.keySet());
		assertEquals("good.mp3", edit.fileNameView.getText().toString());
	}

	@Test
	public void withoutALicenceTheErrorShowsAndNoFileIsRead() throws Exception {
		// With Start.licensed false the load must stop before any file is read.
		Start.licensed = false;
		File file = Fixtures.mp3(dir, "l.mp3", FieldKey.TITLE, "Song");
		FileChooser.selectedFiles = Arrays.asList(file);
		// Built without open, so no wait on the progress dialog happens before the licence dialog
		// is checked.
		Edit edit = Robolectric.buildActivity(Edit.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This copy is not licensed.", shadowOf(dialog).getMessage().toString());
		// A short sleep and an idle let any pending work run before asserting that nothing was
		// loaded.
		Thread.sleep(50);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(Edit.savedTags.isEmpty());
		assertEquals("", edit.titleField.getText().toString());
		// Pressing the licence dialog's positive button finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(edit.isFinishing());
	}

	@Test
	public void openedWithViewOfAFileEditsThatFile() throws Exception {
		File other = Fixtures.mp3(dir, "other.mp3", FieldKey.TITLE, "Other");
		File file = Fixtures.mp3(dir, "viewed.mp3", FieldKey.TITLE, "Viewed");
		// selectedFiles names another file, so the test can tell that the view intent's file, not
		// the list, is the one loaded.
		FileChooser.selectedFiles = Arrays.asList(other);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		Edit edit = Robolectric.buildActivity(Edit.class, intent).setup().get();
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		assertEquals(java.util.Collections.singleton(file), Edit.savedTags.keySet());
		assertEquals("Viewed", edit.titleField.getText().toString());
	}

	/** Stands for the media store: it records the files it is asked to scan. */
	public static class MediaProvider extends android.content.ContentProvider {
		/**
		 * Arguments passed to call, in order of arrival; the copy-on-write list lets the test
		 * iterate over it while call may append to it.
		 */
		static final java.util.List<String> scanned = new java.util.concurrent.CopyOnWriteArrayList<String>();

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			scanned.add(arg);
			return new android.os.Bundle();
		}

		/**
		 * The remaining members are stubs that only satisfy ContentProvider.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void afterASaveAFileUnknownToTheMediaStoreIsScanned() throws Exception {
		// Registers MediaProvider under the authority media, so a call to that authority after the
		// save reaches it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		File file = Fixtures.mp3(dir, "scan.mp3", FieldKey.TITLE, "Song");
		Edit edit = open(file);
		save(edit, R.id.apply);
		// The test passes once the file's absolute path shows up among the recorded call
		// arguments.
		Fixtures.idleUntil(() -> MediaProvider.scanned.contains(file.getAbsolutePath()));
	}

	/**
	 * Stands for the SD card's documents provider: it lists the card's folder and writes each
	 * document into the view folder, which holds the card's copy of the files.
	 */
	public static class CardProvider extends android.content.ContentProvider {
		/**
		 * Folder that document ids are resolved against when a query lists or describes documents.
		 */
		static File card;
		/**
		 * Every document opened through openFile is resolved against this folder, so the files
		 * under card stay as they were.
		 */
		static File view;

		/**
		 * Drops everything up to and including the first colon of the id: 1A2B-3C4D:Music/sd.mp3
		 * becomes Music/sd.mp3 under root. An id without a colon gives indexOf -1, so the whole id
		 * is used.
		 */
		static File file(File root, String documentId) {
			return new File(root, documentId.substring(documentId.indexOf(':') + 1));
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			// Rows are built from the card folder, with the name in the display-name column and
			// the document id in every other requested column.
			String id = android.provider.DocumentsContract.getDocumentId(uri);
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			// A children query lists the folder's documents; any other query is of the document itself.
			boolean children = uri.getPath().endsWith("/children");
			for (String name : children ? file(card, id).list() : new String[] { file(card, id).getName() }) {
				// A child id joins the parent id with a slash unless the parent ends in a colon:
				// 1A2B-3C4D: plus Music gives 1A2B-3C4D:Music, and that plus sd.mp3 gives
				// 1A2B-3C4D:Music/sd.mp3.
				String documentId = children ? id + (id.endsWith(":") ? "" : "/") + name : id;
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = projection[i].equals(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? name : documentId;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The same id is opened under view, not card, with its parent folders created first so
			// a new path can be opened; the mode string is parsed into ParcelFileDescriptor flags.
			File file = file(view, android.provider.DocumentsContract.getDocumentId(uri));
			file.getParentFile().mkdirs();
			return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode));
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Runs the chattr command on the file and fails the test unless it exits with 0; its output
	 * goes to the test's own streams.
	 */
	static void chattr(String flag, File file) throws Exception {
		assertEquals(0, new ProcessBuilder("chattr", flag, file.getPath()).inheritIO().start().waitFor());
	}

	@Test
	public void aTreeOfAnUnknownVolumeTakesTheWholePathBelowTheRoot() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		// With card set to /, a document id's path is resolved from the filesystem root.
		CardProvider.card = new File("/");
		CardProvider.view = new File(ext, "rootview");
		Robolectric.setupContentProvider(CardProvider.class, "com.android.externalstorage.documents");
		// No StorageManager volume is added for FFFF-0000 in this test, so the tree belongs to no
		// registered volume.
		Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "FFFF-0000:");
		// Takes a persistable write grant on that tree before copying.
		RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		File source = Fixtures.mp3(dir, "new.mp3", FieldKey.TITLE, "New");
		File target = Fixtures.mp3(dir, "old.mp3", FieldKey.TITLE, "Old");
		// +i makes the target immutable, so it cannot be written in place and the copy has to go
		// through the provider; the finally block clears the flag so it does not outlast the test.
		chattr("+i", target);
		try {
			assertTrue(new StorageHelper((AndroidApp) RuntimeEnvironment.getApplication()).copyFile(source, target));
			// The copy is expected under view at the target's full canonical path with the leading
			// slash dropped, that is the whole path below the root.
			File copy = new File(CardProvider.view, target.getCanonicalPath().substring(1));
			assertEquals("New", Fixtures.tag(copy).getFirst(FieldKey.TITLE));
		} finally {
			chattr("-i", target);
		}
	}

	@Test
	public void aFileOnTheSdCardIsSavedThroughTheGrantedTreeAskedForOnce() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		CardProvider.card = new File(ext, "card");
		CardProvider.view = new File(ext, "cardview");
		Robolectric.setupContentProvider(CardProvider.class, "com.android.externalstorage.documents");
		// Adds a removable, mounted volume at the card folder whose fs UUID matches the tree id
		// handed back below.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("sd", CardProvider.card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
						.setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
		File file = Fixtures.mp3(new File(CardProvider.card, "Music"), "sd.mp3", FieldKey.TITLE, "Old");
		ShadowEnvironment.setExternalStorageRemovable(file, true);
		// +i again blocks the direct write, so only the document route can change the file.
		chattr("+i", file);
		try {
			Edit edit = open(file);
			// Opening a file on the card first asks for SD card access in a dialog.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("SD card access", shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// Accepting starts an OPEN_DOCUMENT_TREE request for a result, with request code 1002.
			ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
			assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", request.intent.getAction());
			assertEquals(1002, request.requestCode);
			Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:");
			// Hands the tree URI back as the request's result.
			shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));

			// A second Edit on the same file finds the tree persisted and shows the progress
			// dialog rather than asking again.
			Edit second = open(file);
			assertEquals(tree, second.app.getPersistedUri());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
			second.titleField.setText("New");
			save(second, R.id.apply);
			// The save lands in the view copy at Music/sd.mp3, while the immutable file on the
			// card keeps Old.
			assertEquals("New", Fixtures.tag(new File(CardProvider.view, "Music/sd.mp3")).getFirst(FieldKey.TITLE));
			assertEquals("Old", Fixtures.tag(file).getFirst(FieldKey.TITLE));
		} finally {
			chattr("-i", file);
		}
	}
}
