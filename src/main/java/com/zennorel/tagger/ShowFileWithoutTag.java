/*
 * A Runnable that, when run, shows the file in the loader's Edit with both the tag and the audio
 * header passed as null.
 */
package com.zennorel.tagger;

import java.io.File;

final class ShowFileWithoutTag implements Runnable {

    final public void run() {
        loader.edit.showTag(file, null, null);
    }

    final File file;

    final FileLoader loader;

    ShowFileWithoutTag(FileLoader loader, File file) {
        this.loader = loader;
        this.file = file;
    }
}
