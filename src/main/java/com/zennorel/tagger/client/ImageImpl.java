package com.zennorel.tagger.client;

import com.zennorel.tagger.model.Image;

/**
 * AlbumHandler creates one instance per image set, holding the URL, height and width of each of
 * its sizes.
 */
public final class ImageImpl implements Image {
	/**
	 * The large size is read through getUrl, getWidth and getHeight, the small one through the
	 * getSmall getters.
	 */
	public String smallUrl;
	public String mediumUrl;
	public String largeUrl;
	public String smallHeight;
	public String smallWidth;
	public String mediumHeight;
	public String mediumWidth;
	public String largeHeight;
	public String largeWidth;

	@Override
	public final String getUrl() {
		return largeUrl;
	}

	public final String getMediumUrl() {
		return mediumUrl;
	}

	@Override
	public final String getHeight() {
		return largeHeight;
	}

	@Override
	public final String getWidth() {
		return largeWidth;
	}

	public final String getMediumHeight() {
		return mediumHeight;
	}

	public final String getMediumWidth() {
		return mediumWidth;
	}

	@Override
	public final String getSmallUrl() {
		return smallUrl;
	}

	@Override
	public final String getSmallHeight() {
		return smallHeight;
	}

	@Override
	public final String getSmallWidth() {
		return smallWidth;
	}
}
