/*
 * Accepts a file name when it ends with a supported audio suffix and, ignoring case, contains the
 * search text. Null or empty text accepts every audio name.
 */
package com.zennorel.tagger;

import java.io.File;
import java.io.FilenameFilter;

import org.jaudiotagger.audio.SupportedFileFormat;

final class SearchFilter implements FilenameFilter {
	final FileChooser chooser;
	final String text;

	SearchFilter(FileChooser FileChooser, String searchText) {
		this.chooser = FileChooser;
		text = searchText;
	}

	@Override
	public boolean accept(File dir, String name) {
		String lcName = name.toLowerCase();
		// Both sides are lower-cased, so "Love" matches "my LOVE song".
		boolean textOk = text == null || text.length() <= 0 || lcName.contains(text.toLowerCase());
		if (!textOk) {
			return false;
		}
		SupportedFileFormat[] supportedFormats = SupportedFileFormat.values();
		for (SupportedFileFormat ff : supportedFormats) {
			if (lcName.endsWith("." + ff.getFilesuffix())) {
				return true;
			}
		}
		return false;
	}
}
