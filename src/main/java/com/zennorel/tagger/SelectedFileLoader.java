/*
 * Reads the tag and audio header of edit.currentFile on a worker thread. The result is posted to
 * the UI thread as a ShowSelectedTag, or as a SelectedFileFailure carrying the thrown error.
 */
package com.zennorel.tagger;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.Tag;

/**
 * Loads the newly selected file in the background; on failure the previously
 * selected file becomes current again.
 */
final class SelectedFileLoader extends Thread {


    public final void run() {
    	try {
    		// currentFile was already switched by FileSelectionListener before this thread
    		// started.
    		AudioFile af = AudioFileIO.read(listener.edit.currentFile);
			AudioHeader header = af.getAudioHeader();
            Tag tag = Edit.getOrConvertTag(af);
    		listener.edit.handler.post(new ShowSelectedTag(this, tag, header));
    	} catch (final Throwable t) {
    	    // Catching Throwable also covers out-of-memory errors, so the UI is always told the
    	    // outcome.
    	    System.gc();
            listener.edit.handler.post(new SelectedFileFailure(this, t));
        }
    }

    /**
     * The file that was current before the switch, kept for the failure handler.
     */
    final File previousFile;

    final FileSelectionListener listener;

    SelectedFileLoader(FileSelectionListener listener, File file) {
        this.listener = listener;
        previousFile = file;
    }
}
