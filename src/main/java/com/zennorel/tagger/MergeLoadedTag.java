/*
 * A Runnable that holds one file's name, tag and file for a FileLoader; when run, it hands all
 * three to Edit.mergeTag.
 */
package com.zennorel.tagger;

import java.io.File;

import org.jaudiotagger.tag.Tag;

final class MergeLoadedTag implements Runnable {

    final public void run() {
        loader.edit.mergeTag(name, tag, file);
    }

    final String name;
    final Tag tag;
    final File file;

    final FileLoader loader;

    MergeLoadedTag(FileLoader loader, String name, Tag tag, File file) {
        this.loader = loader;
        this.name = name;
        this.tag = tag;
        this.file = file;
    }
}
