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
final class Edit$34$1 extends Thread {


    /**
     * The read runs off the UI thread, and results go through the handler. Any Throwable,
     * including OutOfMemoryError, takes the rollback path.
     */
    public final void run() {
    	try {
    		AudioFile af = AudioFileIO.read(this$1.this$0.currentFile);
			AudioHeader header = af.getAudioHeader();
            Tag tag = Edit.getOrConvertTag(af);
    		this$1.this$0.handler.post(new Edit$34$1$1(this, tag, header));
    	} catch (final Throwable t) {
    	    // Before the failure is reported, memory held by the failed read is released.
    	    System.gc();
            this$1.this$0.handler.post(new Edit$34$1$2(this, t));
        }
    }

    final File previousFile;

    final Edit$34 this$1;

    Edit$34$1(Edit$34 listener, File file) {
        this$1 = listener;
        previousFile = file;
    }
}
