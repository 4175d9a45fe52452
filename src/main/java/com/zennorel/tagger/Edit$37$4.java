package com.zennorel.tagger;

import java.io.File;

final class Edit$37$4 implements Runnable {

    final public void run() {
        // Passes a null tag and header. Posted for every file in sequential mode.
        this$1.edit.showTag(val$f1, null, null);
    }

    final File val$f1;

    final Edit$37 this$1;

    Edit$37$4(Edit$37 loader, File file) {
        this$1 = loader;
        val$f1 = file;
    }
}
