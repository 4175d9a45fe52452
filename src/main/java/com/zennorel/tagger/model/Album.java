package com.zennorel.tagger.model;

import java.util.List;

/**
 * All values, including the year, are plain strings taken from the service reply; any of them may
 * be null when the reply lacks it.
 */
public interface Album {

	/**
	 * @return the format, eg "audio cd"
	 */
	String getFormat();

	/**
	 * @return the title, eg "For Your Consideration"
	 */
	String getTitle();

	/**
	 * @return the label, eg "Universal Records"
	 */
	String getLabel();

	/**
	 * @return the year of album release
	 */
	String getYear();

	/**
	 * @return album images
	 */
	List<Image> getImages();

	/**
	 * @return track listing
	 */
	List<Track> getTracks();

	/**
	 * @return artist
	 */
	String getArtist();

	/**
	 * @return the edition
	 */
	String getEdition();

	/**
	 * @return the release region
	 */
	String getRegion();
}
