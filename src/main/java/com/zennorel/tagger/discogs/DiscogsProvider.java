/*
 * Implements MusicService over HTTP. A search builds a query URL from artist and album, opens it
 * and hands the stream to SearchParser, which keeps at most maxResults hits. A lookup opens the
 * given release URL and lets ReleaseParser build the album.
 */
package com.zennorel.tagger.discogs;

import com.zennorel.tagger.model.Album;
import com.zennorel.tagger.model.MusicService;
import com.zennorel.tagger.model.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

/**
 * Searches the Discogs database. A search hit's ASIN is its release's resource URL, which the
 * lookup fetches. The server is a setting: the system property tagger.discogs.url or baseUrl.
 */
public final class DiscogsProvider implements MusicService {

	public static String baseUrl = System.getProperty("tagger.discogs.url", "https://api.discogs.com");

	@Override
	public List<SearchResult> searchAlbums(String artist, String album, int maxResults) throws IOException, JSONException {
		// A null artist or album is sent as an empty parameter rather than the text null.
		String url = baseUrl + "/database/search?type=release&artist=" + URLEncoder.encode(artist == null ? "" : artist, "UTF-8")
				+ "&release_title=" + URLEncoder.encode(album == null ? "" : album, "UTF-8");
		return new SearchParser(maxResults, open(url)).results;
	}

	@Override
	public Album lookupAlbum(String itemId) throws IOException, JSONException {
		// itemId is already the full resource URL taken from a search hit, so no base URL is
		// added.
		return new ReleaseParser(open(itemId)).release;
	}

	private static InputStream open(String url) throws IOException {
		// getInputStream throws IOException on a failed connection or an HTTP error status, and
		// the caller gets it unchanged.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setRequestProperty("User-Agent", "Tagger/1.0");
		return connection.getInputStream();
	}
}
