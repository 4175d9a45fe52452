package com.zennorel.tagger;

import java.io.File;

import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.Tag;

final class Edit$37$2 implements Runnable {

    final File val$file;
    final Tag val$tag;
    final AudioHeader val$header;

	public final void run()
	{
		// Posted for the file that becomes current: every read file in single mode, or the first
		// one in sequential mode.
		this$1.edit.showTag(val$file, val$tag, val$header);
	}

    final Edit$37 this$1;

    Edit$37$2(Edit$37 loader, File file2, Tag tag2, AudioHeader header2)
    {
        this$1 = loader;
        val$file = file2;
        val$tag = tag2;
        val$header = header2;
    }
}
