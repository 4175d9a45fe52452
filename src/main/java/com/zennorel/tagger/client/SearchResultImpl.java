/*
 * Holds one search hit as strings that SearchHandler fills field by field and the SearchResult
 * getters read back.
 */
package com.zennorel.tagger.client;

import com.zennorel.tagger.model.SearchResult;

public final class SearchResultImpl implements SearchResult {
	public String artist;
	public String title;
	public String asin;
	public String manufacturer;
	public String url;

	@Override
	public final String getArtist() {
		return this.artist;
	}

	@Override
	public final String getManufacturer() {
		return this.manufacturer;
	}

	@Override
	public final String getTitle() {
		return this.title;
	}

	@Override
	public final String getAsin() {
		return this.asin;
	}

	@Override
	public final String getUrl() {
		return this.url;
	}

	@Override
	public final String toString() {
		// Reports asin under the label uri and manufacturer under summary; artist and url are not
		// printed.
		return new StringBuffer(", title=").append(this.title)
			.append(", uri=").append(this.asin)
			.append(", summary=").append(this.manufacturer).toString();
	}
}
