/*
 * A Runnable that, when run, shows the given tag and header for Edit's currentFile, then dismisses
 * the progress dialog. It stores no file, so it shows whichever file is current when it runs.
 */
package com.zennorel.tagger;

import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.Tag;

final class ShowSelectedTag implements Runnable {


    public final void run() {
        loader.listener.edit.showTag(loader.listener.edit.currentFile, tag, header);
        loader.listener.edit.progressDialog.dismiss();
    }

    final Tag tag;

    final AudioHeader header;

    final SelectedFileLoader loader;

    ShowSelectedTag(SelectedFileLoader thread, Tag tag, AudioHeader header) {
        this.loader = thread;
        this.tag = tag;
        this.header = header;
    }
}
