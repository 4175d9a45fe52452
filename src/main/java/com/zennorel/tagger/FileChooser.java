/*
 * A list screen for browsing storage, searching for audio files and choosing files for the Edit
 * screen, with mark, rename, delete and open actions. Directory listings and searches run on
 * background threads and post their results to the UI thread through handler, which fills adapter
 * and refreshes the buttons. Normal browsing keeps back/forward history in history and
 * historyIndex. Search mode instead shows one results list, can step into a result's folder and
 * can come back to the results. Chosen files go into the static selectedFiles before Edit is
 * started with request code 1000, and the renames Edit reports are applied to the list on return.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.zennorel.AdManager;
import com.zennorel.tagger.storage.StorageHelper;
import com.zennorel.tagger.trial.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.SupportedFileFormat;

public class FileChooser extends ListActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Used by the home button and as the root of every search; the homeDir preference replaces it
	 * when that names an existing directory.
	 */
	public static File homeDir;
	/**
	 * Sentinel for the up button: browseTo matches its name ".." and moves to the parent of
	 * currentDir instead of resolving this path.
	 */
	public static File upDir = new File("..");
	/**
	 * Static, so every instance shares the last browsed directory; onCreate resets it to external
	 * storage before reading the preference.
	 */
	private static File currentDir = Environment.getExternalStorageDirectory();

	/**
	 * Set just before Edit is started with request code 1000. The process button and a directory's
	 * process item fill it with audio files only.
	 */
	public static List<File> selectedFiles = new ArrayList<File>();

	static {
		try {
			// If canonicalising fails, the raw external storage path is kept.
			currentDir = currentDir.getCanonicalFile();
		} catch (Exception e) {
			// ignore
		}
		homeDir = currentDir;
	}

	/**
	 * The current position is recomputed from currentDir after each listing. Entries past it are
	 * dropped unless the listing came from back or forward.
	 */
	private LinkedList<File> history = new LinkedList<File>();
	private int historyIndex;

	private boolean searchMode;
	private List<File> searchResults;
	private boolean searchBrowsing;
	private String searchText;
	private boolean hasSearchText;
	/**
	 * Set by the search dialog's cancel listener on the UI thread and read by the search thread
	 * between entries, hence volatile.
	 */
	private volatile boolean searchCancelled;

	/**
	 * Package-private so DeleteTask can remove deleted rows.
	 */
	ArrayAdapter<File> adapter;

	private AndroidApp app;

	private Button backButton;
	private Button forwardButton;
	private Button homeButton;
	private Button processButton;
	private Button upButton;

	/**
	 * Created with the activity on the main thread, so runnables posted by the listing, search and
	 * delete threads run there.
	 */
	Handler handler = new Handler();

	private ProgressDialog searchProgressDialog;
	private ProgressDialog listingProgressDialog;

	private InterstitialAd interstitialAd;
	private AdView adView;
	private AdLayout amazonAdView;

	/**
	 * Also used by DeleteTask for deletes on removable storage.
	 */
	StorageHelper fileOps;

	/**
	 * Directories sort before files. Within a kind the order follows Start.sortOrder; equal sizes
	 * or dates and an unknown order return 0, which keeps the listed order because
	 * Collections.sort is stable. Every call reads the file system, so callers wrap sorting in a
	 * catch.
	 */
	public static Comparator<File> fc = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			File o1 = lhs;
			File o2 = rhs;
			int res;
			if ((o1.isDirectory() && o2.isFile())) {
				res = -1;
			} else if ((o1.isFile() && o2.isDirectory())) {
				res = 1;
			} else {
				if (Start.sortOrder == Start.SORT_BY_NAME) {
					res = o1.getName().compareToIgnoreCase(o2.getName());
				} else if (Start.sortOrder == Start.SORT_BY_SIZE) {
					// Ascending order: a 10-byte file against a 20-byte one gives -1, so smaller
					// files come first. The date branch likewise puts older files first.
					if (o1.length() > o2.length()) {
						res = 1;
					} else {
						res = (o1.length() < o2.length()) ? -1 : 0;
					}
				} else if (Start.sortOrder == Start.SORT_BY_DATE) {
					if (o1.lastModified() > o2.lastModified()) {
						res = 1;
					} else {
						res = (o1.lastModified() < o2.lastModified()) ? -1 : 0;
					}
				} else {
					return 0;
				}
			}
			return res;
		}
	};

	/**
	 * Keeps files whose lower-cased name ends in "." plus a supported suffix. Each directory is
	 * replaced by the audio files directly inside it, one level deep, so its subdirectories are
	 * not entered.
	 */
	private static List<File> filterAudioFiles(List<File> files) {
		List<File> results = new ArrayList<File>();

		for (File f : files) {
			if (f.isFile()) {
				for (SupportedFileFormat ff : SupportedFileFormat.values()) {
					if (f.getName().toLowerCase().endsWith("."+ff.getFilesuffix())) {
						results.add(f);
					}
				}
			} else {
				results.addAll(listAudioFiles(f));
			}
		}

		return results;
	}

	/**
	 * Like listChildren, but non-audio files are dropped; every directory is kept so the user can
	 * still navigate into it.
	 */
	private static List<File> listAudioOrDirs(File dir) {
		List<File> children = listChildren(dir);
		List<File> results = new ArrayList<File>();

		for (File f : children) {
			if (f.isFile()) {
				for (SupportedFileFormat ff : SupportedFileFormat.values()) {
					if (f.getName().toLowerCase().endsWith("."+ff.getFilesuffix())) {
						results.add(f);
					}
				}
			} else {
				results.add(f);
			}
		}
		return results;
	}

	/**
	 * Clearing searchBrowsing disables the back button in search mode while the results list
	 * itself is shown.
	 */
	private void showSearchResults(List<File> results) {
		searchBrowsing = false;
		getListView().clearChoices();
		adapter.clear();
		for (File file : results) {
			adapter.add(file);
		}
		adapter.notifyDataSetChanged();

		setTitle(getString(R.string.label_search_results, Integer.valueOf(results.size()).toString()));
		updateButtons();
	}

	/**
	 * DeleteTask dismisses this indeterminate dialog when deletion ends and updates the list there
	 * as well.
	 */
	private void deleteFiles(List<File> files) {
		String message = "";
		if (files.size() == 1) {
			message = getString(R.string.message_deleting_file, files.get(0).getName());
		} else {
			message = getString(R.string.message_deleting_files);
		}

		ProgressDialog pd = ProgressDialog.show(FileChooser.this, "", message, true);
		Thread workerThread = new Thread(new DeleteTask(this, files, pd));
		workerThread.start();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (AndroidApp) getApplicationContext();
		fileOps = new StorageHelper(app);

		setContentView(R.layout.chooser);
		registerForContextMenu(getListView());

		// Reset on each creation because currentDir is static and may still hold a directory from
		// an earlier instance.
		try {
			currentDir = Environment.getExternalStorageDirectory().getCanonicalFile();
		} catch (Exception e) {
		}

		// Removed again in onDestroy; while this screen is open it keeps homeDir current.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);
		// A stored path that no longer exists or is not a directory is ignored, leaving currentDir
		// at external storage and homeDir as it was.
		String dir = sp.getString("homeDir", currentDir.getAbsolutePath());
		File f = new File(dir);
		if (f.exists() && f.isDirectory()) {
			currentDir = f;
			homeDir = f;
		}

		final Intent intent = getIntent();
		searchMode = intent.getBooleanExtra("search", false);
		searchText = intent.getStringExtra("searchText");
		// Decides whether the search collects matching files or only the directories that hold
		// audio files.
		hasSearchText = (searchMode && searchText != null && searchText.length() > 0);

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		adapter = new FileListAdapter(this, new ArrayList<File>());
		setListAdapter(adapter);

		processButton = (Button) findViewById(R.id.chooser_process);
		// Disabled until updateButtons finds a checked row; the other buttons likewise wait for
		// the first listing or search result.
		processButton.setEnabled(false);
		processButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked directories expand to their audio files. If nothing audio remains, a
				// message is shown and Edit is not started.
				selectedFiles = filterAudioFiles(getCheckedFiles());
				if (selectedFiles.size() == 0) {
					Toast.makeText(FileChooser.this, R.string.message_selection_empty, Toast.LENGTH_LONG).show();
				} else {
					// Choices are cleared before Edit opens, so the selection is not carried back
					// when the user returns.
					getListView().clearChoices();
					adapter.notifyDataSetChanged();
					updateButtons();
					final Intent intent = new Intent(FileChooser.this, Edit.class);
					startActivityForResult(intent, 1000);
				}
			}
		});

		backButton = (Button) findViewById(R.id.chooser_back);
		backButton.setEnabled(false);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In search mode, back only leaves a folder opened from the results. On the
				// results list the button is disabled, so onBackPressed finishes the screen.
				if (searchMode) {
					if (searchBrowsing) {
						showSearchResults(searchResults);
					}
				} else {
					File dir;
					try {
						// At the first entry the index becomes -1, and when currentDir is missing
						// from history it becomes -2. Either way get throws and the press is
						// ignored.
						dir = history.get(history.indexOf(currentDir) - 1);
						browseTo(dir, true, false);
					} catch (IndexOutOfBoundsException e) {
					}
				}
			}
		});

		forwardButton = (Button) findViewById(R.id.chooser_forward);
		forwardButton.setEnabled(false);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File dir;
				try {
					// At the last entry the index equals the size, so get throws and the press is
					// ignored.
					dir = history.get(history.indexOf(currentDir) + 1);
					browseTo(dir, true, false);
				} catch (IndexOutOfBoundsException e) {
				}
			}
		});

		homeButton = (Button) findViewById(R.id.chooser_home);
		homeButton.setEnabled(false);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browseTo(homeDir, false, false);
			}
		});

		upButton = (Button) findViewById(R.id.chooser_up);
		upButton.setEnabled(false);
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browseTo(upDir, false, false);
			}
		});

		// Nothing is listed until the search thread finishes. Dialog 0 is cancelable, and
		// cancelling ends the walk early with partial results.
		if (searchMode) {
			showDialog(0);

			new Thread() {
				@Override
				public void run() {
					// searchCancelled is cleared only after the walk, so a cancel during the walk
					// is seen by searchFiles and the next search starts uncancelled.
					final List<File> results = searchFiles(homeDir, new SearchFilter(FileChooser.this, searchText));
					searchCancelled = false;
					try {
						Collections.sort(results, fc);
					} catch (Throwable t) {
						// leave the list unsorted if sorting fails
					}
					// Kept as a separate list so the back button can show these results again
					// after a folder has been browsed.
					searchResults = new ArrayList<File>(results);

					// Nothing is posted once the screen is finishing, so no dialog or list update
					// reaches a closing activity.
					if (!isFinishing()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// With no results there is nothing to show, so both OK and cancel
								// close this screen.
								if (results.isEmpty()) {
									if (searchProgressDialog.isShowing()) {
										dismissDialog(0);
									}

									AlertDialog.Builder builder =
											new AlertDialog.Builder(FileChooser.this)
											.setTitle(R.string.message_searching_no_results_title)
											.setMessage(R.string.message_searching_no_results);
									builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									});
									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface arg0) {
											finish();
										}
									});
									builder.show();
								} else {
									showSearchResults(results);

									if (searchProgressDialog.isShowing()) {
										dismissDialog(0);
									}
								}
							}
						});
					}
				}
			}.start();
		} else {
			browseTo(currentDir, false, false);
		}

		if (!Start.initialized) {
			Start.init(this);
		}
		updateAds();
	}

	private void updateAds() {
		AdManager.setupBannerAds(this);
		// The interstitial is created once and then reused on configuration changes. Turning ads
		// off drops it, which makes onActivityResult skip it.
		if (Start.adsEnabled && !Start.adsRemoved) {
			if (interstitialAd == null) {
				interstitialAd = AdManager.createInterstitialAd(this);
			}
			adView = (AdView) findViewById(R.id.adView);
			amazonAdView = (AdLayout) findViewById(R.id.amazonAdView);
		} else {
			interstitialAd = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateAds();
	}

	@Override
	public void onBackPressed() {
		// Mirrors the back button when it is enabled (history or return to results); otherwise the
		// screen closes.
		if (backButton.isEnabled()) {
			backButton.performClick();
		} else {
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids match the showDialog calls: 0 for search progress, 1 for directory listing. The
		// dialogs are kept in fields so posted runnables can check isShowing before dismissing.
		if (id == 0) {
			searchProgressDialog = new ProgressDialog(this);
			searchProgressDialog.setTitle(R.string.message_searching_audio_title);
			searchProgressDialog.setMessage(getString(R.string.message_searching_audio));
			searchProgressDialog.setIndeterminate(true);
			searchProgressDialog.setCancelable(true);
			searchProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					searchCancelled = true;
				}
			});
			return searchProgressDialog;
		} else if (id == 1) {
			listingProgressDialog = new ProgressDialog(this);
			listingProgressDialog.setTitle(R.string.message_listing_audio_title);
			listingProgressDialog.setMessage(getString(R.string.message_listing_audio));
			listingProgressDialog.setIndeterminate(true);
			// Not cancelable, because the listing thread has no cancel check and always posts its
			// result.
			listingProgressDialog.setCancelable(false);
			return listingProgressDialog;
		}
		return null;
	}

	/**
	 * Only direct children that are files with a supported audio suffix; directories are skipped,
	 * so nested folders are not searched.
	 */
	private static List<File> listAudioFiles(File f) {
		List<File> children = listChildren(f);
		List<File> results = new ArrayList<File>();

		for (File candidate : children) {
			if (candidate.isFile()) {
				for (SupportedFileFormat ff : SupportedFileFormat.values()) {
					if (candidate.getName().toLowerCase().endsWith("."+ff.getFilesuffix())) {
						results.add(candidate);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Depth-first walk below dir. With search text, each matching entry is collected. Without it,
	 * each directory holding a match is collected once. Example: two matching files in /a add /a
	 * once, and a match in /a/b adds /a/b through the recursive call.
	 */
	private List<File> searchFiles(File dir, FilenameFilter filter) {
		List<File> results = new ArrayList<File>();
		File[] children = null;
		try {
			// An unreadable directory gives null or throws; either way it contributes nothing.
			children = dir.listFiles();
		} catch (Throwable t) {
		}
		if (children != null) {
			for (File candidate : children) {
				// A cancel returns what was found so far; the callers still sort and show it.
				if (searchCancelled) {
					return results;
				}

				if (filter.accept(dir, candidate.getName())) {
					if (hasSearchText) {
						results.add(candidate);
					} else {
						// The contains check stops dir being added once per matching file.
						if (!results.contains(dir)) {
							results.add(dir);
						}
					}
				}

				if (candidate.isDirectory()) {
					results.addAll(searchFiles(candidate, filter));
				}
			}
		}
		return results;
	}

	/**
	 * Never returns null: a non-directory or unreadable directory gives an empty list, and "." and
	 * ".." entries are left out.
	 */
	private static ArrayList<File> listChildren(File dir) {
		ArrayList<File> ret = new ArrayList<File>();

		if (dir.isDirectory()) {
			File[] contents = null;
			try {
				contents = dir.listFiles();
			} catch (Throwable t){
			}

			if (contents != null) {
				for (File file : contents) {
					if (file.getName().equals(".") || file.getName().equals("..")) {
						continue;
					}
					ret.add(file);
				}
			}
		}

		return ret;
	}

	private void openDirectoryInSearch(File parentDir) {
		if (parentDir.isDirectory()) {
			// Set before browseTo so updateButtons enables back, which returns to the results.
			searchBrowsing = true;
			// Only that folder's audio files are listed, without subdirectories.
			browseTo(parentDir, false, true);
		}
	}

	private void browseTo(final File f, final boolean keepForward, final boolean audioFilesOnly) {
		File target = f;
		// A null target re-lists the current directory.
		if(target == null) {
			target = currentDir;
		}

		if (target.isDirectory()) {
			try {
				// The up sentinel moves to the parent of currentDir, not of the sentinel path. At
				// the root, nothing changes and a toast is shown.
				if (target.getName().equals("..")) {
					if (currentDir.getParentFile() == null) {
						Toast.makeText(this, "top level reached", Toast.LENGTH_SHORT).show();
						return;
					}
					currentDir = currentDir.getParentFile().getCanonicalFile();
				} else {
					currentDir = target.getCanonicalFile();
				}
			} catch (Exception e) {
				currentDir = target;
			}
			final File temp = target;

			// Choices and rows are cleared at once on the UI thread, so the old listing disappears
			// while the new one is read.
			getListView().clearChoices();
			adapter.clear();

			showDialog(1);

			new Thread("Listing Thread") {
				@Override
				public void run() {
					List<File> children;
					// The audio-only branch lists temp, the path as passed; the other branches
					// list the canonical currentDir.
					if (audioFilesOnly) {
						children = listAudioFiles(temp);
					} else if (Start.browseAudioDirs) {
						children = listAudioOrDirs(currentDir);
					} else {
						children = listChildren(currentDir);
					}

					try {
						java.util.Collections.sort(children, fc);
					} catch (Throwable t) {
						// leave the list unsorted if sorting fails
					}

					final List<File> list = children;
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (File child : list) {
								adapter.add(child);
							}
							adapter.notifyDataSetChanged();

							setTitle(currentDir.getAbsolutePath());

							// Example: history is [A, B, C] with B current (index 1). Opening D
							// inserts it after B, giving [A, B, D, C] and index 2. With
							// keepForward false, the loop then drops C, leaving [A, B, D]. Back
							// and forward find their directory already present, so only the index
							// moves.
							if (!history.contains(currentDir)) {
								if (history.size() > historyIndex) {
									history.add(historyIndex + 1, currentDir);
								} else {
									history.add(currentDir);
								}
							}
							historyIndex = history.indexOf(currentDir);
							// Also runs when currentDir was already in history, so opening an
							// earlier directory normally drops everything after it.
							if (!keepForward) {
								while (!history.getLast().equals(currentDir)) {
									history.removeLast();
								}
							}
							updateButtons();
							// Dialog 1 was created by the showDialog call above, so this field is
							// set by the time this runs.
							if (listingProgressDialog.isShowing()) {
								dismissDialog(1);
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Called after each listing and each check change. Up, forward and home are disabled in search
	 * mode. Back follows history when browsing and searchBrowsing when searching.
	 */
	public void updateButtons() {
		upButton.setEnabled(!searchMode && currentDir.getParent() != null);
		if (!searchMode) {
			// Back is enabled unless currentDir is the first history entry; forward is enabled
			// unless it is the last.
			backButton.setEnabled(!history.isEmpty() && !history.getFirst().equals(currentDir));
		} else {
			backButton.setEnabled(searchBrowsing);
		}
		forwardButton.setEnabled(!searchMode && !history.isEmpty() && !history.getLast().equals(currentDir));
		processButton.setEnabled(getCheckedFiles().size() > 0);
		homeButton.setEnabled(!searchMode && !currentDir.equals(homeDir));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final File selected = (File) getListView().getItemAtPosition(menuInfo.position);
		// Ids are those added in onCreateContextMenu. The options menu reuses the same numbers for
		// other actions, handled in onOptionsItemSelected.
		switch (item.getItemId()) {
		case 0:
			getListView().setItemChecked(menuInfo.position, false);
			updateButtons();
			break;
		case 1:
			getListView().setItemChecked(menuInfo.position, true);
			updateButtons();

			break;
		case 3:
			// A directory is processed as the audio files directly inside it. If it has none, a
			// message is shown instead of opening Edit.
			if (selected.isDirectory() && listAudioFiles(selected).size() == 0) {
				Toast.makeText(FileChooser.this, R.string.message_directory_empty, Toast.LENGTH_LONG).show();
			} else {
				if (selected.isDirectory()) {
					selectedFiles = listAudioFiles(selected);
				} else {
					// Arrays.asList gives a fixed-size list holding only this file.
					selectedFiles = Arrays.asList(
							new File[] {
								selected
							});
				}
				getListView().clearChoices();
				adapter.notifyDataSetChanged();
				updateButtons();

				final Intent intent = new Intent(FileChooser.this, Edit.class);
				startActivityForResult(intent, 1000);
			}
			return true;
		case 4: {
			String message = getString(R.string.message_deleting_file_confirm, selected.getName());

			AlertDialog.Builder builder = new AlertDialog.Builder(FileChooser.this)
			.setTitle(R.string.message_deleting_file_title)
			.setMessage(message);

			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uses the same worker-thread delete as the options menu.
					deleteFiles(Arrays.asList(new File[] { selected }));
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
			return true;
		}
		case 5: {

			int message = selected.isDirectory()? R.string.message_rename_input_dir : R.string.message_rename_input_file;

			AlertDialog.Builder builder = new AlertDialog.Builder(FileChooser.this)
			.setTitle(R.string.message_rename_input_title)
			.setMessage(message);

			final EditText input = new EditText(FileChooser.this);
			input.setSingleLine();
			input.setText(selected.getName());
			builder.setView(input);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String enteredName = input.getText().toString();
					renameFile(selected, enteredName);
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
			break;
		}
		case 6: {
			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);

			MimeTypeMap mtm = MimeTypeMap.getSingleton();
			String ext = MediaUtils.getExtension(selected.getName());
			if (mtm.hasExtension(ext)) {
				i.setDataAndType(Uri.fromFile(selected), mtm.getMimeTypeFromExtension(ext));
			} else {
				i.setDataAndType(Uri.fromFile(selected), "*/*");
			}
			startActivity(i);
			return true;
		}
		case 8:
			// Opens the folder of a search hit showing its audio files; back then returns to the
			// results.
			openDirectoryInSearch(selected.getParentFile());
			return true;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		File selected = (File) getListView().getItemAtPosition(acmi.position);
		// The ".." sentinel row gets no menu.
		if (selected.getName().equals("..")) {
			return;
		}

		int order = 0;
		menu.add(0, 3, order++, R.string.cmenu_process);
		// Offered only on the results list of a text search, whose rows come from many folders.
		if (hasSearchText && !searchBrowsing) {
			menu.add(0, 8, order++, R.string.cmenu_go_to_parent);
		}

		if (selected.isFile()) {
			menu.add(0, 6, order++, R.string.cmenu_open);
		}

		if (getListView().isItemChecked(acmi.position)) {
			menu.add(0, 0, order++, R.string.cmenu_unmark);
		} else {
			menu.add(0, 1, order++, R.string.cmenu_mark);
		}
		menu.add(0, 5, order++, R.string.cmenu_rename);
		menu.add(0, 4, order++, R.string.cmenu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids differ from the display order; onOptionsItemSelected switches on the ids.
		menu.add(0, 6, 0, R.string.menu_select_all).setIcon(R.drawable.ic_menu_mark);
		menu.add(0, 1, 1, R.string.menu_rename).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 2, 2, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 3, 3, R.string.menu_refresh).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, 5, 4, R.string.pref_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 4, 5, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int menuId = item.getItemId();

		// Read once before the switch, so the delete dialog acts on the rows that were checked
		// when the menu item was chosen.
		final List<File> checkedFiles = getCheckedFiles();
		switch(menuId) {
		case 1:
			// Rename needs exactly one checked row; with more rows or none, only a message is
			// shown.
			if (checkedFiles.size() > 1) {
				Toast.makeText(this, R.string.message_rename_warning, Toast.LENGTH_LONG).show();
			} else if (checkedFiles.size() == 1) {
				final File selected = checkedFiles.get(0);
				int message = selected.isDirectory()? R.string.message_rename_input_dir : R.string.message_rename_input_file;

				AlertDialog.Builder builder = new AlertDialog.Builder(FileChooser.this)
				.setTitle(R.string.message_rename_input_title)
				.setMessage(message);

				final EditText input = new EditText(FileChooser.this);
				input.setSingleLine();
				input.setText(selected.getName());
				builder.setView(input);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String enteredName = input.getText().toString();
						renameFile(selected, enteredName);
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.show();
			} else {
				Toast.makeText(FileChooser.this, R.string.message_rename_select_something, Toast.LENGTH_LONG).show();
			}
			break;

		case 2:
			if (checkedFiles.size() > 0) {
				String message;
				if (checkedFiles.size() == 1) {
					message = getString(R.string.message_deleting_file_confirm, checkedFiles.get(0).getName());
				} else {
					message = getString(R.string.message_deleting_files_confirm);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(FileChooser.this)
				.setTitle(R.string.message_deleting_file_title)
				.setMessage(message);

				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteFiles(checkedFiles);
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.show();
			} else {
				Toast.makeText(FileChooser.this, R.string.message_deleting_select_something, Toast.LENGTH_LONG).show();
			}
			break;

		case 3:
			// In search mode, refresh reruns the search from homeDir. Unlike the first search, an
			// empty result just shows an empty list.
			if (searchMode) {
				showDialog(0);

				new Thread() {
					@Override
					public void run() {
						final List<File> results = searchFiles(homeDir, new SearchFilter(FileChooser.this, searchText));
						searchCancelled = false;
						try {
							Collections.sort(results, fc);
						} catch (Throwable t) {
							// leave the list unsorted if sorting fails
						}
						searchResults = new ArrayList<File>(results);

						if (!isFinishing()) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showSearchResults(results);

									if (searchProgressDialog.isShowing()) {
										dismissDialog(0);
									}
								}
							});
						}
					}
				}.start();
			} else {
				// keepForward is false, so a refresh also drops forward history past the current
				// directory.
				browseTo(currentDir, false, false);
			}
			break;
		case 4:
			Start.showAbout(this);
			break;
		case 5:
			Intent intent = new Intent(FileChooser.this, Preferences.class);
			startActivityForResult(intent, 1001);
			break;
		case 6:
			ListView l = getListView();
			// Checks all files when fewer than half of all rows are checked; otherwise unchecks
			// them. Directories count toward the half but never change. Example: 7 rows give 7 / 2
			// = 3, so 2 checked rows means check all and 3 means uncheck all.
			boolean check = getCheckedFiles().size() < getListAdapter().getCount() / 2;
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				File f = (File) l.getItemAtPosition(i);
				if (f.isFile()) {
					l.setItemChecked(i, check);
				}
			}
			updateButtons();
			break;
		}

		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = (File) l.getItemAtPosition(position);
		// In multiple-choice mode a tap also toggles the row's check, so a directory is unchecked
		// before navigating.
		if (file.isDirectory()) {
			l.setItemChecked(position, false);
			if (searchMode) {
				openDirectoryInSearch(file);
			} else {
				browseTo(file, false, false);
			}
		} else {
			// The list view has already toggled this file's check; only the button states need
			// refreshing.
			l.setItemChecked(position, l.isItemChecked(position));
			updateButtons();
		}
	}

	private List<File> getCheckedFiles() {
		List<File> checkedFiles = new ArrayList<File>();
		ListAdapter listAdapter = getListView().getAdapter();
		// The sparse array can keep false entries for rows checked and then unchecked, so only
		// true values are taken.
		SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
		for (int i = 0; i < checkedPositions.size(); i++) {
			if (checkedPositions.valueAt(i)) {
				checkedFiles.add((File) listAdapter.getItem(checkedPositions.keyAt(i)));
			}
		}
		return checkedFiles;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			// Returning from preferences sometimes shows a loaded interstitial; one not yet loaded
			// is loaded for a later return.
			if (interstitialAd != null && interstitialAd.isLoaded() && MediaUtils.randomChance()) {
				interstitialAd.show();
			} else if (interstitialAd != null && !interstitialAd.isLoaded()) {
				AdManager.loadInterstitialAd(interstitialAd);
			}
		} else if (requestCode == 1000) {
			// Edit.renamedFiles maps old files to new ones. Each new file takes the old row by
			// inserting it at the old index before removing the old entry. searchResults is
			// patched the same way, so going back to the results shows the new names.
			for (Map.Entry<File, File> entry : Edit.renamedFiles.entrySet()) {
				int index = ((ArrayAdapter<File>) adapter).getPosition(entry.getKey());
				if (index >= 0) {
					((ArrayAdapter<File>) adapter).insert(entry.getValue(), index);
					((ArrayAdapter<File>) adapter).remove(entry.getKey());
				}
				if (searchResults != null) {
					int searchIndex = searchResults.indexOf(entry.getKey());
					if (searchIndex >= 0) {
						searchResults.remove(searchIndex);
						searchResults.add(searchIndex, entry.getValue());
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		if (amazonAdView != null) {
			amazonAdView.destroy();
		}
		try {
			// Pairs with the registration in onCreate; a failure here is ignored so the destroy
			// still completes.
			PreferenceManager.getDefaultSharedPreferences(FileChooser.this).unregisterOnSharedPreferenceChangeListener(this);
		} catch (Throwable t){
			// ignore
		}
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only an existing directory replaces homeDir. The current listing stays put and only the
		// home button state is refreshed.
		if (key != null && key.equals("homeDir")) {
			String dir = sharedPreferences.getString("homeDir", null);
			if (dir != null) {
				File f = new File(dir);
				if (f.isDirectory() && f.exists()) {
					homeDir = f;
					updateButtons();
				}
			}
		}
	}

	private void renameFile(File f, String enteredName) {
		final String successMessage, failMessage, failExistsMessage;
		final boolean ok;

		// An unchanged name is reported without touching the file.
		if (f.getName().equals(enteredName)) {
			Toast.makeText(FileChooser.this, R.string.message_rename_same_names, Toast.LENGTH_LONG).show();
			return;
		}
		final String oldFileName = f.getName();
		if (f.isDirectory()) {
			successMessage = getString(R.string.message_renaming_dir_success, oldFileName);
			failMessage = getString(R.string.message_renaming_dir_failed, oldFileName);
			failExistsMessage = getString(R.string.message_renaming_dir_failed_exist, oldFileName);
		} else {
			successMessage = getString(R.string.message_renaming_file_success, oldFileName);
			failMessage = getString(R.string.message_renaming_file_failed, oldFileName);
			failExistsMessage = getString(R.string.message_renaming_file_failed_exist, oldFileName);
		}

		// The new name stays in the same parent directory.
		File destFile = new File(f.getParentFile(), enteredName);
		try {
			ok = renameOrCopy(f, destFile);
		} catch (Exception e) {
			Toast.makeText(FileChooser.this, failExistsMessage, Toast.LENGTH_LONG).show();
			return;
		}
		String successOrFailMessage;
		if (ok) {
			successOrFailMessage = successMessage;
		} else {
			successOrFailMessage = failMessage;
		}
		Toast.makeText(FileChooser.this, successOrFailMessage, Toast.LENGTH_LONG).show();

		if (ok) {
			// Inserting before removing keeps the renamed row where the old one was.
			int index = adapter.getPosition(f);
			adapter.insert(destFile, index);
			adapter.remove(f);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * On removable storage under Lollipop or later, a failed plain rename is retried as a
	 * StorageHelper copy followed by deleting the source; that counts only if both succeed.
	 * Anything still failing gets one more plain renameTo, which for all other files is the only
	 * attempt.
	 */
	private boolean renameOrCopy(File src, File dest) throws FileNotFoundException {
		boolean ok = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageHelper.isRemovable(src)) {
			 ok = src.renameTo(dest);
			 if (!ok) {
				 // fall back to copy and delete on removable storage
				 ok = fileOps.copyFile(src, dest);
				 if (ok) {
					 ok = fileOps.deleteFile(src);
				 }
			 }
		}

		if (!ok) {
			ok = src.renameTo(dest);
		}

		return ok;
	}
}
