package com.zennorel.tagger.storage;

import android.webkit.MimeTypeMap;

import com.zennorel.tagger.MediaUtils;

/**
 * MIME types of new documents, taken from the file name's extension.
 */
public final class MimeTypeHelper {

	public static String getMimeType(String name) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MediaUtils.getExtension(name));
		return type == null ? "application/octet-stream" : type;
	}
}
