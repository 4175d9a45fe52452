/*
 * Parses a search-response JSON document from a stream into SearchResult hits, capped at a given
 * count. The constructor reads the whole stream as UTF-8 and walks the results array in order. For
 * each entry it splits the title into artist and title and builds a summary from format, country
 * and year. It keeps only entries with both a title and a resource URL.
 */
package com.zennorel.tagger.discogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

import com.zennorel.tagger.model.SearchResult;

public final class SearchParser extends DefaultHandler {

	public List<SearchResult> results = new ArrayList<>();
	
	public SearchParser(int limit, InputStream stream) throws IOException, JSONException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuilder jsonstring = new StringBuilder();
		String line = null;
		try {
			while((line = bufferedReader.readLine()) != null)
				jsonstring.append(line).append("\n");
		} finally {
			bufferedReader.close();
		}

		JSONObject json = new JSONObject(jsonstring.toString());
		// getJSONArray throws JSONException when results is absent, so such a response fails
		// construction.
		JSONArray o = json.getJSONArray("results");
		
		for (int i = 0; i < o.length(); i++ ) {
			JSONObject item = o.getJSONObject(i);
			SearchHit hit = new SearchHit();
			String artitle = item.optString("title", "");
			
			// "Artist - Title", split at the first " - ", so a hyphen inside a name stays
			int pos = artitle.indexOf(" - ");
			// Example: "Miles Davis - Kind Of Blue" gives pos 11, artist Miles Davis and title
			// Kind Of Blue from index 14. With no separator, pos is -1, artist stays null and the
			// whole string becomes the title.
			if (pos >= 0) {
				hit.artist = artitle.substring(0, pos).trim();
			}
			hit.title = artitle.substring(pos < 0 ? 0 : pos + 3).trim(); 
			hit.uri = item.optString("resource_url", "");
			hit.summary = "";
			
			JSONArray formats = item.optJSONArray("format");
			String country = item.optString("country", "");
			String year = item.optString("year", "");
			
			if (formats != null && formats.length() > 0) {
				hit.summary += "Format: " + formats.getString(0);
			}
			if (country.length() > 0) {
				hit.summary += ", Country: " + country; 
			}
			if (year.length() > 0) {
				hit.summary += ", Year: " + year; 
			}
			
			if (hit.title.length() > 0 && hit.uri.length() > 0)
				results.add(hit);
			
			// The limit counts kept hits and is checked after each item, so a limit of zero or
			// less stops after the first item, keeping it only if it qualifies.
			if (results.size() >= limit) {
				// end the loop
				break;
			}
		}
	}
}
