package com.zennorel.tagger.model;

/**
 * Position and duration stay strings, exactly as received.
 */
public interface Track {

	/**
	 * @return the title, eg "My Hooks"
	 */
	String getTitle();

	/**
	 * @return the position, eg 1
	 */
	String getPosition();

	/**
	 * @return the length, eg "3:43"
	 */
	String getDuration();
}
