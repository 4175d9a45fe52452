package com.zennorel.tagger;

import java.io.File;

final class Edit$37$1 implements Runnable {

    public final void run() {
        // Shows the file being read in the progress dialog.
        this$1.edit.progressDialog.setMessage(val$file.getName());
    }

    final File val$file;

    final Edit$37 this$1;

    Edit$37$1(Edit$37 loader, File file) {
        this$1 = loader;
        val$file = file;
    }
}
