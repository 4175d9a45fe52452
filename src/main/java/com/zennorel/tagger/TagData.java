package com.zennorel.tagger;

/**
 * The common tag values of one file, as saved. MediaUtils.updateTrackTags writes them into the
 * media store.
 */
final class TagData {
	final String title;
	final String artist;
	final String album;
	final String year;
	final String track;
	final String genre;
	final String comment;

	TagData(String title, String artist, String album, String year, String track, String genre, String comment) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.track = track;
		this.genre = genre;
		this.comment = comment;
	}
}
