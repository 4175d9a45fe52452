package com.zennorel.tagger;

/**
 * An album of the media store with the path of its art, as MediaUtils.queryAlbum reads it.
 */
final class AlbumArt {
	String albumId;
	String artist;
	String album;
	String artPath;
}
