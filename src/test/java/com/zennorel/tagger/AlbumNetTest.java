/*
 * Runs end-to-end tests of the album search and lookup screen against a local AlbumServer stub.
 * Each test points RequestSigner and DiscogsProvider at that server, using a matching key and
 * encrypted secret. It starts AlbumNet from an intent and waits on the main looper until results
 * or an alert appear. The main flow runs from Edit's cover fetch dialog through search, release
 * lookup and track-to-file matching, and back into the saved tag and artwork. Other tests cover
 * row recycling and the error alerts.
 */
package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import albumserver.AlbumServer;

import com.zennorel.tagger.client.RequestSigner;
import com.zennorel.tagger.client.SearchResultImpl;
import com.zennorel.tagger.discogs.DiscogsProvider;
import com.zennorel.tagger.trial.R;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumNetTest {

	/**
	 * Started before each test and stopped after it.
	 */
	AlbumServer server;

	@Before
	public void setUp() throws Exception {
		// Start holds static state shared by every screen and test, so each test sets the licence
		// flag and editing mode it relies on.
		Start.licensed = true;
		Start.sequentialEditing = false;
		server = new AlbumServer(0, "server secret", Paths.get("stubs/albumserver/catalogue.tsv"));
		RequestSigner.endpoint = server.url();
		RequestSigner.accessKeyId = "test key";
		RequestSigner.seed = "test seed";
		// The secret is encrypted with the same seed the signer is given, so its signatures match
		// what the server expects. One test below swaps in another secret.
		RequestSigner.encryptedSecret = AlbumServer.encrypt("test seed", "server secret");
		DiscogsProvider.baseUrl = server.url();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static AlbumNet albumNet(Intent intent) throws Exception {
		// Both shadows are reset so the later dialog checks see only this activity's dialogs.
		ShadowAlertDialog.reset();
		ShadowDialog.reset();
		AlbumNet albumNet = Robolectric.buildActivity(AlbumNet.class, intent).setup().get();
		// Returns once the adapter has a row or an alert other than the progress dialog shows.
		Fixtures.idleUntil(() -> albumNet.albumAdapter.getCount() > 0 || answered());
		return albumNet;
	}

	/** An alert other than the progress dialog shows. */
	static boolean answered() {
		// ProgressDialog is an AlertDialog, so it is excluded here; otherwise the waiting dialog
		// would count as an answer.
		return ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	static Intent search(String artist, String album, int site) {
		// searchSite carries the id of the radio button that chooses the service.
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AlbumNet.class)
				.putExtra("artist", artist).putExtra("album", album).putExtra("limit", 10).putExtra("searchSite", site);
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static Dialog lookUp(AlbumNet albumNet, int position) throws Exception {
		ShadowAlertDialog.reset();
		ShadowDialog.reset();
		// Clicking the row starts the release lookup. The wait ends on an error alert or on the
		// release dialog, which is recognised by its copy_fields check box.
		albumNet.getListView().performItemClick(null, position, 0);
		Fixtures.idleUntil(() -> answered() || ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.copy_fields) != null);
		return ShadowDialog.getLatestDialog();
	}

	void fetchCoverAndTitle(boolean discogs) throws Exception {
		// The artist and album match the stub catalogue, so the search finds exactly one album.
		File file = Fixtures.mp3(new File(Environment.getExternalStorageDirectory(), "net"), "song.mp3",
				FieldKey.TITLE, "Old", FieldKey.ARTIST, "northern lights", FieldKey.ALBUM, "aurora");
		Edit edit = EditTest.open(file);
		EditTest.click(edit.coverImage, R.id.cover_fetch);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("northern lights", ((EditText) dialog.findViewById(R.id.artist)).getText().toString());
		if (discogs) {
			((RadioGroup) dialog.findViewById(R.id.radio_group)).check(R.id.radio_discogs);
		}
		((Spinner) dialog.findViewById(R.id.limit_search_spinner)).setSelection(1);
		FileNameTagTest.ok(dialog);
		Intent intent = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(25, intent.getIntExtra("limit", 0));

		AlbumNet albumNet = albumNet(intent);
		assertEquals(discogs ? "Albums found on Discogs" : "Albums found on Amazon", albumNet.getTitle().toString());
		assertEquals(1, albumNet.albumAdapter.getCount());
		assertEquals("Aurora", albumNet.albumAdapter.getItem(0).getTitle());

		Dialog release = lookUp(albumNet, 0);
		// The release dialog shows the names as the catalogue holds them, capitalised, unlike the
		// lower-case search text.
		assertEquals("Northern Lights", ((TextView) release.findViewById(R.id.text0)).getText().toString());
		assertEquals("Aurora", ((TextView) release.findViewById(R.id.text1)).getText().toString());
		// covers is static on AlbumNet and gains the release's one cover during the lookup.
		assertEquals(1, AlbumNet.covers.size());
		ListView tracks = (ListView) release.findViewById(R.id.list);
		assertEquals(3, tracks.getAdapter().getCount());
		View row = tracks.getAdapter().getView(0, null, tracks);
		Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
		row.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		// The row must be exactly as tall as its spinner button.
		assertEquals(row.findViewById(R.id.spinner_button).getMeasuredHeight(), row.getMeasuredHeight());
		assertEquals("song.mp3", spinner.getAdapter().getItem(1));
		// Selecting position 0 and then 1 pairs track one with song.mp3. Since it is the only
		// pick, the title turns green.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getAdapter().getView(0, null, spinner), 0, 0);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getAdapter().getView(1, null, spinner), 1, 1);
		assertEquals(Color.GREEN, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
		((CheckBox) release.findViewById(R.id.copy_fields)).setChecked(true);
		((CheckBox) release.findViewById(R.id.copy_artwork)).setChecked(true);
		release.findViewById(R.id.ok).performClick();
		assertTrue(albumNet.isFinishing());

		// The finished AlbumNet's result is handed back to Edit by hand, keyed by the intent that
		// started it. The looper then runs the update.
		shadowOf(edit).receiveResult(intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The chosen track's title, Dawn, replaces Old in the form. The fetched cover stays in
		// fetchedCovers until the save.
		assertEquals("Dawn", edit.titleField.getText().toString());
		assertEquals(1, edit.fetchedCovers.size());
		EditTest.save(edit, R.id.apply);
		assertEquals("Dawn", Fixtures.tag(file).getFirst(FieldKey.TITLE));
		assertEquals(1, Fixtures.tag(file).getArtworkList().size());
	}

	@Test
	public void amazonCoverAndTitleReachTheFile() throws Exception {
		fetchCoverAndTitle(false);
	}

	@Test
	public void discogsCoverAndTitleReachTheFile() throws Exception {
		fetchCoverAndTitle(true);
	}

	@Test
	public void aRecycledRowShowsItsOwnCoverOrNone() throws Exception {
		// Three hits: one has no URL, and the other two point at stub images of different sizes. A
		// single row view is reused for all of them.
		SearchResultImpl none = new SearchResultImpl();
		SearchResultImpl small = new SearchResultImpl();
		small.url = server.url() + "/images/1/75.png";
		SearchResultImpl large = new SearchResultImpl();
		large.url = server.url() + "/images/2/160.png";
		AlbumListAdapter adapter = new AlbumListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(none, small, large)));
		View row = adapter.getView(1, null, null);
		ImageView cover = (ImageView) row.findViewById(R.id.image);
		Fixtures.idleUntil(() -> cover.getDrawable() != null);
		Drawable smallCover = cover.getDrawable();
		// A hit without a URL hides the image.
		adapter.getView(0, row, null);
		assertEquals(View.GONE, cover.getVisibility());
		adapter.getView(2, row, null);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// Switching to a hit whose cover has not loaded clears the old drawable at once, so the
		// row never shows another hit's cover.
		assertNull(cover.getDrawable());
		// The row shows the cached small cover again before the large one arrives.
		adapter.getView(1, row, null);
		// Waits up to 1000 × 5 ms, about five seconds, for a load result to be posted to the main
		// looper, then runs it.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(smallCover, cover.getDrawable());
	}

	@Test
	public void amazonWithoutArtistAndAlbumShowsTheMessage() throws Exception {
		albumNet(search("", "", R.id.radio_amazon));
		assertEquals("Album or artist name need to be specified.", alert());
	}

	@Test
	public void aSearchWithoutMatchShowsTheEmptyResults() throws Exception {
		albumNet(search("nobody", "", R.id.radio_discogs));
		assertEquals("No album matches the search.", alert());
	}

	@Test
	public void aRequestSignedWithAnotherSecretIsRefusedWithTheUrlHidden() throws Exception {
		// A different secret makes the signature fail. The alert must show the 403 status with the
		// URL replaced by [url].
		RequestSigner.encryptedSecret = AlbumServer.encrypt("test seed", "another secret");
		albumNet(search("northern", "", R.id.radio_amazon));
		assertTrue(alert(), alert().contains("403") && alert().contains("[url]") && !alert().contains("http://"));
	}

	@Test
	public void aStoppedServerShowsTheError() throws Exception {
		// Stopped before the search so the connection fails.
		server.stop();
		AlbumNet albumNet = albumNet(search("northern", "", R.id.radio_discogs));
		assertEquals("Error fetching album data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, albumNet.albumAdapter.getCount());
	}

	@Test
	public void aLookupOfAnUnknownItemShowsTheReleaseError() throws Exception {
		AlbumNet albumNet = albumNet(search("ada", "", R.id.radio_amazon));
		SearchResultImpl unknown = new SearchResultImpl();
		// An ASIN the catalogue does not hold, added as a second row so that the lookup at
		// position 1 fails.
		unknown.asin = "99";
		unknown.title = "Gone";
		albumNet.albumAdapter.add(unknown);
		lookUp(albumNet, 1);
		assertEquals("Error fetching release data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		PreferencesTest.assertAbout(albumNet, 1);
	}
}
