/*
 * Builds one AlbumImpl from an ItemLookup XML reply as a SAX parser streams it in. startElement
 * raises a boolean flag for each container, such as ItemAttributes, SmallImage or Tracks, and
 * creates the album, image and track objects. characters collects text, and endElement clears the
 * flags and stores that text in the field picked by the element name and the raised flags. An
 * error response or a request marked invalid ends parsing with a SAXException, and
 * MusicServiceImpl reads currentAlbum once parse returns.
 */
package com.zennorel.tagger.client;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class AlbumHandler extends DefaultHandler {
	/**
	 * Replaced at each Item start, so with several items the last one is returned; it stays null
	 * if the reply has no Item.
	 */
	AlbumImpl currentAlbum;
	
	private ImageImpl currentImage;
	
	private TrackImpl currentTrack;

	/**
	 * True from a start tag up to the next end tag, and characters appends only then, so an
	 * element that contains other elements reaches endElement with empty text.
	 */
	private boolean inText;
	
	private boolean albumInItems;
	
	private boolean inItem;

	private boolean inTracks;
	
	private boolean inRequest;
	
	private boolean inImageSet;

	private boolean inImageSets;

	private boolean inItemAttributes;

	private boolean inSmallImage;
	
	private boolean inMediumImage;	
	
	private boolean inLargeImage;	

	private String text;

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
		// Each start tag begins a fresh buffer, which is why only the innermost elements carry
		// text.
		this.inText = true;
		this.text = "";

		// A parser that is not namespace aware passes an empty local name, so the qualified name
		// is used instead.
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("Items")) {
			albumInItems = true;
		} else if (name.equals("Request")) {
			this.inRequest = true;
		} else if (name.equals("Item")) {
			this.inItem = true;
			this.currentAlbum = new AlbumImpl();
		} else if (name.equals("ItemAttributes")) {
			this.inItemAttributes = true;
		} else if (name.equals("SmallImage")) {
			this.inSmallImage = true;
		} else if (name.equals("MediumImage")) {
			this.inMediumImage = true;
		} else if (name.equals("LargeImage")) {
			this.inLargeImage = true;
		} else if (name.equals("Tracks")) {
			this.inTracks = true;
		} else if (name.equals("ImageSets")) {
			this.inImageSets = true;
		} else if (name.equals("ImageSet")) {
			this.inImageSet = true;
			// One image per set: the URL, Height and Width of each size are written to it.
			this.currentImage = new ImageImpl();
			// Needs an Item to have started first, since currentAlbum must already exist.
			this.currentAlbum.images.add(this.currentImage);
		} else if (name.equals("Track") && this.inTracks) {
			this.currentTrack = new TrackImpl();
			// The Number attribute becomes the position; getValue gives null when the attribute is
			// absent.
			this.currentTrack.position = attributes.getValue("Number");
			this.currentAlbum.tracks.add(currentTrack);
		} else if (name.equals("ItemLookupErrorResponse")){
			// Error replies are rejected as soon as their root element opens, before any content
			// is read.
			throw new SAXException("Corrupted Request");
		}
	}

	@Override
	public final void endElement(final String namespaceURI,
			final String localName, final String qName) throws SAXException {
		this.inText = false;
		
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("Items")) {
			albumInItems = false;
		} else if (name.equals("Request")) {
			this.inRequest = false;
		} else if (name.equals("Item")) {
			this.inItem = false;
		} else if (name.equals("ItemAttributes")) {
			this.inItemAttributes = false;
		} else if (name.equals("SmallImage")) {
			this.inSmallImage = false;
		} else if (name.equals("MediumImage")) {
			this.inMediumImage = false;
		} else if (name.equals("LargeImage")) {
			this.inLargeImage = false;
		} else if (name.equals("Tracks")) {
			this.inTracks = false;
		} else if (name.equals("ImageSets")) {
			this.inImageSets = false;
		} else if (name.equals("ImageSet")) {
			this.inImageSet = false;
		} else if (name.equals("URL") && inImageSet){
			if (this.inSmallImage) {
				this.currentImage.smallUrl = this.text;
			} else if (this.inMediumImage) {
				this.currentImage.mediumUrl = this.text;				
			} else if (this.inLargeImage) {
				this.currentImage.largeUrl = this.text;				
			}	
		} else if (name.equals("Height") && inImageSet) {
			if (this.inSmallImage) {
				this.currentImage.smallHeight = this.text;
			} else if (this.inMediumImage) {
				this.currentImage.mediumHeight= this.text;				
			} else if (this.inLargeImage) {
				this.currentImage.largeHeight = this.text;				
			}	
		} else if (name.equals("Width") && inImageSet) {
			if (this.inSmallImage) {
				this.currentImage.smallWidth = this.text;
			} else if (this.inMediumImage) {
				this.currentImage.mediumWidth= text;				
			} else if (this.inLargeImage) {
				this.currentImage.largeWidth = this.text;				
			}	
		} else if (name.equals("Artist") && this.inItemAttributes) {
			// Artist and Creator both write the artist, so whichever closes later inside
			// ItemAttributes is kept.
			this.currentAlbum.artist = this.text;
		} else if (name.equals("Creator") && this.inItemAttributes) {
			this.currentAlbum.artist = this.text;
		} else if (name.equals("Binding") && this.inItemAttributes) {
			this.currentAlbum.binding = this.text;
		} else if (name.equals("Label") && this.inItemAttributes) {
			this.currentAlbum.label = this.text;
		} else if (name.equals("ReleaseDate") && this.inItemAttributes) {
			// The whole ReleaseDate text is stored as the year, without cutting it down.
			this.currentAlbum.year = this.text;
		} else if (name.equals("Title") && this.inItemAttributes) {
			this.currentAlbum.title = this.text;
		} else if (name.equals("Track") && this.inTracks) {
			// The track title is the Track element's own text, read when the element closes.
			this.currentTrack.title = this.text;
		} else if (name.equals("IsValid")
				&& this.albumInItems 
				&& this.inRequest  
				&& this.text.equals("False")) {
			throw new SAXException("Invalid Request");
		}
		// Cleared so this element's text can't reach its parent's end tag.
		this.text = "";
	}

	@Override
	public final void characters(final char[] ch, int start, int length) {
		// SAX may split text, for example around an entity, so every chunk up to the end tag is
		// appended: "A &amp; B" arrives as "A ", "&" and " B".
		if (this.inText) {
			this.text += new String(ch, start, length);
		}
	}
}
