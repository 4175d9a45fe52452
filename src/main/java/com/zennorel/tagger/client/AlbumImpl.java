/*
 * Holds one album's data as public strings and lists that AlbumHandler writes directly during
 * parsing, and the Album getters read back.
 */
package com.zennorel.tagger.client;

import com.zennorel.tagger.model.Album;
import com.zennorel.tagger.model.Image;
import com.zennorel.tagger.model.Track;

import java.util.ArrayList;
import java.util.List;

public final class AlbumImpl implements Album {
	public String artist;
	public String title;
	public String binding;
	public String label;
	public String year;
	public String edition;
	public String region;
	/**
	 * Created empty up front so the handler can add images and tracks without checks; the getters
	 * return these same lists.
	 */
	public List<Image> images = new ArrayList<Image>();
	public List<Track> tracks = new ArrayList<Track>();

	@Override
	public final String getFormat() {
		// The format comes from the reply's Binding element.
		return binding;
	}

	@Override
	public final List<Image> getImages() {
		return images;
	}

	@Override
	public final String getLabel() {
		return label;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final List<Track> getTracks() {
		return tracks;
	}

	@Override
	public final String getYear() {
		return year;
	}

	@Override
	public final String getArtist() {
		return artist;
	}

	@Override
	public final String getEdition() {
		return edition;
	}

	@Override
	public final String getRegion() {
		return region;
	}

	@Override
	public final String toString() {
		// Prints title, format, label, year and both lists, each list through its elements'
		// toString.
		return new StringBuffer(", title=").append(this.title)
			.append(", format=").append(this.binding)
			.append(", label=").append(this.label)
			.append(", year=").append(this.year)
			.append("\n\timages=").append(this.images)
			.append("\n\ttracks=").append(this.tracks).toString();
	}
}
