package com.zennorel.tagger;

import java.io.File;

final class LoadProgressUpdate implements Runnable {

    public final void run() {
        // Shows the file being read in the progress dialog.
        loader.edit.progressDialog.setMessage(file.getName());
    }

    final File file;

    final FileLoader loader;

    LoadProgressUpdate(FileLoader loader, File file) {
        this.loader = loader;
        this.file = file;
    }
}
