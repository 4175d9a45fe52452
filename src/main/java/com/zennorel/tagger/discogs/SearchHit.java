/*
 * Holds one search result built by SearchParser and serves it through the SearchResult interface.
 * There the manufacturer value is the composed summary text and the ASIN value is the resource
 * URL.
 */
package com.zennorel.tagger.discogs;

import com.zennorel.tagger.model.SearchResult;

public final class SearchHit implements SearchResult {

	public String artist;
	public String title;
	public String summary;
	public String uri;
	public String notes;
	
	@Override 
	public final String getManufacturer() {
		return summary;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final String getAsin() {
		return uri;
	}

	@Override
	public final String getUrl() {
		return notes;
	}

	@Override
	public final String getArtist() {
		return artist;
	}

	@Override public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(", title=").append(title);
		buf.append(", uri=").append(uri);
		buf.append(", summary=").append(summary);
		return buf.toString();
	}
}
