/*
 * Turns a release JSON document from a stream into a Release. The constructor does all the work:
 * it reads the whole stream as UTF-8 text, closes it, parses one JSON object and fills a new
 * Release kept in the release field. Only the first label, artist and format are used. Every image
 * and tracklist entry becomes its own ReleaseImage or ReleaseTrack, in JSON order.
 */
package com.zennorel.tagger.discogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseParser {
	
	/**
	 * Package-visible so code in this package reads the parsed result after construction.
	 */
	Release release;
	
	public ReleaseParser(InputStream stream) throws IOException, JSONException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuilder jsonstring = new StringBuilder();
		String line = null;
		try {
			while((line = bufferedReader.readLine()) != null)
				jsonstring.append(line).append("\n");
		} finally {
			// Closing in finally releases the stream even when a read fails; the IOException still
			// propagates.
			bufferedReader.close();
		}
		
		JSONObject o = new JSONObject(jsonstring.toString());
		
		release = new Release();
		// optString gives an empty string, not null, for a missing key, so these fields are never
		// null after parsing.
		release.id = o.optString("id");
		release.status = o.optString("status");
		release.title = o.optString("title");
		release.year = o.optString("year");
		release.country = o.optString("country");
		
		// labels
		JSONArray labels = o.optJSONArray("labels");
		// Without a labels array, or with an empty one, the label stays null, unlike the optString
		// fields.
		if (labels != null && labels.length() > 0) {
			JSONObject label = labels.optJSONObject(0);
			release.label = label.optString("name");
		}
		
		// artists 
		JSONArray artists = o.optJSONArray("artists");
		if (artists != null && artists.length() > 0) {
			JSONObject a = artists.optJSONObject(0);
			release.artist = a.optString("name");
		}
		
		// formats
		JSONArray formats = o.optJSONArray("formats");
		if (formats != null && formats.length() > 0) {
			JSONObject f = formats.optJSONObject(0);
			release.format = f.optString("name");
			JSONArray d = f.optJSONArray("descriptions");
			if (d != null && d.length() > 0) {
				// Example: formats [{name: Vinyl, descriptions: [LP, Album]}] gives format Vinyl
				// and description LP.
				release.description = d.optString(0);
			}
		}
		
		// images 
		JSONArray images = o.optJSONArray("images");
		if (images != null) {
			for (int i = 0; i < images.length(); i++) {
				JSONObject image = images.optJSONObject(i);
				ReleaseImage log = new ReleaseImage();
				log.uri = image.optString("uri");
				log.thumbnailUri = image.optString("uri150");
				log.width = image.optString("width");
				log.height = image.optString("height");
				release.images.add(log);
			}
		}
		
		// tracks 
		JSONArray tracks = o.optJSONArray("tracklist");
		if (tracks != null) {
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				ReleaseTrack log = new ReleaseTrack();
				log.position = track.optString("position");
				log.title = track.optString("title");
				log.duration = track.optString("duration");
				release.tracks.add(log);
			}
		}
	}
}
