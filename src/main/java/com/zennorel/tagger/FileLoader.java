/*
 * Reads each file in filesByPath on a worker thread and posts the results to the UI thread through
 * edit.handler. Single and sequential modes show one file's tag, while other modes merge each tag
 * into the form. Every readable file's fields go into savedTags. Files that fail are dropped from
 * filesByPath and reported together in one dialog once the loop ends. The thread finishes by
 * dismissing the progress dialog and, on Lollipop or later, checking storage access.
 */
package com.zennorel.tagger;

import android.os.Build;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Background thread for validating and loading the input files.
 */
final class FileLoader extends Thread {

	public final void run() {
		Map<File,String> errored = new HashMap<File,String>();
		for (Iterator<File> it = edit.filesByPath.values().iterator(); it.hasNext();) {
			final File file = it.next();
			final Tag tag;
			final TagData data;
			final AudioHeader header;
			// Posted before the read so the progress dialog names the file being worked on.
			edit.handler.post(new LoadProgressUpdate(this, file));

			try {
				AudioFile af = AudioFileIO.read(file);
				header = af.getAudioHeader();
				// Only the first value of each field is kept in the TagData stored below.
				tag = Edit.getOrConvertTag(af);
				
				data = new TagData(tag.getFirst(FieldKey.TITLE),
						tag.getFirst(FieldKey.ARTIST),
						tag.getFirst(FieldKey.ALBUM), 
						tag.getFirst(FieldKey.YEAR), 
						tag.getFirst(FieldKey.TRACK), 
						tag.getFirst(FieldKey.GENRE), 
						tag.getFirst(FieldKey.COMMENT)
						);
				// The first readable file in sequential mode, or the file in single mode, becomes
				// currentFile and is shown. In other modes, each tag is merged instead.
				if (edit.singleMode || (edit.sequentialMode && edit.currentFile == null)) {
					edit.currentFile = file;
					edit.handler.post(new ShowLoadedTag(this, file, tag, header));
				} else if (!edit.sequentialMode) {
					String name = file.getName();
					if (!it.hasNext())
						name = Edit.savedTags.size() + 1 + " files";
					edit.handler.post(new MergeLoadedTag(this, name, tag, file));
				}
				Edit.savedTags.put(file, data);
				// Sequential mode stops after the first readable file. Every file is then posted
				// to showTag without a tag or header.
				if (edit.sequentialMode) {
					for (final File f: edit.filesByPath.values()) {
						edit.handler.post(new ShowFileWithoutTag(this, f));
					}
					break;
				} else if (edit.cancelled) {
					edit.cancelled = false;
					edit.handler.post(new LoadAbortedToast(this));
					break;
				}
			} catch (final Throwable t) {
				// Failed to load the file - ignore and remove from the list
				System.gc();
				// Removing through the values iterator drops the file's entry from filesByPath, so
				// later steps never see the failed file.
				it.remove();
				String message;
				// Out-of-memory failures are marked so the report can choose the large-file
				// message.
				if (t instanceof OutOfMemoryError)
					message = "MEMORY";
				else
					message = t.getMessage();
				// Keyed by file, so files of the same name in different folders are each reported.
				errored.put(file, message);
			}
		}

		if (!errored.isEmpty()) {
			final String message;
			StringBuffer buffer = new StringBuffer();
			for (Map.Entry<File, String> e: errored.entrySet())
				if ("MEMORY".equals(e.getValue())) {
					buffer.append(e.getKey().getName()).append(": ").append(edit.getString(R.string.message_error_reading_large_file_generic)).append("\n");
				} else
					buffer.append(e.getKey().getName()).append(": ").append(edit.getString(R.string.message_error_reading_file_generic)).append("\n");
			// With a single input file, one formatted message naming that file is used. Otherwise,
			// the per-file lines built in the buffer are shown.
			if (edit.fileCount == 1) {	
				Map.Entry<File, String> e = errored.entrySet().iterator().next();
				int messageId;
				if ("MEMORY".equals(e.getValue()))
					messageId = R.string.message_error_reading_large_file;
				else
					messageId = R.string.message_error_reading_file;
				message = edit.getString(messageId, e.getKey().getName());
			} else {
				message = buffer.toString();
			}
			// The title is singular only when exactly one file failed.
			final int titleId = (errored.size() == 1)? R.string.message_error_reading_file_title : R.string.message_error_reading_files_title;
			edit.handler.post(new ReadErrorReport(this, titleId, message));
		}		
		
		// Runs only in multiple mode when at least one file loaded.
		if (edit.multipleMode && !Edit.savedTags.isEmpty()) {
			edit.handler.post(new ClearEmptyKeepFields(this));
		}
		
		edit.progressDialog.dismiss();
		
		// Storage access is checked only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			edit.checkStorageAccess();
		}
	}

	final Edit edit;

	FileLoader(Edit edit) {
		this.edit = edit;
	}
}
