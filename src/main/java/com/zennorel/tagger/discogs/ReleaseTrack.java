/*
 * Holds one tracklist entry's position, title and duration as the strings ReleaseParser copies
 * from the JSON, and serves them through the Track interface.
 */
package com.zennorel.tagger.discogs;

import com.zennorel.tagger.model.Track;

public final class ReleaseTrack implements Track {

	public String title;
	public String position;
	public String duration;

	@Override public final String getDuration() {
		return duration;
	}

	@Override public final String getPosition() {
		return position;
	}

	@Override public final String getTitle() {
		return title;
	}

	/**
	 * Used when Release.toString prints its track list.
	 */
	@Override public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("title=").append(title);
		buf.append(", position=").append(position);
		buf.append(", duration=").append(duration);
		return buf.toString();
	}
}
