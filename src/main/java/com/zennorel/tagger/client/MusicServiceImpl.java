/*
 * Queries a remote product web service for music albums and parses its XML replies. Each call
 * fills a parameter map and hands it to RequestSigner for the request URL. It then opens an HTTP
 * connection, unwraps a gzip or deflate body and streams it through a SAX reader with
 * SearchHandler or AlbumHandler attached. The handler's result is returned once parsing ends, and
 * any SAXException it raises passes to the caller.
 */
package com.zennorel.tagger.client;

import com.zennorel.tagger.model.Album;
import com.zennorel.tagger.model.MusicService;
import com.zennorel.tagger.model.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class MusicServiceImpl implements MusicService {

	@Override
	public final List<SearchResult> searchAlbums(final String artist,
			final String album, final int maxResults) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException, SAXException {
		String actualAlbum = album;
		String actualArtist = artist;
		// Null names become empty so they can be joined and sent as parameters.
		if (actualAlbum == null) {
			actualAlbum = "";
		}
		if (actualArtist == null) {
			actualArtist = "";
		}
		// Rejects a call where both names are blank: artist "  " and album null join to "   ",
		// which trims to "" and throws.
		if ((actualArtist + " " + actualAlbum).trim().equals("")) {
			throw new NullPointerException("Album or artist name need to be specified.");
		}

		// Using XML
		HashMap<String, String> params = new HashMap<String, String>();
		// The artist goes in its own parameter and the album name as free keywords; Small,Images
		// asks for the fields SearchHandler reads, including the small image URL it needs to keep
		// a result.
		params.put("Operation", "ItemSearch");
		params.put("SearchIndex", "Music");
		params.put("Artist", actualArtist);
		params.put("Keywords", actualAlbum);
		params.put("Condition", "All");
		params.put("MerchantId", "All");
		params.put("ResponseGroup", "Small,Images");
		params.put("Version", "2011-08-01");
		params.put("AssociateTag", "YOUR_ASSOCIATE_TAG");

		RequestSigner requestSigner = new RequestSigner();
		// The signed string is used directly as the request URL.
		String request = requestSigner.sign(params);

		HttpURLConnection connection = (HttpURLConnection) new URL(request)
				.openConnection();
		// Waits at most 10000 ms, ten seconds, for the connection to open.
		connection.setConnectTimeout(10000);
		connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
		// For HttpURLConnection an HTTP error status makes getInputStream throw IOException,
		// before any parsing.
		InputStream in = connection.getInputStream();
		// Both encodings are offered, so the body is unwrapped by what the server reports; any
		// other or missing encoding is read as is.
		String encoding = connection.getContentEncoding();
		if (encoding != null) {
			if (encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			} else if (encoding.equalsIgnoreCase("deflate")) {
				in = new InflaterInputStream(in);
			}
		}

		XMLReader reader = SAXParserFactory.newInstance().newSAXParser()
				.getXMLReader();
		// Do not resolve external entities from the response
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// maxResults caps the list inside the handler, not here.
		SearchHandler handler = new SearchHandler(maxResults);
		reader.setContentHandler(handler);
		// A SAXException thrown by the handler for an error or invalid reply ends the call. The
		// reply is closed either way.
		try {
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}

		// Results come in reply order, at most maxResults of them, each with a small image URL.
		return handler.results;
	}

	@Override
	public Album lookupAlbum(final String asin) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException, SAXException {
		HashMap<String, String> params = new HashMap<String, String>();
		// The id goes into ItemId; the Tracks, Images and Medium groups ask for the track, image
		// and attribute data AlbumHandler reads.
		params.put("Operation", "ItemLookup");
		params.put("ItemId", asin);
		params.put("Condition", "All");
		params.put("MerchantId", "All");
		params.put("ResponseGroup", "Tracks,Images,Medium");
		params.put("Version", "2011-08-01");
		params.put("AssociateTag", "YOUR_ASSOCIATE_TAG");

		RequestSigner requestSigner = new RequestSigner();
		String request = requestSigner.sign(params);

		HttpURLConnection connection = (HttpURLConnection) new URL(request)
				.openConnection();
		// Same gzip or deflate handling as searchAlbums.
		connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
		InputStream in = connection.getInputStream();
		String encoding = connection.getContentEncoding();
		if (encoding != null) {
			if (encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			} else if (encoding.equalsIgnoreCase("deflate")) {
				in = new InflaterInputStream(in);
			}
		}

		XMLReader reader = SAXParserFactory.newInstance().newSAXParser()
				.getXMLReader();
		// Do not resolve external entities from the response
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		AlbumHandler handler = new AlbumHandler();
		reader.setContentHandler(handler);
		try {
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}
		// Null when the reply holds no Item.
		return handler.currentAlbum;
	}
}
