/*
 * Robolectric tests for helper rules used by the tag editor: converting a file's tag to ID3v2.3,
 * the size, duration and file-name formatting in MediaUtils, and the write probe in StorageHelper.
 * Each test reads or writes files under the emulated external storage directory, so it needs the
 * Robolectric runner declared on the class.
 */
package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zennorel.tagger.storage.StorageHelper;

import java.io.File;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditRulesTest {

	@Test
	public void getOrConvertTagGivesAnId3v23TagAndSetsItOnTheFile() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		AudioFile bare = AudioFileIO.read(Fixtures.mp3(dir, "bare.mp3"));
		// Fixtures.mp3 is called without tag fields here, and getOrConvertTag is still expected to
		// hand back an ID3v23Tag.
		assertTrue(Edit.getOrConvertTag(bare) instanceof ID3v23Tag);

		AudioFile v24 = AudioFileIO.read(Fixtures.mp3(dir, "v24.mp3"));
		ID3v24Tag original = new ID3v24Tag();
		original.setField(FieldKey.TITLE, "Kept");
		v24.setTag(original);
		// The converted tag must keep the v2.4 title and be the very object now set on the file,
		// so edits made to it are the ones the AudioFile holds.
		Tag converted = Edit.getOrConvertTag(v24);
		assertTrue(converted instanceof ID3v23Tag);
		assertEquals("Kept", converted.getFirst(FieldKey.TITLE));
		assertSame(converted, v24.getTag());
	}

	@Test
	public void mediaUtilsFormatsAndSplitsNamesAtTheirEdges() {
		// 1024 bytes still prints in bytes, while 1536 prints as 1536 / 1024 = 1.50 KB, so 1024
		// itself is not yet shown as KB.
		assertEquals("1024.00 B", MediaUtils.formatSize(1024));
		assertEquals("1.50 KB", MediaUtils.formatSize(1536));
		assertEquals("2.00 MB", MediaUtils.formatSize(2L * 1024 * 1024));
		assertEquals("3.00 GB", MediaUtils.formatSize(3L * 1024 * 1024 * 1024));
		assertEquals("00:00", MediaUtils.formatDuration(0));
		assertEquals("00:59", MediaUtils.formatDuration(59));
		// 3725 seconds is 1 h 2 min 5 s and is expected as 02:05: hours are not shown and minutes
		// wrap at 60.
		assertEquals("02:05", MediaUtils.formatDuration(3725));
		// The extension is taken after the last dot and lower-cased; a trailing dot or no dot at
		// all gives an empty string.
		assertEquals("mp3", MediaUtils.getExtension("a.b.MP3"));
		assertEquals("", MediaUtils.getExtension("a."));
		assertEquals("", MediaUtils.getExtension("a"));
		// Only the last extension is removed; the asserts below expect an empty string both for a
		// name with no dot and for one ending in a dot.
		assertEquals("a.b", MediaUtils.stripExtension("a.b.mp3"));
		assertEquals("", MediaUtils.stripExtension("song"));
		assertEquals("", MediaUtils.stripExtension("song."));
	}

	@Test
	public void isWritableProbesWithoutLeavingAFileOrTruncating() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		File probe = new File(dir, "probe.txt");
		// A probe on a file that does not exist must report true and leave nothing behind, and on
		// an existing file it must not cut the three bytes written first.
		assertTrue(StorageHelper.isWritable(probe));
		assertFalse(probe.exists());

		File existing = new File(dir, "existing.txt");
		Files.write(existing.toPath(), new byte[] { 1, 2, 3 });
		assertTrue(StorageHelper.isWritable(existing));
		assertEquals(3, existing.length());

		// A path whose parent folders do not exist is reported as not writable.
		assertFalse(StorageHelper.isWritable(new File(dir, "missing/dir/file.txt")));
	}
}
