/*
 * Robolectric tests of rules used by the file chooser: the shared comparator that orders the list,
 * the search filter, the delete task and the rows drawn by FileListAdapter. Some tests open a
 * FileChooser through FileChooserTest.open only to get a context and list view, and files are made
 * with FileChooserTest.write.
 */
package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileChooserRulesTest {

	@Test
	public void comparatorPutsFoldersFirstThenFollowsTheSortOrder() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "order");
		File folder = new File(dir, "z");
		folder.mkdirs();
		File small = new File(dir, "B.mp3");
		File big = new File(dir, "a.mp3");
		FileChooserTest.write(small, 10, 2000);
		FileChooserTest.write(big, 20, 1000);
		// Start.sortOrder is static and read by the shared comparator FileChooser.fc, so each step
		// sets it and the test restores name order at the end.
		Start.sortOrder = Start.SORT_BY_NAME;
		// A folder sorts before a file in both argument orders.
		assertTrue(FileChooser.fc.compare(folder, big) < 0);
		assertTrue(FileChooser.fc.compare(big, folder) > 0);
		// Name order ignores case here: a.mp3 comes before B.mp3, although B sorts before a by
		// plain character code.
		assertTrue(FileChooser.fc.compare(big, small) < 0);
		Start.sortOrder = Start.SORT_BY_SIZE;
		// Size order is ascending, 10 bytes before 20; date order below puts the file modified at
		// 1000 s before the one at 2000 s.
		assertTrue(FileChooser.fc.compare(small, big) < 0);
		Start.sortOrder = Start.SORT_BY_DATE;
		assertTrue(FileChooser.fc.compare(big, small) < 0);
		// An unknown sort order compares these two files as equal.
		Start.sortOrder = -1;
		assertEquals(0, FileChooser.fc.compare(big, small));
		Start.sortOrder = Start.SORT_BY_NAME;
	}

	@Test
	public void searchFilterIgnoresCaseNeedsADotAndAnAudioSuffixAndTakesAllWithoutText() {
		File dir = new File("/");
		// Matching ignores case, so SONG finds my song.mp3, while a .txt suffix or a name with no
		// dot is refused.
		assertTrue(new SearchFilter(null, "SONG").accept(dir, "my song.mp3"));
		assertFalse(new SearchFilter(null, "song").accept(dir, "my song.txt"));
		assertFalse(new SearchFilter(null, "song").accept(dir, "songs of opera"));
		assertFalse(new SearchFilter(null, "other").accept(dir, "my song.mp3"));
		// Empty or null text accepts any audio name, upper-case suffix included.
		assertTrue(new SearchFilter(null, "").accept(dir, "x.FLAC"));
		assertTrue(new SearchFilter(null, null).accept(dir, "x.ogg"));
	}

	@Test
	public void deleteTaskDeletesRecursivelyAndReportsAFailure() throws Exception {
		File home = Environment.getExternalStorageDirectory();
		FileChooserTest.write(new File(home, "gone/deep/x.mp3"), 10, 1);
		FileChooser chooser = FileChooserTest.open(new Intent());
		Fixtures.idleUntil(() -> chooser.adapter.getCount() > 0);
		File gone = chooser.adapter.getItem(0);
		// The task is run directly on the test thread with a new progress dialog, and its toast is
		// awaited afterwards.
		new DeleteTask(chooser, Arrays.asList(gone), new ProgressDialog(chooser)).run();
		Fixtures.idleUntil(() -> "Deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(gone.exists());
		// getPosition gives -1 for an entry not in the adapter, so 0 here means the deleted entry
		// was taken out of the list.
		assertEquals(0, chooser.adapter.getPosition(gone) + 1);

		File missing = new File(home, "missing");
		// A file that does not exist is added to the list, so its failed delete can be seen to
		// leave the entry in place.
		chooser.adapter.add(missing);
		new DeleteTask(chooser, Arrays.asList(missing), new ProgressDialog(chooser)).run();
		Fixtures.idleUntil(() -> "Deleting failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(chooser.adapter.getPosition(missing) >= 0);
	}

	@Test
	public void rowsShowTheIconOfTheExtensionAndSizesOfFilesOnly() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "rows");
		FileChooserTest.write(new File(dir, "a.MP3"), 1536, 1);
		FileChooserTest.write(new File(dir, "b.txt"), 10, 1);
		FileChooserTest.write(new File(dir, "c.xyz"), 10, 1);
		new File(dir, "d").mkdirs();
		FileChooser chooser = FileChooserTest.open(new Intent());
		FileListAdapter adapter = new FileListAdapter(chooser, Arrays.asList(new File(dir, "a.MP3"), new File(dir, "b.txt"),
				new File(dir, "c.xyz"), new File(dir, "d")));
		// Expected left icon and size text for each of the four rows, in adapter order; the folder
		// shows no size.
		int[] icons = { R.drawable.mime_audio, R.drawable.mime_txt, R.drawable.unknown, R.drawable.folder };
		String[] sizes = { "1.50 KB", "10.00 B", "10.00 B", "" };
		for (int i = 0; i < 4; i++) {
			LinearLayout row = (LinearLayout) adapter.getView(i, null, chooser.getListView());
			TextView title = (TextView) row.findViewById(R.id.listrow_text1);
			// The icon is the title's first compound drawable, checked by the resource it was
			// created from.
			assertEquals(icons[i], shadowOf(title.getCompoundDrawables()[0]).getCreatedFromResId());
			assertEquals(sizes[i], ((CheckedTextView) row.findViewById(R.id.listrow_text2)).getText().toString());
			// The dummy text view is visible only on the folder row.
			assertEquals(i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.dummy_text).getVisibility());
		}
	}
}
