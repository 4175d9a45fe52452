/*
 * Robolectric tests of cover art in the Edit screen, using MP3 files built in an art folder on
 * external storage. Helpers write one-colour PNGs, embed one as a file's cover and answer the
 * image picker. The tests check the cover label, the previous, next and remove buttons, saving
 * added covers, removing all artwork, clearing the tag, and copying covers between two files
 * edited together.
 */
package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.io.FileOutputStream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.datatype.Artwork;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkTest {

	File dir;

	@Before
	public void setUp() {
		Start.licensed = true;
		Start.sequentialEditing = false;
		// One folder holds the generated images and audio files; mkdirs leaves an existing folder
		// as it is.
		dir = new File(Environment.getExternalStorageDirectory(), "art");
		dir.mkdirs();
	}

	File png(String name, int size, int color) throws Exception {
		// A square bitmap of one colour, so its size shows up in the cover label, for example
		// 40x40.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	File withCover(String name, File cover) throws Exception {
		File file = Fixtures.mp3(dir, name, FieldKey.TITLE, name);
		AudioFile audioFile = AudioFileIO.read(file);
		// The image is stored as artwork and committed, giving the file the one embedded cover the
		// counts below expect.
		audioFile.getTag().setField(Artwork.createArtworkFromFile(cover));
		audioFile.commit();
		return file;
	}

	/** Add, and the picker answers with the image. */
	static void pick(Edit edit, File image) {
		EditTest.click(edit.coverImage, R.id.cover_add);
		Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The picked file comes back as a file Uri in the result data, answering the chooser that
		// the Add action started.
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}

	/** Whether this process holds the file open. */
	static boolean isOpen(File file) throws Exception {
		// Each entry under /proc/self/fd links to a file this process holds open, so this works
		// only where /proc exists, as on Linux. Comparing canonical paths shows whether the added
		// cover is still held.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (java.nio.file.Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) {
					return true;
				}
			} catch (java.io.IOException e) {
			}
		}
		return false;
	}

	static int covers(File file) throws Exception {
		return Fixtures.tag(file).getArtworkList().size();
	}

	@Test
	public void embeddedCoverShowsAddedOneIsSelectedAndTheButtonsWalkAndRemove() throws Exception {
		File file = withCover("c.mp3", png("red.png", 40, Color.RED));
		Edit edit = EditTest.open(file);
		assertTrue(edit.coverLabel.getText().toString().startsWith("Cover (front), 40x40"));
		// With one cover there is nothing to step to, so Next starts disabled.
		assertFalse(edit.coverImage.getRootView().findViewById(R.id.cover_next).isEnabled());

		File picked = png("blue.png", 30, Color.BLUE);
		pick(edit, picked);
		// The added image loads in the background, and the wait ends when the progress dialog
		// closes.
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		assertEquals(1, edit.fetchedCovers.size());
		assertTrue(edit.fetchedCovers.containsKey(edit.selectedCover));
		assertTrue(edit.coverLabel.getText().toString().contains("30x30"));
		// Once loaded, the added cover file must no longer be held open.
		assertFalse(isOpen(edit.selectedCover));

		EditTest.click(edit.coverImage, R.id.cover_previous);
		assertTrue(edit.coverLabel.getText().toString().contains("40x40"));
		EditTest.click(edit.coverImage, R.id.cover_next);
		assertTrue(edit.coverLabel.getText().toString().contains("30x30"));

		// Removing the selected added cover falls back to the embedded 40x40 one.
		EditTest.click(edit.coverImage, R.id.cover_remove);
		assertTrue(edit.fetchedCovers.isEmpty());
		assertTrue(edit.coverLabel.getText().toString().contains("40x40"));

		edit.coverImage.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Album cover", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void anAddedCoverIsSavedAndRemoveAllArtworkLeavesNone() throws Exception {
		File file = withCover("d.mp3", png("green.png", 20, Color.GREEN));
		Edit edit = EditTest.open(file);
		pick(edit, png("gray.png", 25, Color.GRAY));
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		EditTest.save(edit, R.id.apply);
		// One embedded cover plus one added cover gives two.
		assertEquals(2, covers(file));

		Edit again = EditTest.open(file);
		again.removeArtworkCheck.setChecked(true);
		assertEquals("No artwork", again.coverLabel.getText().toString());
		EditTest.save(again, R.id.apply);
		assertEquals(0, covers(file));
	}

	@Test
	public void removeTagClearsFieldsAndCoversAndSavingDeletesThem() throws Exception {
		File file = withCover("e.mp3", png("yellow.png", 20, Color.YELLOW));
		Edit edit = EditTest.open(file);
		// Menu item 2 is the remove-tag action.
		shadowOf(edit).clickMenuItem(2);
		assertEquals("", edit.titleField.getText().toString());
		assertEquals("No artwork", edit.coverLabel.getText().toString());
		EditTest.save(edit, R.id.apply);
		assertEquals("", Fixtures.tag(file).getFirst(FieldKey.TITLE));
		assertEquals(0, covers(file));
	}

	@Test
	public void copyArtworkGivesEachFileTheOthersCoverOnce() throws Exception {
		File a = withCover("f1.mp3", png("c1.png", 20, Color.RED));
		File b = withCover("f2.mp3", png("c2.png", 50, Color.BLUE));
		Edit edit = EditTest.open(a, b);
		// Each open file contributes its embedded cover, giving two.
		assertEquals(2, edit.addedCovers.size());
		edit.copyArtworkCheck.setChecked(true);
		// With copy artwork on, each file gains the other's cover but not a second copy of its
		// own, so both end with two.
		EditTest.save(edit, R.id.apply);
		assertEquals(2, covers(a));
		assertEquals(2, covers(b));
	}
}
