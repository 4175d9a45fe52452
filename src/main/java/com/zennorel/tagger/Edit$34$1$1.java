package com.zennorel.tagger;

import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.Tag;

final class Edit$34$1$1 implements Runnable {


    /**
     * Runs on the handler after a successful read. The progress dialog closes only once the file
     * info has been loaded.
     */
    public final void run() {
        this$2.this$1.this$0.showTag(this$2.this$1.this$0.currentFile, val$tag, val$header);
        this$2.this$1.this$0.progressDialog.dismiss();
    }

    final Tag val$tag;

    final AudioHeader val$header;

    final Edit$34$1 this$2;

    Edit$34$1$1(Edit$34$1 thread, Tag tag, AudioHeader header) {
        this$2 = thread;
        val$tag = tag;
        val$header = header;
    }
}
