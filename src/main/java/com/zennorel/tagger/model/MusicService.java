package com.zennorel.tagger.model;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Looks up albums in an online catalogue. Both calls go over the network and can block or fail
 * with an IOException. MusicServiceImpl signs each request, which the crypto exceptions are
 * declared for, and parses the XML reply with SAX. searchAlbums returns at most maxResults entries
 * and throws NullPointerException when artist and album are both blank.
 */
public interface MusicService {
	/**
	 * Lookup an album using specified identifier (eg, an Amazon ASIN).
	 * 
	 * @param itemId
	 *            Identifier used to lookup album, eg: amazon asin
	 * @return Matching album found by search
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ParserConfigurationException
	 * @throws JSONException
	 * @throws SAXException
	 */
	Album lookupAlbum(String itemId) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException,
			ParserConfigurationException, JSONException, SAXException;

	/**
	 * Search for specified album using artist name and album.
	 * 
	 * @param artist
	 *            Artist name to use in search
	 * @param album
	 *            Album name to use in search
	 * @param maxResults
	 *            Maximum number of results to return
	 * @return List of album search results
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ParserConfigurationException
	 * @throws JSONException
	 * @throws IOException
	 * @throws SAXException
	 */
	List<SearchResult> searchAlbums(String artist, String album, int maxResults)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ParserConfigurationException,
			JSONException, SAXException;
}
