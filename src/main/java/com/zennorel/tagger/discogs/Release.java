/*
 * Holds one release parsed from the release JSON and exposes it through the Album interface.
 * ReleaseParser fills the public fields directly and appends to the image and track lists, which
 * start empty. The getters return those same list objects, so callers see and can change the live
 * contents.
 */
package com.zennorel.tagger.discogs;

import com.zennorel.tagger.model.Album;
import com.zennorel.tagger.model.Image;
import com.zennorel.tagger.model.Track;

import java.util.ArrayList;
import java.util.List;

public final class Release implements Album {

	public String id;
	public String status;
	public String type;
	public String description;
	
	public String title;
	public String artist;
	public String label;
	public String format;
	public String year;
	public String country;
	
	public List<Image> images = new ArrayList<Image>();
	public List<Track> tracks = new ArrayList<Track>();
	
	@Override public final String getFormat() {
		return format;
	}

	@Override public final List<Image> getImages() {
		return images;
	}

	@Override public final String getLabel() {
		return label;
	}

	@Override public final String getTitle() {
		return title;
	}

	@Override public final List<Track> getTracks() {
		return tracks;
	}

	@Override public final String getYear() {
		return year;
	}
	
	@Override public final String getArtist() {
		return artist;
	}

	/**
	 * The edition value comes from the release's country field.
	 */
	@Override public final String getEdition() {
		return country;
	}
	
	/**
	 * The region value comes from the first format description the parser stores.
	 */
	@Override public final String getRegion() {
		return description;
	}

	/**
	 * Prints identifiers, title, format, label and year, then the image and track lists on their
	 * own indented lines, each through its element's toString.
	 */
	@Override public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("id=").append(id);
		buf.append(", status=").append(status);
		buf.append(", type=").append(type);
		buf.append(", title=").append(title);
		buf.append(", format=").append(format);
		buf.append(", label=").append(label);
		buf.append(", year=").append(year);
		buf.append("\n\timages=").append(images);
		buf.append("\n\ttracks=").append(tracks);
		return buf.toString();
	}
}
