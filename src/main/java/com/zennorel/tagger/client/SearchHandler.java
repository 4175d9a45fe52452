/*
 * Turns an ItemSearch XML reply into a capped list of SearchResultImpl objects during SAX parsing.
 * startElement raises flags and starts a new result at each Item, and characters collects element
 * text. endElement stores that text by element name and flag, then adds the result when its Item
 * closes. MusicServiceImpl builds it with a limit, attaches it to a reader and reads results after
 * parsing; error or invalid replies stop parsing with a SAXException.
 */
package com.zennorel.tagger.client;

import com.zennorel.tagger.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects search results from an ItemSearch reply, using the same flag and
 * text rules as AlbumHandler.
 */
public final class SearchHandler extends DefaultHandler {

	private SearchResultImpl currentResult;
	
	private boolean inText;
	
	private boolean inItems;
	
	private boolean inItem;
	
	/**
	 * Upper bound on the list; 0 or less keeps no result.
	 */
	public int maxResults;

	private boolean inRequest;
	
	private boolean inItemAttributes;

	private boolean inSmallImage;

	private String text;

	public List<SearchResult> results = new ArrayList<SearchResult>();

    public SearchHandler(int maxResults) {
		super();
		this.maxResults = maxResults;
	}

    public SearchHandler() {
    	// Integer.MAX_VALUE makes the cap unreachable, so every item with a URL is kept.
    	this(Integer.MAX_VALUE);
	}

    @Override
	public final void startDocument() {

	}

	@Override
	public final void endDocument() {
		
	}

	@Override
	public final void startElement(final String namespaceURI,
			final String localName, final String qName,
			final Attributes attributes) throws SAXException {
		this.inText = true;
		this.text = "";
		
		String name = (localName.length() > 0) ? localName : qName; 
		if (name.equals("Items")) {
			this.inItems = true;
		} else if (name.equals("Request")) {
			this.inRequest = true;
		} else if (name.equals("Item")) {
			this.inItem = true;
			// Each Item starts a fresh result, which enters the list only when the Item closes.
			this.currentResult = new SearchResultImpl();
		} else if (name.equals("ItemAttributes")) {
			this.inItemAttributes = true;
		} else if (name.equals("SmallImage")) {
			this.inSmallImage = true;
		} else if (name.equals("ItemLookupErrorResponse")){
			throw new SAXException("Corrupted Request");
		}
	}

	@Override
	public final void endElement(final String namespaceURI,
			final String localName, final String qName)
			throws SAXException {
		this.inText = false;
		
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("Items")) {
			this.inItems = false;
		} else if (name.equals("Request")) {
			this.inRequest = false;
		} else if (name.equals("Item")) {
			this.inItem = false;
			// An item is kept only while the list is below the cap and it has a small image URL:
			// with maxResults 2 and three items with URLs, the first two are kept, and an item
			// without one is dropped without using a slot.
			if(results.size() < maxResults && currentResult.url!=null){
					this.results.add(this.currentResult);		
			}
		} else if (name.equals("ItemAttributes")) {
			this.inItemAttributes = false;
		} else if (name.equals("SmallImage")) {
			this.inSmallImage = false;
		} else if (name.equals("ASIN") && this.inItem) {
			this.currentResult.asin = this.text;
		} else if (name.equals("Artist") && this.inItemAttributes && this.inItem) {
			this.currentResult.artist = this.text;
		} else if (name.equals("Creator") && this.inItemAttributes && this.inItem) {
			this.currentResult.artist = this.text;
		} else if (name.equals("Title") && this.inItemAttributes && this.inItem) {
			this.currentResult.title = this.text;
		} else if (name.equals("Manufacturer") && this.inItemAttributes
				&& this.inItem) {
			this.currentResult.manufacturer = this.text;
		} else if (name.equals("URL") && this.inSmallImage) {
			this.currentResult.url = this.text;
		} else if (name.equals("IsValid")
				&& this.inItems 
				&& this.inRequest  
				&& this.text.equals("False")) {
			throw new SAXException("Invalid Request");
		}
		this.text = "";
	}

	@Override
	public final void characters(final char[] ch, final int start, final int length) {
		// Appends every chunk, so text split by the parser is kept whole.
		if (this.inText) {
			this.text += new String(ch, start, length);
		}
	}
}
