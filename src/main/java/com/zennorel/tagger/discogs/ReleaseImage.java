/*
 * Carries one release image's full-size and thumbnail addresses and pixel size as strings, all set
 * by ReleaseParser from each images entry, and serves them through the Image interface.
 */
package com.zennorel.tagger.discogs;

import com.zennorel.tagger.model.Image;

public final class ReleaseImage implements Image {
	
	public String height;
	public String width;
	public String uri;
	public String thumbnailUri;

	@Override public final String getUrl() {
		return uri;
	}
	
	@Override public final String getSmallUrl() {
		return thumbnailUri;
	}

	@Override public final String getHeight() {
		return height;
	}

	/**
	 * Caption and credit have no source field, so both always return null.
	 */
	public final String getCaption() {
		return null;
	}

	public final String getCredit() {
		return null;
	}

	@Override public final String getWidth() {
		return width;
	}

	/**
	 * The thumbnail's size is not in the JSON, so both getters return null.
	 */
	@Override public final String getSmallWidth() {
		return null;
	}

	@Override public final String getSmallHeight() {
		return null;
	}
}
