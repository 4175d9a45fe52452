package com.zennorel.tagger;

import java.io.File;

import org.jaudiotagger.tag.Tag;

final class Edit$37$3 implements Runnable {

    final public void run() {
        // For the last file, name is a count such as "3 files" instead of the file name.
        this$1.edit.mergeTag(val$name, val$tag, val$file);
    }

    final String val$name;
    final Tag val$tag;
    final File val$file;

    final Edit$37 this$1;

    Edit$37$3(Edit$37 loader, String name, Tag tag, File file) {
        this$1 = loader;
        val$name = name;
        val$tag = tag;
        val$file = file;
    }
}
