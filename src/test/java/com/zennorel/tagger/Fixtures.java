package com.zennorel.tagger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/** Shared helpers of the tests: audio files on disk and waiting for the app's worker threads. */
final class Fixtures {

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("timed out");
	}

	/** An MP3 of silent frames, tagged with pairs of field key and value when any are given. */
	static File mp3(File dir, String name, Object... fields) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x64;
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < 40; i++) {
				out.write(frame);
			}
		}
		if (fields.length > 0) {
			AudioFile audioFile = AudioFileIO.read(file);
			Tag tag = audioFile.getTagOrCreateAndSetDefault();
			for (int i = 0; i < fields.length; i += 2) {
				tag.setField((FieldKey) fields[i], (String) fields[i + 1]);
			}
			audioFile.commit();
		}
		return file;
	}

	static Tag tag(File file) throws Exception {
		return AudioFileIO.read(file).getTag();
	}
}
