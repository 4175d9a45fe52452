package com.zennorel.tagger;

import java.io.File;

/**
 * A cover shown in the Artwork tab. sourceFile is the audio file the picture came from, or the
 * picture itself when it was picked or fetched. toString is the label shown under the cover.
 */
final class CoverInfo {
	final String pictureType;
	final String mimeType;
	final int width;
	final int height;
	final File sourceFile;
	/**
	 * Byte length of the embedded picture, used to tell pictures apart.
	 */
	int dataLength;

	CoverInfo(String pictureType, String mimeType, int width, int height, File sourceFile) {
		this.pictureType = pictureType;
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
		this.sourceFile = sourceFile;
	}

	@Override
	public String toString() {
		return pictureType + ", " + width + "x" + height + (mimeType == null ? "" : ", " + mimeType);
	}
}
