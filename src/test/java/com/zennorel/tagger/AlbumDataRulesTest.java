/*
 * Tests the parsing and display rules for album data under Robolectric. XML answers go to
 * SearchHandler and AlbumHandler through a SAX parser, and JSON answers go to SearchParser and
 * ReleaseParser as in-memory streams. The last test drives TrackListAdapter rows to check how
 * title colours follow the file picked in each row's spinner. Results not reachable otherwise are
 * read by reflection.
 */
package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorel.tagger.client.AlbumHandler;
import com.zennorel.tagger.client.SearchHandler;
import com.zennorel.tagger.discogs.Release;
import com.zennorel.tagger.discogs.SearchParser;
import com.zennorel.tagger.model.Album;
import com.zennorel.tagger.model.Image;
import com.zennorel.tagger.model.SearchResult;
import com.zennorel.tagger.model.Track;
import com.zennorel.tagger.trial.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class AlbumDataRulesTest {

	/**
	 * Encodes as UTF-8 so the parsers get the same bytes whatever the platform's default charset
	 * is.
	 */
	static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Uses a fresh SAX parser on each call, and any SAXException the handler throws reaches the
	 * test.
	 */
	static void parse(DefaultHandler handler, String xml) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(stream(xml)), handler);
	}

	/**
	 * Builds one search hit. With image false the SmallImage element is left out. Each hit's
	 * manufacturer holds an escaped ampersand that must come back as a plain '&'. For asin 1 with
	 * an image, the URL is u1 and the title is T1.
	 */
	static String item(String asin, boolean image) {
		return "<Item><ASIN>" + asin + "</ASIN>" + (image ? "<SmallImage><URL>u" + asin + "</URL></SmallImage>" : "")
				+ "<ItemAttributes><Artist>A</Artist><Title>T" + asin + "</Title><Manufacturer>M &amp; N</Manufacturer></ItemAttributes></Item>";
	}

	@Test
	public void searchHandlerKeepsItemsWithASmallImageUpToTheLimitAndRefusesInvalidRequests() throws Exception {
		// With a limit of 2, items 1, 3 and 4 have a small image and item 2 has none. The handler
		// keeps 1 and 3 and never takes 4.
		SearchHandler handler = new SearchHandler(2);
		parse(handler, "<R><Items><Request><IsValid>True</IsValid></Request>" + item("1", true) + item("2", false)
				+ item("3", true) + item("4", true) + "</Items></R>");
		assertEquals(2, handler.results.size());
		SearchResult first = handler.results.get(0);
		assertEquals("1 A T1 M & N u1", first.getAsin() + " " + first.getArtist() + " " + first.getTitle() + " " + first.getManufacturer() + " " + first.getUrl());
		assertEquals("3", handler.results.get(1).getAsin());
		try {
			// A request marked IsValid False makes the handler throw.
			parse(new SearchHandler(), "<R><Items><Request><IsValid>False</IsValid></Request></Items></R>");
			fail();
		} catch (SAXException e) {
			assertEquals("Invalid Request", e.getMessage());
		}
	}

	@Test
	public void albumHandlerReadsAttributesTracksAndEachImageSize() throws Exception {
		AlbumHandler handler = new AlbumHandler();
		parse(handler, "<R><Items><Item><ItemAttributes><Artist>A</Artist><Binding>CD</Binding><Label>L</Label>"
				+ "<ReleaseDate>1999-01-01</ReleaseDate><Title>T &amp; U</Title></ItemAttributes><ImageSets><ImageSet>"
				+ "<SmallImage><URL>s</URL><Height>75</Height><Width>70</Width></SmallImage>"
				+ "<LargeImage><URL>l</URL><Height>500</Height><Width>490</Width></LargeImage></ImageSet></ImageSets>"
				+ "<Tracks><Disc><Track Number=\"1\">One</Track><Track Number=\"2\">Two</Track></Disc></Tracks></Item></Items></R>");
		// The parsed album is read from the handler's currentAlbum field by reflection.
		Field field = AlbumHandler.class.getDeclaredField("currentAlbum");
		field.setAccessible(true);
		Album album = (Album) field.get(handler);
		assertEquals("A T & U CD L 1999-01-01", album.getArtist() + " " + album.getTitle() + " " + album.getFormat() + " " + album.getLabel() + " " + album.getYear());
		List<String> tracks = new ArrayList<String>();
		for (Track track : album.getTracks()) {
			tracks.add(track.getPosition() + " " + track.getTitle());
		}
		assertEquals(List.of("1 One", "2 Two"), tracks);
		// The SmallImage and LargeImage of the one ImageSet combine into a single Image holding
		// both sizes. The XML lists height first, but the values come back in width-then-height
		// order.
		assertEquals(1, album.getImages().size());
		Image image = album.getImages().get(0);
		assertEquals("s 70 75 l 490 500", image.getSmallUrl() + " " + image.getSmallWidth() + " " + image.getSmallHeight() + " "
				+ image.getUrl() + " " + image.getWidth() + " " + image.getHeight());
	}

	@Test
	public void searchParserSkipsHitsWithoutTitleOrResourceAndStopsAtTheLimit() throws Exception {
		// Five hits with a limit of 2. The first has an empty title and the second an empty
		// resource URL, so both are skipped. The next two are kept, and the fifth is never
		// reached.
		SearchParser parser = new SearchParser(2, stream("{\"results\": ["
				+ "{\"title\": \"\", \"resource_url\": \"r0\"},"
				+ "{\"title\": \"A - B\", \"resource_url\": \"\"},"
				+ "{\"title\": \"A - First\", \"resource_url\": \"r1\", \"format\": [\"Vinyl\", \"LP\"], \"country\": \"UK\", \"year\": \"1979\"},"
				+ "{\"title\": \"NoArtist\", \"resource_url\": \"r2\", \"country\": \"US\"},"
				+ "{\"title\": \"A - Third\", \"resource_url\": \"r3\"}]}"));
		assertEquals(2, parser.results.size());
		SearchResult first = parser.results.get(0);
		// 'A - First' splits at ' - ' into artist and title, and the resource URL becomes the
		// ASIN. Of the formats Vinyl and LP, only Vinyl appears in the manufacturer line.
		assertEquals("A|First|r1|Format: Vinyl, Country: UK, Year: 1979", first.getArtist() + "|" + first.getTitle() + "|" + first.getAsin() + "|" + first.getManufacturer());
		SearchResult second = parser.results.get(1);
		assertNull(second.getArtist());
		// With no ' - ' separator the artist stays null and the whole text becomes the title.
		assertEquals("NoArtist|, Country: US", second.getTitle() + "|" + second.getManufacturer());
		// Only the first ' - ' splits, so the hyphen in the artist name and the later separator
		// stay in place: artist Jay-Z, title Hits - Live.
		SearchResult hyphen = new SearchParser(1, stream("{\"results\": [{\"title\": \"Jay-Z - Hits - Live\", \"resource_url\": \"r\"}]}")).results.get(0);
		assertEquals("Jay-Z|Hits - Live", hyphen.getArtist() + "|" + hyphen.getTitle());
	}

	@Test
	public void releaseParserKeepsTheFirstLabelArtistAndFormat() throws Exception {
		Field field = com.zennorel.tagger.discogs.ReleaseParser.class.getDeclaredField("release");
		field.setAccessible(true);
		// Of two labels, two artists and two formats, only the first of each is kept. The first
		// description of the first format, Album, becomes the edition.
		Release release = (Release) field.get(new com.zennorel.tagger.discogs.ReleaseParser(stream("{\"title\": \"T\", \"year\": 1999,"
				+ " \"country\": \"UK\", \"labels\": [{\"name\": \"L1\"}, {\"name\": \"L2\"}], \"artists\": [{\"name\": \"A1\"}, {\"name\": \"A2\"}],"
				+ " \"formats\": [{\"name\": \"CD\", \"descriptions\": [\"Album\", \"Remastered\"]}, {\"name\": \"DVD\"}],"
				+ " \"images\": [{\"uri\": \"big\", \"uri150\": \"thumb\", \"width\": 600, \"height\": 500}],"
				+ " \"tracklist\": [{\"position\": \"A1\", \"title\": \"One\", \"duration\": \"3:00\"}]}")));
		assertEquals("T 1999 L1 A1 CD UK Album", release.getTitle() + " " + release.getYear() + " " + release.getLabel() + " "
				+ release.getArtist() + " " + release.getFormat() + " " + release.getEdition() + " " + release.getRegion());
		Image image = release.getImages().get(0);
		// uri gives the large image and uri150 the small one.
		assertEquals("big thumb 600 500", image.getUrl() + " " + image.getSmallUrl() + " " + image.getWidth() + " " + image.getHeight());
		Track track = release.getTracks().get(0);
		assertEquals("A1 One 3:00", track.getPosition() + " " + track.getTitle() + " " + track.getDuration());
	}

	@Test
	public void trackTitlesAreWhiteWithoutAPickGreenWhenUniqueAndRedWhenTwoShareAFile() throws Exception {
		// fileCovers is static and shared between tests, so it is cleared first. Its two keys are
		// the files each row's spinner offers after position 0.
		AlbumNet.fileCovers.clear();
		AlbumNet.fileCovers.put(new File(Environment.getExternalStorageDirectory(), "a.mp3"), null);
		AlbumNet.fileCovers.put(new File(Environment.getExternalStorageDirectory(), "b.mp3"), null);
		List<Track> tracks = new ArrayList<Track>();
		for (String title : new String[] { "One", "Two", "Three" }) {
			com.zennorel.tagger.discogs.ReleaseTrack track = new com.zennorel.tagger.discogs.ReleaseTrack();
			track.title = title;
			tracks.add(track);
		}
		TrackListAdapter adapter = new TrackListAdapter(RuntimeEnvironment.getApplication(), tracks);
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		View[] rows = new View[3];
		// Every row starts at position 0, meaning no file is picked.
		for (int i = 0; i < 3; i++) {
			rows[i] = adapter.getView(i, null, parent);
			pick(rows[i], 0);
		}
		// Row 0 alone picks a.mp3 and turns green. When row 1 picks the same file, both turn red.
		// Moving row 1 back to 0 restores green and white.
		pick(rows[0], 1);
		assertEquals(Color.GREEN, color(rows[0]));
		assertEquals(Color.WHITE, color(rows[1]));
		pick(rows[1], 1);
		assertEquals(Color.RED, color(rows[0]));
		assertEquals(Color.RED, color(rows[1]));
		pick(rows[1], 0);
		assertEquals(Color.GREEN, color(rows[0]));
		assertEquals(Color.WHITE, color(rows[1]));
	}

	static void pick(View row, int position) {
		Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
		// Calls the row's listener directly with the chosen position as both position and id, as a
		// user's choice would, without a layout pass.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getAdapter().getView(position, null, spinner), position, position);
	}

	static int color(View row) {
		// The title's text colour is the signal under test.
		return ((TextView) row.findViewById(R.id.title)).getCurrentTextColor();
	}
}
