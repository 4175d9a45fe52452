/*
 * Holds one track as strings; AlbumHandler sets position from the Track element's Number attribute
 * and title from its text.
 */
package com.zennorel.tagger.client;

import com.zennorel.tagger.model.Track;

public final class TrackImpl implements Track {
	public String title;
	public String position;
	public String duration;

	@Override
	public final String getDuration() {
		return duration;
	}

	@Override
	public final String getPosition() {
		return position;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final String toString() {
		// StringBuffer prints any null field as the text null.
		return new StringBuffer().append("title=").append(this.title)
			.append(", position=").append(this.position)
			.append(", duration").append(this.duration).toString();
	}
}
