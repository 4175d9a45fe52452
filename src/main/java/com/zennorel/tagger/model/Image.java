package com.zennorel.tagger.model;

/**
 * A cover image of an album, in a large and a small size. Sizes are strings as received and may
 * be null.
 */
public interface Image {

	String getUrl();

	String getWidth();

	String getHeight();

	String getSmallUrl();

	String getSmallWidth();

	String getSmallHeight();
}
