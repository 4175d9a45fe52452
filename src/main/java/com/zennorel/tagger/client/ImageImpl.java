package com.zennorel.tagger.client;

import com.zennorel.tagger.model.Image;

/**
 * AlbumHandler creates one instance per image URL, so each instance holds the URL, height and
 * width of only one size.
 */
public final class ImageImpl implements Image {
	/**
	 * Small values have no getters; read these fields directly.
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
	public final String getLargeUrl() {
		return largeUrl;
	}

	@Override
	public final String getMediumUrl() {
		return mediumUrl;
	}

	@Override
	public final String getLargeHeight() {
		return largeHeight;
	}

	@Override
	public final String getLargeWidth() {
		return largeWidth;
	}

	@Override
	public final String getMediumHeight() {
		return mediumHeight;
	}

	@Override
	public final String getMediumWidth() {
		return mediumWidth;
	}
}
