package com.zennorel.tagger.model;

/**
 * One candidate album from a search, named by its ASIN for a later lookup.
 */
public interface SearchResult {
	/**
	 * @return the artist
	 */
	String getArtist();

	/**
	 * @return manufacturer, eg "Universal Music Group"
	 */
	String getManufacturer();

	/**
	 * @return the title, eg "For Your Consideration"
	 */
	String getTitle();

	/**
	 * @return the amazon identifier
	 */
	String getAsin();

	/**
	 * @return URL to the cover art
	 */
	String getUrl();
}
