/*
 * A Runnable that holds a file, its tag and its audio header together with the FileLoader it came
 * from; when run, it passes all three to Edit.showTag.
 */
package com.zennorel.tagger;

import java.io.File;

import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.Tag;

final class ShowLoadedTag implements Runnable {

    final File file;
    final Tag tag;
    final AudioHeader header;

	public final void run()
	{
		loader.edit.showTag(file, tag, header);
	}

    final FileLoader loader;

    ShowLoadedTag(FileLoader loader, File file2, Tag tag2, AudioHeader header2)
    {
        this.loader = loader;
        this.file = file2;
        this.tag = tag2;
        this.header = header2;
    }
}
