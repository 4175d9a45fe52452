package com.zennorel.tagger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.zennorel.AdManager;
import com.zennorel.tagger.storage.StorageHelper;
import com.zennorel.tagger.trial.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.datatype.Artwork;
import org.jaudiotagger.tag.id3.AbstractTag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.reference.GenreTypes;
import org.jaudiotagger.tag.reference.PictureTypes;

/**
 * Holds screen state shared between the main thread and the worker threads started for loading,
 * saving, renaming and picture decoding; the static maps savedTags and renamedFiles outlive an
 * instance and are emptied in onCreate.
 */
public class Edit extends TabActivity {
	
	/**
	 * Shows the file name in single mode and the parent folder in multiple mode; in sequential
	 * mode it collapses and fileSpinner lists the loaded paths instead.
	 */
	TextView fileNameView;
	Spinner fileSpinner;
	/**
	 * Each tag field is paired with a spinner. In multiple mode the spinner offers <keep>, <blank>
	 * and the distinct values found in the files, and picking one copies it into the field; in
	 * single and sequential mode only the genre spinner is used.
	 */
	TextView titleField;
	Spinner titleSpinner;
	TextView artistField;
	Spinner artistSpinner;
	TextView albumField;
	Spinner albumSpinner;
	TextView yearField;
	Spinner yearSpinner;
	TextView trackField;
	Spinner trackSpinner;
	TextView genreField;
	Spinner genreSpinner;
	TextView commentField;
	Spinner commentSpinner;
	TextView discNumberField;
	Spinner discNumberSpinner;
	TextView composerField;
	Spinner composerSpinner;
	TextView albumArtistField;
	Spinner albumArtistSpinner;
	/**
	 * The artwork tab shows the thumbnail of selectedCover with its CoverInfo text, or
	 * defaultCover with the no-artwork label when nothing is selected.
	 */
	TextView coverLabel;
	ImageView coverImage;
	/**
	 * Set by the tab content factory when the Common tab is created; onCreate looks up views in
	 * all three right after the tabs are added, so they must be non-null by then.
	 */
	private LinearLayout commonTab;
	private LinearLayout extraTab;
	private LinearLayout artworkTab;
	
	/**
	 * Their states are mirrored into removeAllArtwork and copyArtwork, which applyFields reads
	 * while saving.
	 */
	CheckBox removeArtworkCheck;
	CheckBox copyArtworkCheck;

	private Button nextButton;
	private Button previousButton;
	private Button addButton;
	private Button removeButton;
	private Button fetchButton;
	/**
	 * Filled from the audio header by showTag; made invisible in multiple mode, where no single
	 * header applies.
	 */
	TextView formatView;
	TextView encodingView;
	TextView sampleRateView;
	TextView trackLengthView;
	TextView bitRateView;
	TextView channelsView;
	
	/**
	 * One dialog shared by loading, saving, renaming and picture decoding; cancelling it sets
	 * cancelled, which the worker loops check between files.
	 */
	ProgressDialog progressDialog;
	/**
	 * Created with the activity on the main thread, so runnables posted from worker threads run on
	 * the main thread in posting order.
	 */
	Handler handler = new Handler();

	/**
	 * Set once in onCreate from the file count; at most one of the three is true, and none when no
	 * file was chosen.
	 */
	boolean sequentialMode;
	boolean multipleMode;
	boolean singleMode;
	/**
	 * Read by the loading, saving and renaming loops before each file; saving and renaming reset
	 * it when they start, loading does not.
	 */
	boolean cancelled;

	/**
	 * When set, applyFields deletes every picture of each saved file before fetched covers are
	 * added.
	 */
	boolean removeAllArtwork;
	/**
	 * Maps each successfully loaded file to a snapshot of its title, artist, album, year, track,
	 * genre and comment; its keys are the files OK and Apply save outside sequential mode, and
	 * updateMediaStore reads the snapshots.
	 */
	public static Map<File, TagData> savedTags = new HashMap<File, TagData>();
	/**
	 * Old file to new file for each successful rename by startRenaming.
	 */
	public static Map<File, File> renamedFiles = new HashMap<File, File>();
	
	AndroidApp app;
	/**
	 * Path to file, sorted by path, so files load in path order and the sequential file spinner
	 * can map a chosen path back to its File.
	 */
	Map<String, File> filesByPath;

	/**
	 * Cover thumbnail files decoded from the loaded tags, each with a CoverInfo naming the audio
	 * file it came from.
	 */
	Map<File, CoverInfo> addedCovers;
	/**
	 * Receives the fetched covers the user removes from the artwork tab.
	 */
	Map<File, CoverInfo> removedCovers;
	/**
	 * Covers from the image picker or the search screen; applyFields adds every one of them to
	 * each file it saves.
	 */
	Map<File, CoverInfo> fetchedCovers;

	/**
	 * Static but reset in onCreate to 40% of the screen width in pixels.
	 */
	public static int thumbnailSize = 150;
	/**
	 * Decoded thumbnails by cover file; getThumbnail bounds it to 11 entries.
	 */
	HashMap<File, Bitmap> thumbnailCache;

	Drawable defaultCover;
	/**
	 * Byte lengths of the pictures already shown in multiple mode, used by mergeTag to show a
	 * picture found in several files only once.
	 */
	List<Integer> artworkSizes;

	int fileCount;
	/**
	 * Items of the keyword spinners in the rename and filename-to-tag dialogs; picking one inserts
	 * its text into the template.
	 */
	static final String[] placeholders = new String[] {
			"%title%", "%artist%", "%album%",
			"%year%", "%track%", "%0track%", "%00track%",
			"%genre%", "%comment%",
	};
	boolean copyArtwork;
	/**
	 * Set when a media scan returns no uri; onDestroy then broadcasts a media-mounted intent for
	 * external storage.
	 */
	boolean mediaRescanNeeded;
	/**
	 * Created only when the activity is opened through an intent that has an action; onDestroy
	 * checks it for null.
	 */
	private com.android.vending.licensing.d licenseChecker;
	StorageHelper storageHelper;
	/**
	 * Document tree uri, read from the app in checkStorageAccess or set when a tree grant returns
	 * with request code 1002.
	 */
	Uri treeUri;
	/**
	 * Mode label kept so showTag can set the title to the file name followed by it.
	 */
	String appTitle;
	/**
	 * Created lazily by updateMediaStore and reused across calls; disconnected in onDestroy.
	 */
	MediaScannerConnection scanner;
	/** The unknown files of the latest media store update, scanned once the scanner connects. */
	List<File> filesToScan;
	/**
	 * Per file, placeholder keys such as %title% mapped to values parsed from the file name or
	 * taken from search results; applyFields writes them when the matching field shows <keep>.
	 */
	Map<File, Map<String, String>> keywordValues;
	private AdView adView;
	/**
	 * The file on screen in sequential mode; in other modes it is the first file that loaded.
	 */
	File currentFile;
	private AdLayout amazonAdView;
	private InterstitialAd interstitialAd;
	/**
	 * The cover file currently displayed; its index in addedCovers followed by fetchedCovers
	 * decides which navigation buttons work.
	 */
	File selectedCover;
	File lastSavedFile;
	
	/**
	 * Builds the whole screen on the main thread and, when licensed, starts a worker thread to
	 * read the files; all views exist and start empty before any tag is read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AndroidApp) getApplicationContext();
		storageHelper = new StorageHelper(app);
		mediaRescanNeeded = false;
		
		// sent from view action
		Intent intent = getIntent();
		// An intent with an action is another app asking to open one file: its data path replaces
		// the chooser's selection, and on any failure, such as missing data, the selection is
		// cleared.
		if (intent.getAction() != null) {
			try {
				licenseChecker = Start.createLicenseChecker(this);
				FileChooser.selectedFiles = Arrays.asList(new File[] { new File(intent.getData().getPath()) });
			} catch (Exception e) {
				FileChooser.selectedFiles.clear();
			}
		}
		
		// remove all temp files - cover files
		try {
			// listFiles gives null when the folder can't be listed; the NullPointerException that
			// follows is swallowed by the catch below.
			for (File f : getFilesDir().listFiles()) {
				f.delete();
			}
		} catch (Throwable e) {
			// NOP
		}
		
		// These static maps can still hold entries from an earlier Edit screen in the same
		// process, so they are emptied before this screen fills them.
		renamedFiles.clear();
		filesByPath = new TreeMap<String, File>();
		savedTags.clear();
		// TreeMaps keyed by File keep covers ordered by path; the artwork tab steps through the
		// added covers first and the fetched ones after them in that order.
		addedCovers = new TreeMap<File, CoverInfo>();
		removedCovers = new TreeMap<File, CoverInfo>();
		fetchedCovers = new TreeMap<File, CoverInfo>();

		artworkSizes = new ArrayList<Integer>();
		thumbnailCache = new HashMap<File, Bitmap>();
		keywordValues = new HashMap<File, Map<String,String>>();

		defaultCover = getResources().getDrawable(R.drawable.image_big);

		if (FileChooser.selectedFiles != null && FileChooser.selectedFiles.size() < 50) {
			try {
				Collections.sort(FileChooser.selectedFiles, FileChooser.fc);
			} catch (Throwable e) {
			}
		}
		// Keyed by absolute path, so a file chosen twice is loaded once and fileCount counts
		// distinct paths.
		for (File file : FileChooser.selectedFiles) {
			filesByPath.put(file.getAbsolutePath(), file);
		}

		fileCount = filesByPath.size();
		// With 3 files and sequential editing on only sequentialMode is set; with 3 files and it
		// off only multipleMode; with 1 file only singleMode, whatever the setting; with 0 files
		// none is set.
		sequentialMode = Start.sequentialEditing && fileCount > 1;
		multipleMode = !Start.sequentialEditing && fileCount > 1;
		singleMode = fileCount == 1;

		setContentView(R.layout.main);

		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(true);
		// Cancelling does not interrupt the file being processed; the loop stops before the next
		// one.
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				cancelled = true;
			}
			});

		TabHost tabHost = getTabHost(); // The activity TabHost
		LayoutInflater inflater = (LayoutInflater) tabHost.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TabContentFactory tabContentFactory = new TabContentFactory() {
			// TabHost asks for a tab's content when it first needs it; the call for Common creates
			// all three layouts, and the later calls for Extra and Artwork return the views
			// already made.
			public View createTabContent(String tag) {
				View result;
				if (tag.equals("Common")) {
					// all three tab layouts are inflated together with the first tab
					Edit.this.commonTab = (LinearLayout) inflater.inflate(com.zennorel.tagger.trial.R.layout.edit1, null);
					Edit.this.extraTab = (LinearLayout) inflater.inflate(com.zennorel.tagger.trial.R.layout.edit2, null);
					Edit.this.artworkTab = (LinearLayout) inflater.inflate(com.zennorel.tagger.trial.R.layout.edit3, null);
					result = commonTab;
				}
				else {
					result = tag.equals("Extra") ? extraTab : artworkTab;
				}
				return result;
			}};

			// physicalHeight is the height in scaled density units, e.g. 1280 pixels at
			// scaledDensity 2.0 give 640; thumbnailSize is the width divided by 2.5 and truncated,
			// so 720 pixels give 288.
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int physicalHeight = (int) (metrics.heightPixels / metrics.scaledDensity);
			thumbnailSize = (int) (metrics.widthPixels / 2.5);
			// A 640-unit screen gets icon tabs; at exactly 480 units tabs show text only when ads
			// are enabled; below 480 they always show text.
			boolean useTabTextForLabelsInsteadOfDrawables = (physicalHeight <= 480 && Start.adsEnabled) || physicalHeight < 480;

		TabSpec tabSpecCommon = tabHost.newTabSpec("Common");
		// setting Title and Icon for the Tab
		if (useTabTextForLabelsInsteadOfDrawables)
			tabSpecCommon.setIndicator(getString(R.string.label_tab_common));
		else {
			tabSpecCommon.setIndicator(getString(R.string.label_tab_common), getResources().getDrawable(R.drawable.tab_common));
		}
		tabSpecCommon.setContent(tabContentFactory);
		tabHost.addTab(tabSpecCommon);

		TabSpec tabSpecExtra = tabHost.newTabSpec("Extra");
		if (useTabTextForLabelsInsteadOfDrawables) 
			tabSpecExtra.setIndicator(getString(R.string.label_tab_extra));
		else { 
			tabSpecExtra.setIndicator(getString(R.string.label_tab_extra), getResources().getDrawable(R.drawable.tab_extra));
		}
		tabSpecExtra.setContent(tabContentFactory);
		tabHost.addTab(tabSpecExtra);

		TabSpec tabSpedArtwork = tabHost.newTabSpec("Artwork");
		if (useTabTextForLabelsInsteadOfDrawables)
			tabSpedArtwork.setIndicator(getString(R.string.label_tab_artwork));
		else {
			tabSpedArtwork.setIndicator(getString(R.string.label_tab_artwork), getResources().getDrawable(R.drawable.tab_artwork));
		}
		tabSpedArtwork.setContent(tabContentFactory);
		tabHost.addTab(tabSpedArtwork);
		
		if (useTabTextForLabelsInsteadOfDrawables) {
			// 39 density-independent pixels converted to pixels, e.g. 78 at density 2.0; the three
			// tab indicators get this height only in text mode.
			int tabHeight = (int) (39 * getResources().getDisplayMetrics().density);
			tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = tabHeight; 
			tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = tabHeight;
			tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = tabHeight; 
		}
		
		tabHost.setCurrentTab(0);

		// Three or more cases: one file gives the single-file label, several give the sequential
		// or multiple label depending on the mode.
		setTitle(appTitle = getString(fileCount > 1 
				? (sequentialMode ? R.string.label_sequential_mode : R.string.label_multiple_files_mode)
				: R.string.label_single_file_mode));

		// commonTab is non-null here because adding the first tab created its content.
		fileNameView = (TextView) commonTab.findViewById(R.id.file_name);
		fileSpinner = (Spinner) commonTab.findViewById(R.id.file_spinner);
		Button fileSpinnerButton = (Button) commonTab.findViewById(R.id.file_spinner_button);
		// In sequential mode the name label is collapsed to span 0 and a spinner of loaded paths
		// takes its place; paths join the spinner as files load.
		if (sequentialMode) {
			fileNameView.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) fileNameView.getLayoutParams();
			l.span = 0;
			fileNameView.setLayoutParams(l);

			fileSpinner.setVisibility(View.VISIBLE);
			fileSpinnerButton.setVisibility(View.VISIBLE);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, com.zennorel.tagger.trial.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(com.zennorel.tagger.trial.R.layout.simple_spinner_dropdown_item);
			fileSpinner.setAdapter(adapter);

			fileSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fileSpinner.performClick();
				}
			});

			fileSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					// Picking a path reads that file from disk again and shows it, replacing any
					// unsaved edits on screen; the currentFile check skips the reload when the
					// spinner reports the file already shown, such as the first path added.
					File file = filesByPath.get(adapter.getItem(position));
					if (file != null && !file.equals(currentFile)) {
						currentFile = file;
						try {
							AudioFile audioFile = AudioFileIO.read(file);
							showTag(file, getOrConvertTag(audioFile), audioFile.getAudioHeader());
						}
						catch (Exception e) {
							Toast.makeText(Edit.this, getString(R.string.message_error_unexpected, e.getMessage()), Toast.LENGTH_LONG).show();
						}
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		titleField = (EditText) commonTab.findViewById(R.id.title);
		titleSpinner = (Spinner) commonTab.findViewById(R.id.title_spinner);
		Button titleButton = (Button) commonTab.findViewById(R.id.title_spinner_button);
		// Only multiple mode fills and uses these per-field spinners; in single and sequential
		// mode the pick button is hidden and the field spans 2 columns to take its place.
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			titleSpinner.setAdapter(adapter);
			titleSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0) {
						// Picking <keep> or <blank> copies the marker text itself into the field;
						// applyFields then treats the markers case-insensitively.
						titleField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			titleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					titleSpinner.performClick();
				}
			});
		}
		else {
			titleButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) titleField.getLayoutParams();
			l.span = 2;
			titleField.setLayoutParams(l);
		}

		artistField = (EditText) commonTab.findViewById(R.id.artist);
		artistSpinner = (Spinner) commonTab.findViewById(R.id.artist_spinner);
		Button artistButton = (Button) commonTab.findViewById(R.id.artist_spinner_button);
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			artistSpinner.setAdapter(adapter);
			artistSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0) {
						artistField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			artistButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					artistSpinner.performClick();
				}
			});
		}
		else {
			artistButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) artistField.getLayoutParams();
			l.span = 2;
			artistField.setLayoutParams(l);
		}

		albumField = (EditText) commonTab.findViewById(R.id.album);
		albumSpinner = (Spinner) commonTab.findViewById(R.id.album_spinner);
		Button albumButton = (Button) commonTab.findViewById(R.id.album_spinner_button);
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			albumSpinner.setAdapter(adapter);
			albumSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0) {
						albumField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			albumButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					albumSpinner.performClick();
				}
			});
		}
		else {
			albumButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) albumField.getLayoutParams();
			l.span = 2;
			albumField.setLayoutParams(l);
		}

		yearField = (EditText) commonTab.findViewById(R.id.year);
		yearSpinner = (Spinner) commonTab.findViewById(R.id.year_spinner);
		Button yearButton = (Button) commonTab.findViewById(R.id.year_spinner_button);
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			yearSpinner.setAdapter(adapter);
			yearSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0) {
						yearField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			yearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					yearSpinner.performClick();
				}
			});
		}
		else {
			yearButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) yearField.getLayoutParams();
			l.span = 2;
			yearField.setLayoutParams(l);
		}

		trackField = (EditText) commonTab.findViewById(R.id.track);
		trackSpinner = (Spinner) commonTab.findViewById(R.id.track_spinner);
		Button trackButton = (Button) commonTab.findViewById(R.id.track_spinner_button);
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			trackSpinner.setAdapter(adapter);
			trackSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0) {
						trackField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			trackButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					trackSpinner.performClick();
				}
			});
		}
		else {
			trackButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) trackField.getLayoutParams();
			l.span = 2;
			trackField.setLayoutParams(l);
		}

		genreField = (EditText) commonTab.findViewById(R.id.genre);
		genreSpinner = (Spinner) commonTab.findViewById(R.id.genre_spinner);
		Button genreButton = (Button) commonTab.findViewById(R.id.genre_spinner_button);
		// The genre list is the library's genre names sorted, with <blank> in front; with more
		// than one file <keep> goes before it, giving <keep>, <blank>, then the genres.
		List<String> genres = new ArrayList<String>(GenreTypes.getInstanceOf().getAlphabeticalValueList());
		Collections.sort(genres);
		genres.add(0, "<blank>");
		if (fileCount > 1) {
			genres.add(0, "<keep>");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genres);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genreSpinner.setAdapter(adapter);
		// Unlike the other spinners, the genre spinner is wired in every mode, since it offers the
		// fixed genre list.
		genreSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
				if (position >= 0) {
					genreField.setText(arg0.getItemAtPosition(position).toString());
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		genreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				genreSpinner.performClick();
			}
		});

		commentField = (EditText) commonTab.findViewById(R.id.comment);
		commentSpinner = (Spinner) commonTab.findViewById(R.id.comment_spinner);
		Button commentButton = (Button) commonTab.findViewById(R.id.comment_spinner_button);
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			commentSpinner.setAdapter(adapter1);
			commentSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0) {
						commentField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			commentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					commentSpinner.performClick();
				}
			});
		}
		else {
			commentButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) commentField.getLayoutParams();
			l.span = 2;
			commentField.setLayoutParams(l);
		}

		Button ok = (Button) commonTab.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// OK saves and then closes the screen; in sequential mode only the file on screen
				// is saved, otherwise every file that loaded, since only those have keys in
				// savedTags.
				startSaving(sequentialMode ? Arrays.asList(currentFile) : new ArrayList<File>(savedTags.keySet()), true);
			}
		});

		Button apply = (Button) commonTab.findViewById(R.id.apply);
		apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Apply saves the same files as OK but keeps the screen open for further edits.
				startSaving(sequentialMode ? Arrays.asList(currentFile) : new ArrayList<File>(savedTags.keySet()), false);
			}
		});
		
		Button cancel = (Button) commonTab.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Leaves without writing; text still in the fields is dropped.
				finish();
			}
		});

		// The three Extra fields follow the same spinner pattern, but applyFields never fills them
		// from keywordValues.
		discNumberField = (EditText) extraTab.findViewById(R.id.disc_number);
		discNumberSpinner = (Spinner) extraTab.findViewById(R.id.disc_number_spinner);
		Button discSpinnerButton = (Button) extraTab.findViewById(R.id.disc_number_spinner_button);
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			discNumberSpinner.setAdapter(adapter1);
			discNumberSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0) {
						discNumberField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			discSpinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					discNumberSpinner.performClick();
				}
			});
		}
		else {
			discSpinnerButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) discNumberField.getLayoutParams();
			l.span = 2;
			discNumberField.setLayoutParams(l);
		}

		composerField = (EditText) extraTab.findViewById(R.id.composer);
		composerSpinner = (Spinner) extraTab.findViewById(R.id.composer_spinner);
		Button composerButton = (Button) extraTab.findViewById(R.id.composer_spinner_button);
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			composerSpinner.setAdapter(adapter1);
			composerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0){
						composerField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			composerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					composerSpinner.performClick();
				}
			});
		}
		else {
			composerButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) composerField.getLayoutParams();
			l.span = 2;
			composerField.setLayoutParams(l);
		}

		albumArtistField = (EditText) extraTab.findViewById(R.id.album_artist);
		albumArtistSpinner = (Spinner) extraTab.findViewById(R.id.album_artist_spinner);
		Button albumArtistButton = (Button) extraTab.findViewById(R.id.album_artist_spinner_button);
		if (!singleMode && !sequentialMode) {
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			albumArtistSpinner.setAdapter(adapter1);
			albumArtistSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (position >= 0) {
						albumArtistField.setText(arg0.getItemAtPosition(position).toString());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	
			albumArtistButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					albumArtistSpinner.performClick();
				}
			});
		}
		else {
			albumArtistButton.setVisibility(View.GONE);
			TableRow.LayoutParams l = (TableRow.LayoutParams) albumArtistField.getLayoutParams();
			l.span = 2;
			albumArtistField.setLayoutParams(l);
		}

		TextView formatViewLabel = (TextView) extraTab.findViewById(R.id.label_format);
		// INVISIBLE rather than GONE keeps the table's space while the per-file header details are
		// hidden in multiple mode.
		formatViewLabel.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		formatView = (TextView) extraTab.findViewById(R.id.format);
		formatView.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		
		TextView encodingLabel = (TextView) extraTab.findViewById(R.id.label_encoding_type);
		encodingLabel.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		encodingView = (TextView) extraTab.findViewById(R.id.encoding_type);
		encodingView.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);

		TextView sampleRateLabel = (TextView) extraTab.findViewById(R.id.label_sample_rate);
		sampleRateLabel.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		sampleRateView = (TextView) extraTab.findViewById(R.id.sample_rate);
		sampleRateView.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);

		TextView trackLengthLabel = (TextView) extraTab.findViewById(R.id.label_track_length);
		trackLengthLabel.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		trackLengthView = (TextView) extraTab.findViewById(R.id.track_length);
		trackLengthView.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		
		TextView bitRateLabel = (TextView) extraTab.findViewById(R.id.label_bit_rate);
		bitRateLabel.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		bitRateView = (TextView) extraTab.findViewById(R.id.bit_rate);
		bitRateView.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		
		TextView channelsLabel = (TextView) extraTab.findViewById(R.id.label_channels);
		channelsLabel.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);
		channelsView = (TextView) extraTab.findViewById(R.id.channels);
		channelsView.setVisibility(multipleMode ? View.INVISIBLE : View.VISIBLE);

		// The Extra and Artwork tabs repeat OK, Apply and Cancel with the same actions, so saving
		// works from any tab.
		ok = (Button) extraTab.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startSaving(sequentialMode ? Arrays.asList(currentFile) : new ArrayList<File>(savedTags.keySet()), true);
			}
		});

		apply = (Button) extraTab.findViewById(R.id.apply);
		apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startSaving(sequentialMode ? Arrays.asList(currentFile) : new ArrayList<File>(savedTags.keySet()), false);
			}
		});
		
		cancel = (Button) extraTab.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		removeArtworkCheck = (CheckBox) artworkTab.findViewById(R.id.album_cover_remove);
		removeArtworkCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// Checking clears the display and selection; unchecking restores no picture, and the
			// added and fetched covers stay in their maps throughout.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				removeAllArtwork = isChecked;
				if (isChecked) {
					selectedCover = null;
					coverImage.setImageDrawable(defaultCover);
					coverLabel.setText(R.string.label_no_artwork);
				}
				updateNavigation();
			}
		});
		
		copyArtworkCheck = (CheckBox) artworkTab.findViewById(R.id.album_cover_copy);
		copyArtworkCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				copyArtwork = isChecked;
			}
		});
		// Copying pictures between files only means something with several files loaded together,
		// so the box is hidden in single and sequential mode.
		if (singleMode || sequentialMode) {
			copyArtworkCheck.setVisibility(View.INVISIBLE);
		}

		coverImage = (ImageView) artworkTab.findViewById(R.id.cover_image);
		coverImage.setOnClickListener(new CoverClickListener(this));

		coverLabel = (TextView) artworkTab.findViewById(R.id.cover_label);

		previousButton = (Button) artworkTab.findViewById(R.id.cover_previous);
		// Rebuilds the same added-then-fetched list updateNavigation uses and steps back one; the
		// button is enabled only when the selected cover's index is above 0, so currentIndex - 1
		// stays in range.
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				List<File> covers = new ArrayList<File>(addedCovers.keySet());
				covers.addAll(fetchedCovers.keySet());
				int currentIndex = covers.indexOf(selectedCover);
				File cover = covers.get(currentIndex - 1);
				// The list mixes both maps, so the info is looked up in addedCovers first and then
				// in fetchedCovers.
				CoverInfo coverInfo = addedCovers.get(cover);
				if (coverInfo == null) {
					coverInfo = fetchedCovers.get(cover);
				}
				// A cover file that can't be opened shows the default image, while the label still
				// shows that cover's info.
				try {
					coverImage.setImageBitmap(getThumbnail(cover));
				}
				catch (FileNotFoundException e) {
					coverImage.setImageDrawable(defaultCover);
				}
				coverLabel.setText(coverInfo.toString());

				selectedCover = cover;
				updateNavigation();
			}
		});

		nextButton = (Button) artworkTab.findViewById(R.id.cover_next);
		// Steps forward one; when selectedCover is not in the list, indexOf gives -1 and Next
		// lands on the first cover at index 0.
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				List<File> covers = new ArrayList<File>(addedCovers.keySet());
				covers.addAll(fetchedCovers.keySet());
				int currentIndex = covers.indexOf(selectedCover);
				File cover = covers.get(currentIndex + 1);
				CoverInfo coverInfo = addedCovers.get(cover);
				if (coverInfo == null) {
					coverInfo = fetchedCovers.get(cover);
				}
				try {
					coverImage.setImageBitmap(getThumbnail(cover));
				}
				catch (FileNotFoundException e) {
					coverImage.setImageDrawable(defaultCover);
				}
				coverLabel.setText(coverInfo.toString());

				selectedCover = cover;
				updateNavigation();
			}
		});

		fetchButton = (Button) artworkTab.findViewById(R.id.cover_fetch);
		fetchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showSearchDialog();
			}
			});

		removeButton = (Button) artworkTab.findViewById(R.id.cover_remove);
		// Enabled only for a fetched cover, so the removal is from fetchedCovers; its info goes to
		// removedCovers, and the first remaining cover, added or fetched, becomes the selection.
		removeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				CoverInfo removed = fetchedCovers.remove(selectedCover);
				removedCovers.put(selectedCover, removed);
				List<File> covers = new ArrayList<File>(addedCovers.keySet());
				covers.addAll(fetchedCovers.keySet());
				if (!covers.isEmpty()) {
					File cover = covers.get(0);
					CoverInfo coverInfo = addedCovers.get(cover);
					if (coverInfo == null) {
						coverInfo = fetchedCovers.get(cover);
					}
					try {
						coverImage.setImageBitmap(getThumbnail(cover));
					}
					catch (FileNotFoundException e) {
						coverImage.setImageDrawable(defaultCover);
					}
					coverLabel.setText(coverInfo.toString());
					selectedCover = cover;
				}
				else {
					selectedCover = null;
					coverImage.setImageDrawable(defaultCover);
					coverLabel.setText(R.string.label_no_artwork);
				}
				updateNavigation();
			}

			});

		addButton = (Button) artworkTab.findViewById(R.id.cover_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			    // Opens a system picker for any openable image; the chosen uri returns to
			    // onActivityResult with request code 1003.
			    Intent target = new Intent(Intent.ACTION_GET_CONTENT);
			    target.setType("image/*");
			    target.addCategory(Intent.CATEGORY_OPENABLE);
			    Intent intent = Intent.createChooser(target, "Choose a file");
			    startActivityForResult(intent, 1003);
			}
			});

		Button okArtwork = (Button) artworkTab.findViewById(R.id.ok);
		okArtwork.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startSaving(sequentialMode ? Arrays.asList(currentFile) : new ArrayList<File>(savedTags.keySet()), true);
			}
		});

		Button applyArtwork = (Button) artworkTab.findViewById(R.id.apply);
		applyArtwork.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startSaving(sequentialMode ? Arrays.asList(currentFile) : new ArrayList<File>(savedTags.keySet()), false);
			}
		});
		
		Button cancelArtwork = (Button) artworkTab.findViewById(R.id.cancel);
		cancelArtwork.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// Set before the loader thread starts, so every read and write below uses the library's
		// Android setting.
		TagOptionSingleton.getInstance().setAndroid(true);
		
		// Without a license only the error is shown: no file is loaded and no ads are set up.
		if (!Start.licensed) {
			Start.showLicenseError(this);
		}
		else {
			progressDialog.setTitle(R.string.message_progress_loading_files_title);
			progressDialog.setMessage("");
			progressDialog.show();
			new Thread() {
				public void run() {
					// Iterates a copy of the path-sorted values; cancelling stops before the next
					// file and leaves the files read so far in savedTags.
					for (final File file : new ArrayList<File>(filesByPath.values())) {
						if (cancelled) {
							break;
						}
						try {
							// A file that fails to read or convert is skipped without a message
							// and gets no savedTags entry, so OK and Apply outside sequential mode
							// never touch it.
							final AudioFile audioFile = AudioFileIO.read(file);
							final Tag tag = getOrConvertTag(audioFile);
							savedTags.put(file, new TagData(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST),
									tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK),
									tag.getFirst(FieldKey.GENRE), tag.getFirst(FieldKey.COMMENT)));
							// The first file read becomes the one on screen.
							if (currentFile == null) {
								currentFile = file;
							}
							// Views may only be changed on the main thread, so the display work is
							// posted; tag, file and audio file are final captures for the
							// runnable.
							handler.post(new Runnable() {
								public void run() {
									// Multiple mode merges each file into the shared fields with
									// its folder as label; otherwise the first file is shown and,
									// in sequential mode, the rest only join the file spinner.
									if (multipleMode) {
										mergeTag(file.getParent(), tag, file);
									}
									else if (file.equals(currentFile)) {
										showTag(file, tag, audioFile.getAudioHeader());
									}
									else {
										((ArrayAdapter<String>) fileSpinner.getAdapter()).add(file.getAbsolutePath());
									}
								}
							});
						}
						catch (Exception e) {
						}
					}
					// Runs after all per-file posts, because the handler queue keeps posting
					// order.
					handler.post(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							if (multipleMode) {
								clearEmptyKeepFields();
							}
							checkStorageAccess();
						}
					});
				}
			}.start();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Ads are set up only on the licensed path.
			loadAds();
		}
	}

	/**
	 * Banner setup runs on each call; the interstitial is created once and kept, and is set to
	 * null when ads are off or removed so the result handlers skip it.
	 */
	private void loadAds() {
		AdManager.setupBannerAds(this);
		if (Start.adsEnabled && !Start.adsRemoved) {
			if (interstitialAd == null) {
				interstitialAd = AdManager.createInterstitialAd(this);
			}
			adView = (AdView) findViewById(R.id.adView);
			amazonAdView = (AdLayout) findViewById(R.id.amazonAdView);
		}
		else {
			interstitialAd = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadAds();
	}
	
	/**
	 * Callable from any thread: the change is posted to handler, and a value already in the
	 * adapter is not added twice; callers use it only in multiple mode, where the field spinners
	 * hold ArrayAdapters of strings.
	 */
	private void addSpinnerItem(final Spinner spinner, final String item) {
		handler.post(new Runnable() {
			public void run() {
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
				if (adapter.getPosition(item) == -1) {
					adapter.add(item);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Prefills artist and album for the cover search and, on OK, starts the search screen with
	 * request code 1001; it returns true in every case.
	 */
	boolean showSearchDialog() {
		String artist = artistField.getText().toString();
		String album = albumField.getText().toString();
		if (multipleMode) {
			// prefer the first real value collected from the files
			SpinnerAdapter artistAdapter = artistSpinner.getAdapter();
			// After mergeTag the lists start with <keep> and <blank>, so for files with artists A
			// and B the loop takes A; if every entry is a marker, the field text stays.
			for (int i = 0; i < artistAdapter.getCount(); i++) {
				String value = artistAdapter.getItem(i).toString();
				if (!value.equals("<keep>") && !value.equals("<blank>")) {
					artist = value;
					break;
				}
			}
			SpinnerAdapter albumAdapter = albumSpinner.getAdapter();
			for (int i = 0; i < albumAdapter.getCount(); i++) {
				String value = albumAdapter.getItem(i).toString();
				if (!value.equals("<keep>") && !value.equals("<blank>")) {
					album = value;
					break;
				}
			}
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setTitle(R.string.label_search_initial_dialog_title);
		LinearLayout l = (LinearLayout)((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_alert, null);
		alert.setView(l);

		final TextView artistView = (TextView) l.findViewById(R.id.artist);
		artistView.setText(artist);
		final TextView albumView = (TextView) l.findViewById(R.id.album);
		albumView.setText(album);

		// Both choices are saved as soon as they change, so the next dialog opens with the same
		// limit and site.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final Spinner limitSpinner = (Spinner) l.findViewById(R.id.limit_search_spinner);
		// searchLimitIndex stores a spinner position, not the limit itself.
		limitSpinner.setSelection(prefs.getInt("searchLimitIndex", 0));
		limitSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
				prefs.edit().putInt("searchLimitIndex", position).commit();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		final RadioGroup siteGroup = (RadioGroup) l.findViewById(R.id.radio_group);
		// searchSite stores a radio button view id, used as the default check here and passed on
		// as the search extra.
		siteGroup.check(prefs.getInt("searchSite", R.id.radio_amazon));
		siteGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				prefs.edit().putInt("searchSite", checkedId).commit();
			}
		});

		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(Edit.this, AlbumNet.class);
				intent.putExtra("artist", artistView.getText().toString());
				intent.putExtra("album", albumView.getText().toString());
				// The limit is parsed from the chosen item's text, so each item of that spinner
				// must be an integer; otherwise a NumberFormatException ends the click.
				intent.putExtra("limit", Integer.parseInt(limitSpinner.getSelectedItem().toString()));
				intent.putExtra("searchSite", siteGroup.getCheckedRadioButtonId());
				startActivityForResult(intent, 1001);
			}
		});
		alert.setNegativeButton(R.string.button_cancel, null);
		alert.show();
		return true;
	}

	// fields whose spinner only holds <keep> and <blank> had no value in any file
	void clearEmptyKeepFields() {
		// With only one file loaded in multiple mode, the folder label is replaced by that file's
		// name.
		if (savedTags.size() == 1) {
			fileNameView.setText(savedTags.keySet().iterator().next().getName());
		}
		ArrayAdapter<String> titleAdapter = (ArrayAdapter<String>) titleSpinner.getAdapter();
		// A count of 2 means mergeTag added only <keep> and <blank>, so no file had a value;
		// <keep> is removed and the field emptied, which applyFields treats like <blank> and
		// deletes the field from every file.
		if (titleAdapter.getCount() == 2) {
			titleAdapter.remove("<keep>");
			titleSpinner.setSelection(0);
			titleField.setText("");
		}
		ArrayAdapter<String> artistAdapter = (ArrayAdapter<String>) artistSpinner.getAdapter();
		if (artistAdapter.getCount() == 2) {
			artistAdapter.remove("<keep>");
			artistSpinner.setSelection(0);
			artistField.setText("");
		}
		ArrayAdapter<String> albumAdapter = (ArrayAdapter<String>) albumSpinner.getAdapter();
		if (albumAdapter.getCount() == 2) {
			albumAdapter.remove("<keep>");
			albumSpinner.setSelection(0);
			albumField.setText("");
		}
		ArrayAdapter<String> yearAdapter = (ArrayAdapter<String>) yearSpinner.getAdapter();
		if (yearAdapter.getCount() == 2) {
			yearAdapter.remove("<keep>");
			yearSpinner.setSelection(0);
			yearField.setText("");
		}
		ArrayAdapter<String> trackAdapter = (ArrayAdapter<String>) trackSpinner.getAdapter();
		if (trackAdapter.getCount() == 2) {
			trackAdapter.remove("<keep>");
			trackSpinner.setSelection(0);
			trackField.setText("");
		}
		ArrayAdapter<String> commentAdapter = (ArrayAdapter<String>) commentSpinner.getAdapter();
		if (commentAdapter.getCount() == 2) {
			commentAdapter.remove("<keep>");
			commentSpinner.setSelection(0);
			commentField.setText("");
		}
		// Genre needs no count check because its spinner holds the whole genre list; mergeTag left
		// the last file's genre in the field, so any value becomes <keep>, and an empty field
		// stays empty.
		if (genreField.getText().toString().length() > 0) {
			genreField.setText("<keep>");
		}
		ArrayAdapter<String> discNumberAdapter = (ArrayAdapter<String>) discNumberSpinner.getAdapter();
		if (discNumberAdapter.getCount() == 2) {
			discNumberAdapter.remove("<keep>");
			discNumberSpinner.setSelection(0);
			discNumberField.setText("");
		}
		ArrayAdapter<String> composerAdapter = (ArrayAdapter<String>) composerSpinner.getAdapter();
		if (composerAdapter.getCount() == 2) {
			composerAdapter.remove("<keep>");
			composerSpinner.setSelection(0);
			composerField.setText("");
		}
		ArrayAdapter<String> albumArtistAdapter = (ArrayAdapter<String>) albumArtistSpinner.getAdapter();
		if (albumArtistAdapter.getCount() == 2) {
			albumArtistAdapter.remove("<keep>");
			albumArtistSpinner.setSelection(0);
			albumArtistField.setText("");
		}
	}

	/**
	 * Judges access by one file, the first in savedTags' iteration order, and assumes the others
	 * share its storage.
	 */
	void checkStorageAccess() {
		boolean secondary = false;
		treeUri = app.getPersistedUri();
		Iterator<File> iterator = savedTags.keySet().iterator();
		boolean writable;
		if (iterator.hasNext()) {
			File file = iterator.next();
			secondary = StorageHelper.isRemovable(file);
			// writable stays false on primary storage, but the dialog also needs secondary to be
			// true, so files on primary storage never trigger it; empty savedTags counts as
			// primary.
			if (secondary) {
				writable = StorageHelper.isWritable(file);
			}
			else {
				writable = false;
			}
		}
		else {
			writable = false;
		}
		app.getAnalytics().trackEvent("savelocation", secondary ? "secondary" : "primary");
		// files on secondary storage need a granted document tree
		if (!writable && secondary && treeUri == null) {
			// Shown only for a removable volume that java.io can't write and for which no tree uri
			// is held yet.
			handler.post(new StorageAccessDialog(this));
		}
	}

	/**
	 * Called from the scan callback when a scan gives no uri; the flag makes onDestroy broadcast
	 * for a wider rescan.
	 */
	private boolean markRescanNeeded() {
		mediaRescanNeeded = true;
		return true;
	}

	// ID3 tags other than ID3v2.3 are converted to ID3v2.3
	static Tag getOrConvertTag(AudioFile audioFile) {
		// getTagOrCreateAndSetDefault gives the file's tag, or creates a default one and attaches
		// it to the file.
		Tag tag = audioFile.getTagOrCreateAndSetDefault();
		if (tag instanceof AbstractTag && !(tag instanceof ID3v23Tag)) {
			ID3v23Tag converted = new ID3v23Tag((AbstractTag) tag);
			// The converted tag is set on the AudioFile so that a later commit writes ID3v2.3;
			// tags that are not ID3 come back unchanged.
			audioFile.setTag(converted);
			tag = converted;
		}
		return tag;
	}

	/**
	 * Fills every field from one file's tag and header and replaces the cover state with that
	 * file's pictures; called outside multiple mode.
	 */
	void showTag(File file, Tag tag, AudioHeader header) {
		CoverInfo coverInfo = null;
		if (sequentialMode) {
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) fileSpinner.getAdapter();
			// In sequential mode the path is added to the file spinner only if missing, so loading
			// and later re-selection never list it twice.
			if (adapter.getPosition(file.getAbsolutePath()) == -1) {
				adapter.add(file.getAbsolutePath());
			}
		}
		else {
			fileNameView.setText(file.getName());
		}
		if (tag != null) {
			setTitle(file.getName() + " - " + appTitle);
			titleField.setText(tag.getFirst(FieldKey.TITLE));
			artistField.setText(tag.getFirst(FieldKey.ARTIST));
			albumField.setText(tag.getFirst(FieldKey.ALBUM));
			yearField.setText(tag.getFirst(FieldKey.YEAR));
			String track = tag.getFirst(FieldKey.TRACK);
			// A track value that is the literal text "null" is shown as an empty field.
			trackField.setText(track.equals("null") ? "" : track);
			String genre = tag.getFirst(FieldKey.GENRE);
			genreField.setText(genre);
			genreSpinner.setSelection(((ArrayAdapter<String>) genreSpinner.getAdapter()).getPosition(genre));
			commentField.setText(tag.getFirst(FieldKey.COMMENT));
			discNumberField.setText(tag.getFirst(FieldKey.DISC_NO));
			composerField.setText(tag.getFirst(FieldKey.COMPOSER));
			albumArtistField.setText(tag.getFirst(FieldKey.ALBUM_ARTIST));
			// Any failure among the header lines stops the rest of them, leaving those views with
			// earlier text, while the tag fields above are already set.
			try {
				formatView.setText(header.getFormat());
				encodingView.setText(header.getEncodingType());
				sampleRateView.setText(header.getSampleRateAsNumber() + " Hz");
				trackLengthView.setText(MediaUtils.formatDuration(header.getTrackLength()));
				bitRateView.setText(header.getBitRateAsNumber() + " kbps" + (header.isVariableBitRate() ? " VBR" : ""));
				channelsView.setText(header.getChannels());
			}
			catch (Throwable e) {
			}
			// Covers of the previous file are dropped, and fetched covers too, so a picture
			// fetched for one file isn't saved into the next in sequential mode.
			addedCovers.clear();
			fetchedCovers.clear();
			List<Artwork> artworkList = tag.getArtworkList();
			if (artworkList != null && !artworkList.isEmpty()) {
				try {
					File coverFile = null;
					Bitmap bitmap = null;
					for (Artwork artwork : artworkList) {
						// Each picture is decoded down to thumbnailSize; one that can't be decoded
						// is reported and skipped, and the last decoded picture ends up displayed
						// and selected.
						Bitmap scaledImage = MediaUtils.decodeSampledBytes(artwork.getBinaryData(), thumbnailSize);
						if (scaledImage == null) {
							Toast.makeText(this, R.string.message_error_loading_artwork, Toast.LENGTH_LONG).show();
							continue;
						}
						coverFile = MediaUtils.saveBitmap(scaledImage, this, file.getName());
						String pictureType = PictureTypes.getInstanceOf().getValueForId(artwork.getPictureType());
						coverInfo = new CoverInfo(pictureType, artwork.getMimeType(), scaledImage.getWidth(), scaledImage.getHeight(), file);
						// dataLength keeps the byte size of the original embedded picture, which
						// applyFields compares with existing pictures when copying artwork.
						coverInfo.dataLength = artwork.getBinaryData().length;
						addedCovers.put(coverFile, coverInfo);
						bitmap = scaledImage;
					}
					if (bitmap != null) {
						coverImage.setImageBitmap(bitmap);
						selectedCover = coverFile;
						coverLabel.setText(coverInfo.toString());
					}
				}
				catch (Throwable e) {
					System.gc();
					Toast.makeText(this, getString(R.string.message_error_unexpected, e.getMessage()), Toast.LENGTH_LONG).show();
				}
			}
			updateNavigation();
		}
	}

	/**
	 * Renames files on a worker thread from the tag values read from disk, so field edits not yet
	 * saved play no part in the new names.
	 */
	private void startRenaming(final String template) {
		progressDialog.setTitle(R.string.message_renaming_files);
		progressDialog.setMessage("");
		progressDialog.show();
		new Thread() {
			public void run() {
				// Reset here so a cancel during loading or saving doesn't stop this renaming.
				cancelled = false;
				List<File> files = sequentialMode ? Arrays.asList(currentFile) : new ArrayList<File>(savedTags.keySet());
				for (File file : files) {
					if (cancelled) {
						break;
					}
					try {
						// A file without a tag keeps its name.
						Tag tag = AudioFileIO.read(file).getTag();
						if (tag == null) {
							continue;
						}
						// For track "7", %00track% becomes "007" (substring(1) of "0007") and
						// %0track% becomes "07"; a track of 3 or more characters is used as is, so
						// template "%0track% %title%" with title "Intro" gives "07 Intro".
						String track = fileNamePart(tag.getFirst(FieldKey.TRACK));
						String name = template
							.replace("%title%", fileNamePart(tag.getFirst(FieldKey.TITLE)))
							.replace("%artist%", fileNamePart(tag.getFirst(FieldKey.ARTIST)))
							.replace("%album%", fileNamePart(tag.getFirst(FieldKey.ALBUM)))
							.replace("%year%", fileNamePart(tag.getFirst(FieldKey.YEAR)))
							.replace("%00track%", track.length() < 3 ? ("000" + track).substring(track.length()) : track)
							.replace("%0track%", track.length() < 2 ? ("00" + track).substring(track.length()) : track)
							.replace("%track%", track)
							.replace("%genre%", fileNamePart(tag.getFirst(FieldKey.GENRE)))
							.replace("%comment%", fileNamePart(tag.getFirst(FieldKey.COMMENT)));
						// The old extension from the last dot on is kept, e.g. ".mp3"; a name
						// without a dot gets none.
						String fileName = file.getName();
						int dot = fileName.lastIndexOf('.');
						String extension = dot >= 0 ? fileName.substring(dot) : "";
						File target = new File(file.getParentFile(), name + extension);
						// On success the old-to-new pair is recorded and the media store is given
						// the old file along with the new one; a failed rename leaves the file as
						// it was, with no message.
						if (file.renameTo(target)) {
							renamedFiles.put(file, target);
							updateMediaStore(Arrays.asList(file), target, savedTags);
						}
					}
					catch (Exception e) {
					}
				}
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}.start();
	}

	// a tag value used inside a file name keeps no path separators
	private static String fileNamePart(String value) {
		// On Android File.separatorChar is also '/', so both calls target the same character
		// there; e.g. "Live/Studio" becomes "Live_Studio".
		return value.replace('/', '_').replace(File.separatorChar, '_');
	}

	// adds the values of another file to the spinners, fields show <keep>
	void mergeTag(String label, Tag tag, File file) {
		// Called once per loaded file in multiple mode; the first call is recognized by the title
		// spinner still lacking <keep>, and it seeds <keep> and <blank> at positions 0 and 1 of
		// each field spinner and resets the cover state.
		CoverInfo coverInfo = null;
		// The label is the folder of the file; clearEmptyKeepFields swaps in the file name when
		// only one file loaded.
		fileNameView.setText(label);
		titleField.setText("<keep>");
		ArrayAdapter<String> titleAdapter = (ArrayAdapter<String>) titleSpinner.getAdapter();
		String title = tag.getFirst(FieldKey.TITLE);
		boolean firstFile = titleAdapter.getPosition("<keep>") == -1;
		if (firstFile) {
			titleAdapter.insert("<keep>", 0);
			titleAdapter.insert("<blank>", 1);
		}
		// Empty values and duplicates are skipped, so titles "A", "", "A", "B" from four files
		// leave the list as <keep>, <blank>, A, B.
		if (!title.equals("") && titleAdapter.getPosition(title) == -1) {
			titleAdapter.add(title);
		}
		artistField.setText("<keep>");
		ArrayAdapter<String> artistAdapter = (ArrayAdapter<String>) artistSpinner.getAdapter();
		String artist = tag.getFirst(FieldKey.ARTIST);
		if (firstFile) {
			artistAdapter.insert("<keep>", 0);
			artistAdapter.insert("<blank>", 1);
		}
		if (!artist.equals("") && artistAdapter.getPosition(artist) == -1) {
			artistAdapter.add(artist);
		}
		albumField.setText("<keep>");
		ArrayAdapter<String> albumAdapter = (ArrayAdapter<String>) albumSpinner.getAdapter();
		String album = tag.getFirst(FieldKey.ALBUM);
		if (firstFile) {
			albumAdapter.insert("<keep>", 0);
			albumAdapter.insert("<blank>", 1);
		}
		if (!album.equals("") && albumAdapter.getPosition(album) == -1) {
			albumAdapter.add(album);
		}
		yearField.setText("<keep>");
		ArrayAdapter<String> yearAdapter = (ArrayAdapter<String>) yearSpinner.getAdapter();
		String year = tag.getFirst(FieldKey.YEAR);
		if (firstFile) {
			yearAdapter.insert("<keep>", 0);
			yearAdapter.insert("<blank>", 1);
		}
		if (!year.equals("") && yearAdapter.getPosition(year) == -1) {
			yearAdapter.add(year);
		}
		trackField.setText("<keep>");
		ArrayAdapter<String> trackAdapter = (ArrayAdapter<String>) trackSpinner.getAdapter();
		String track = tag.getFirst(FieldKey.TRACK);
		if (firstFile) {
			trackAdapter.insert("<keep>", 0);
			trackAdapter.insert("<blank>", 1);
		}
		if (track != null && !track.equals("") && trackAdapter.getPosition(track) == -1) {
			trackAdapter.add(track);
		}
		String genre = tag.getFirst(FieldKey.GENRE);
		ArrayAdapter<String> genreAdapter = (ArrayAdapter<String>) genreSpinner.getAdapter();
		// The genre field ends with the genre of the last file that has one; a genre not yet
		// listed goes in at index 2, right after <keep> and <blank>.
		if (genre != null && genre.length() > 0) {
			genreField.setText(genre);
			if (genreAdapter.getPosition(genre) == -1) {
				genreAdapter.insert(genre, 2);
			}
		}
		commentField.setText("<keep>");
		ArrayAdapter<String> commentAdapter = (ArrayAdapter<String>) commentSpinner.getAdapter();
		String comment = tag.getFirst(FieldKey.COMMENT);
		if (firstFile) {
			commentAdapter.insert("<keep>", 0);
			commentAdapter.insert("<blank>", 1);
		}
		if (comment != null && !comment.equals("") && commentAdapter.getPosition(comment) == -1) {
			commentAdapter.add(comment);
		}
		discNumberField.setText("<keep>");
		ArrayAdapter<String> discNumberAdapter = (ArrayAdapter<String>) discNumberSpinner.getAdapter();
		String discNumber = tag.getFirst(FieldKey.DISC_NO);
		if (firstFile) {
			discNumberAdapter.insert("<keep>", 0);
			discNumberAdapter.insert("<blank>", 1);
		}
		if (!discNumber.equals("") && discNumberAdapter.getPosition(discNumber) == -1) {
			discNumberAdapter.add(discNumber);
		}
		composerField.setText("<keep>");
		ArrayAdapter<String> composerAdapter = (ArrayAdapter<String>) composerSpinner.getAdapter();
		String composer = tag.getFirst(FieldKey.COMPOSER);
		if (firstFile) {
			composerAdapter.insert("<keep>", 0);
			composerAdapter.insert("<blank>", 1);
		}
		if (!composer.equals("") && composerAdapter.getPosition(composer) == -1) {
			composerAdapter.add(composer);
		}
		albumArtistField.setText("<keep>");
		ArrayAdapter<String> albumArtistAdapter = (ArrayAdapter<String>) albumArtistSpinner.getAdapter();
		String albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
		if (firstFile) {
			albumArtistAdapter.insert("<keep>", 0);
			albumArtistAdapter.insert("<blank>", 1);
		}
		if (!albumArtist.equals("") && albumArtistAdapter.getPosition(albumArtist) == -1) {
			albumArtistAdapter.add(albumArtist);
		}
		// Only the first file clears the cover maps and sizes; later files add to them.
		if (firstFile) {
			addedCovers.clear();
			fetchedCovers.clear();
			artworkSizes.clear();
		}
		List<Artwork> artworkList = tag.getArtworkList();
		if (artworkList != null && !artworkList.isEmpty()) {
			try {
				File coverFile = null;
				Bitmap bitmap = null;
				for (Artwork artwork : artworkList) {
					// Sameness is judged by byte length alone: a picture whose length is already
					// in artworkSizes is skipped.
					int length = artwork.getBinaryData().length;
					// the same picture in several files is shown only once
					if (!artworkSizes.contains(length)) {
						artworkSizes.add(Integer.valueOf(length));
						Bitmap scaledImage = MediaUtils.decodeSampledBytes(artwork.getBinaryData(), thumbnailSize);
						if (scaledImage == null) {
							Toast.makeText(this, R.string.message_error_loading_artwork, Toast.LENGTH_LONG).show();
							continue;
						}
						coverFile = MediaUtils.saveBitmap(scaledImage, this, file.getName());
						String pictureType = PictureTypes.getInstanceOf().getValueForId(artwork.getPictureType());
						coverInfo = new CoverInfo(pictureType, artwork.getMimeType(), scaledImage.getWidth(), scaledImage.getHeight(), file);
						coverInfo.dataLength = artwork.getBinaryData().length;
						addedCovers.put(coverFile, coverInfo);
						bitmap = scaledImage;
					}
				}
				// The display is set only while nothing is selected, so the first file with a
				// decodable picture decides what is shown.
				if (bitmap != null && selectedCover == null) {
					coverImage.setImageBitmap(bitmap);
					coverLabel.setText(coverInfo.toString());
					selectedCover = coverFile;
				}
			}
			catch (Throwable e) {
				System.gc();
				Toast.makeText(this, getString(R.string.message_error_unexpected, e.getMessage()), Toast.LENGTH_LONG).show();
			}
		}
		updateNavigation();
	}

	/**
	 * Updates media store entries of the given files from their savedTags snapshots and hands
	 * files the store doesn't know to the media scanner; it runs on the saving and renaming
	 * threads.
	 */
	private void updateMediaStore(Collection<File> files, File renamedFile, Map<File, TagData> tags) {
		final List<File> unknownFiles = new ArrayList<File>();
		for (File file : files) {
			file.getAbsolutePath();
			try {
				String canonicalPath = file.getCanonicalPath();
				// A path without an album id counts as unknown to the media store and goes to the
				// scanner instead.
				if (MediaUtils.getAlbumIdForPath(this, canonicalPath) == null) {
					unknownFiles.add(file);
					continue;
				}
				// For a known file the track entry gets the saved tag values, the album's art
				// entry is removed, and when a renamed file is given, album art is set from it.
				MediaUtils.updateTrackTags(this, canonicalPath, tags.get(file));
				AlbumArt entry = MediaUtils.queryAlbum(this, MediaUtils.getAlbumIdForPath(this, canonicalPath));
				MediaUtils.deleteAlbumArt(this, entry);
				if (renamedFile != null) {
					MediaUtils.setAlbumArt(getApplicationContext(), renamedFile, entry);
				}
			}
			catch (Throwable e) {
			}
		}
		// files unknown to the media store are scanned
		filesToScan = unknownFiles;
		// The connection is made once per screen and reused; its connected callback reads the
		// filesToScan field, so it scans the list of the latest call.
		if (scanner == null) {
			scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
				public void onMediaScannerConnected() {
					for (File file : filesToScan) {
						scanner.scanFile(file.getAbsolutePath(), null);
					}
				}
				public void onScanCompleted(String path, Uri uri) {
					// A scan that gives no uri marks that a wider rescan should be broadcast when
					// the screen closes.
					if (uri == null) {
						markRescanNeeded();
					}
				}
			});
		}
		if (!scanner.isConnected()) {
			// connect returns before the connection is made; the scanning then happens in
			// onMediaScannerConnected.
			scanner.connect();
		} else {
			// A connected scanner calls onMediaScannerConnected no more, so these are scanned now.
			for (File file : unknownFiles) {
				scanner.scanFile(file.getAbsolutePath(), null);
			}
		}
	}

	/**
	 * Saves on a worker thread. Each file is read fresh, edited by applyFields and committed on
	 * its own. A file that java.io can't write (on the SD card) is edited in a copy in the cache
	 * folder, which storageHelper copies back through the granted tree; the copy is then deleted.
	 * A failing file is reported, and the rest go on.
	 */
	void startSaving(final Collection<File> files, final boolean finishAfterSaving) {
		progressDialog.setTitle(R.string.message_progress_saving_files_title);
		progressDialog.setMessage("");
		progressDialog.show();
		new Thread() {
			public void run() {
				// The flag is reset so a cancel during loading doesn't stop this run; cancelling
				// now stops before the next file, and files already committed stay written.
				cancelled = false;
				for (File file : files) {
					if (cancelled) {
						break;
					}
					try {
						File target = file;
						if (!StorageHelper.isWritable(file)) {
							// Files are handled one at a time, so the cache copy of one file is
							// deleted before a file with the same name from another folder is
							// copied to the same path.
							target = new File(getCacheDir(), file.getName());
							storageHelper.copyFile(file, target);
						}
						AudioFile audioFile = AudioFileIO.read(target);
						Tag tag = getOrConvertTag(audioFile);
						// applyFields gets the chosen file, not the copy, because keywordValues,
						// the covers' source files and savedTags are all keyed by the chosen
						// files.
						applyFields(tag, file);
						audioFile.commit();
						if (target != file) {
							// The copy is deleted whether or not copying back worked; a failed
							// copy-back is reported with the file's path through the catch below.
							boolean copied = storageHelper.copyFile(target, file);
							target.delete();
							if (!copied) {
								throw new IOException(file.getPath());
							}
						}
					}
					catch (final Exception e) {
						// Each failing file gets its own toast, and the loop goes on with the next
						// one.
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(Edit.this, getString(R.string.message_error_unexpected, e.getMessage()), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				// The media store update covers all given files after the loop, including any that
				// failed or were skipped by cancelling.
				updateMediaStore(files, null, savedTags);
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						// The screen closes only after the dialog is dismissed and only for OK.
						if (finishAfterSaving) {
							finish();
						}
					}
				});
			}
		}.start();
	}

	// writes the edited fields into the tag; <keep> leaves the value or takes one parsed from the filename
	private void applyFields(Tag tag, File file) throws IOException, FieldDataInvalidException {
		// values holds what filename parsing or a search result stored for this file; it is null
		// when neither ran for it.
		Map<String, String> values = keywordValues.get(file);
		String title = titleField.getText().toString();
		// Field text "<keep>" in any case leaves the title unless values has %title%; "" or
		// "<blank>" deletes it; any other text is written, so in multiple mode one typed title
		// goes to every file.
		if (!title.equalsIgnoreCase("<keep>")) {
			if (!title.equals("") && !title.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.TITLE, title);
			}
			else {
				tag.deleteField(FieldKey.TITLE);
			}
		}
		else if (values != null && values.containsKey("%title%")) {
			tag.setField(FieldKey.TITLE, values.get("%title%"));
		}
		String artist = artistField.getText().toString();
		if (!artist.equalsIgnoreCase("<keep>")) {
			if (!artist.equals("") && !artist.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.ARTIST, artist);
			}
			else {
				tag.deleteField(FieldKey.ARTIST);
			}
		}
		else if (values != null && values.containsKey("%artist%")) {
			tag.setField(FieldKey.ARTIST, values.get("%artist%"));
		}
		String album = albumField.getText().toString();
		if (!album.equalsIgnoreCase("<keep>")) {
			if (!album.equals("") && !album.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.ALBUM, album);
			}
			else {
				tag.deleteField(FieldKey.ALBUM);
			}
		}
		else if (values != null && values.containsKey("%album%")) {
			tag.setField(FieldKey.ALBUM, values.get("%album%"));
		}
		String year = yearField.getText().toString();
		if (!year.equalsIgnoreCase("<keep>")) {
			if (!year.equals("") && !year.equalsIgnoreCase("<blank>")) {
				// A NumberFormatException from setField is reported as "Invalid year" and the year
				// stays as it was; other exceptions end this file's save through startSaving's
				// catch.
				try {
					tag.setField(FieldKey.YEAR, year);
				}
				catch (NumberFormatException e) {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(Edit.this, "Invalid year", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			else {
				tag.deleteField(FieldKey.YEAR);
			}
		}
		else if (values != null && values.containsKey("%year%")) {
			// A parsed year that setField rejects is dropped without a message.
			try {
				tag.setField(FieldKey.YEAR, values.get("%year%"));
			}
			catch (Exception e) {
			}
		}
		String track = trackField.getText().toString();
		if (!track.equalsIgnoreCase("<keep>")) {
			if (!track.equals("") && !track.equalsIgnoreCase("<blank>")) {
				// Here any exception is caught, so a track number the tag rejects only gives a
				// toast and never ends the save.
				try {
					tag.setField(FieldKey.TRACK, track);
				}
				catch (Exception e) {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(Edit.this, "Invalid track number", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			else {
				tag.deleteField(FieldKey.TRACK);
			}
		}
		else if (values != null && values.containsKey("%track%")) {
			try {
				tag.setField(FieldKey.TRACK, values.get("%track%"));
			}
			catch (Exception e) {
			}
		}
		String genre = genreField.getText().toString();
		if (!genre.equalsIgnoreCase("<keep>")) {
			if (!genre.equals("") && !genre.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.GENRE, genre);
			}
			else {
				tag.deleteField(FieldKey.GENRE);
			}
		}
		else if (values != null && values.containsKey("%genre%")) {
			tag.setField(FieldKey.GENRE, values.get("%genre%"));
		}
		String comment = commentField.getText().toString();
		if (!comment.equalsIgnoreCase("<keep>")) {
			if (!comment.equals("") && !comment.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.COMMENT, comment);
			}
			else {
				tag.deleteField(FieldKey.COMMENT);
			}
		}
		else if (values != null && values.containsKey("%comment%")) {
			tag.setField(FieldKey.COMMENT, values.get("%comment%"));
		}
		// Disc number, composer and album artist take nothing from values, so <keep> always leaves
		// them as they are.
		String discNumber = discNumberField.getText().toString();
		if (!discNumber.equalsIgnoreCase("<keep>")) {
			if (!discNumber.equals("") && !discNumber.equalsIgnoreCase("<blank>")) {
				try {
					tag.setField(FieldKey.DISC_NO, discNumber);
				}
				catch (NumberFormatException e) {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(Edit.this, "Invalid disc number", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			else {
				tag.deleteField(FieldKey.DISC_NO);
			}
		}
		String composer = composerField.getText().toString();
		if (!composer.equalsIgnoreCase("<keep>")) {
			if (!composer.equals("") && !composer.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.COMPOSER, composer);
			}
			else {
				tag.deleteField(FieldKey.COMPOSER);
			}
		}
		String albumArtist = albumArtistField.getText().toString();
		if (!albumArtist.equalsIgnoreCase("<keep>")) {
			if (!albumArtist.equals("") && !albumArtist.equalsIgnoreCase("<blank>")) {
				tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
			}
			else {
				tag.deleteField(FieldKey.ALBUM_ARTIST);
			}
		}
		// Removal deletes every picture of this file and empties addedCovers and removedCovers;
		// the flag stays set, so later files of the same save lose theirs too.
		if (removeAllArtwork) {
			tag.deleteArtworkField();
			addedCovers.clear();
			removedCovers.clear();
		}
		else if (copyArtwork) {
			// covers of the other files are added unless a picture of the same size is already there
			for (File coverFile : addedCovers.keySet()) {
				// Pictures that came from this very file are skipped, and dataLength, the original
				// picture's byte size, is compared with each existing picture.
				if (!addedCovers.get(coverFile).sourceFile.equals(file)) {
					boolean present = false;
					for (Artwork existing : tag.getArtworkList()) {
						if (existing.getBinaryData().length == addedCovers.get(coverFile).dataLength) {
							present = true;
							break;
						}
					}
					if (!present) {
						// The picture written is read from coverFile, the scaled image saved when
						// the cover was loaded.
						Artwork artwork = Artwork.createArtworkFromFile(coverFile);
						artwork.setPictureType(PictureTypes.getInstanceOf().getIdForValue(addedCovers.get(coverFile).pictureType));
						tag.addField(artwork);
					}
				}
			}
		}
		// Fetched covers are added to each saved file whatever the checkboxes say, after any
		// deletion above.
		for (File coverFile : fetchedCovers.keySet()) {
			Artwork artwork = Artwork.createArtworkFromFile(coverFile);
			artwork.setPictureType(PictureTypes.getInstanceOf().getIdForValue(fetchedCovers.get(coverFile).pictureType));
			tag.addField(artwork);
		}
		// The snapshot read back from the edited tag replaces the loaded one, so updateMediaStore
		// writes the values actually saved.
		TagData tagData = new TagData(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM),
				tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK), tag.getFirst(FieldKey.GENRE),
				tag.getFirst(FieldKey.COMMENT));
		savedTags.put(file, tagData);
	}

	/**
	 * Decodes a cover file at thumbnailSize and caches it by file; the cache is emptied when it
	 * holds more than 10 entries before an add, so it reaches 11 at most, and the 12th new file
	 * leaves only itself cached.
	 */
	Bitmap getThumbnail(File file) throws FileNotFoundException {
		Bitmap bitmap;
		if (thumbnailCache.containsKey(file)) {
			bitmap = thumbnailCache.get(file);
		}
		else {
			bitmap = MediaUtils.decodeSampledFile(file, thumbnailSize);
			if (thumbnailCache.size() > 10) {
				thumbnailCache.clear();
			}
			thumbnailCache.put(file, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * Recomputes the artwork buttons from selectedCover's index in added covers followed by
	 * fetched covers: with 3 covers and the second selected both arrows work, with the first only
	 * Next; Add stays enabled and Remove works only for a fetched cover.
	 */
	final void updateNavigation() {
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		addButton.setEnabled(true);
		removeButton.setEnabled(false);
		if (selectedCover != null && fetchedCovers.containsKey(selectedCover)) {
			removeButton.setEnabled(true);
		}
		List<File> covers = new ArrayList<File>(addedCovers.keySet());
		covers.addAll(fetchedCovers.keySet());
		if (!covers.isEmpty() && selectedCover != null) {
			int currentIndex = covers.indexOf(selectedCover);
			if (currentIndex < covers.size() - 1) {
				nextButton.setEnabled(true);
			}
			if (currentIndex > 0) {
				previousButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Splits a template such as "%track% - %title%" at its placeholders and finds the literal
	 * pieces in filename in order; the text before each piece goes to the next placeholder and the
	 * rest after the last piece to the one after. "03 - Intro" gives %track% = 03 and %title% =
	 * Intro; on any exception the map filled so far is returned.
	 */
	private static Map<String, String> parseTemplate(String templateString, String filename) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			// Only these seven placeholders are recognized here; %0track% and %00track% from the
			// shared placeholder list stay literal template text.
			Pattern p = Pattern.compile("%track%|%title%|%artist%|%album%|%genre%|%comment%|%year%+");
			String[] split = p.split(templateString);
			List<String> splitList = new ArrayList<String>();
			// Empty pieces are dropped, so "%artist%%title%" has no pieces and the whole name goes
			// to %artist%.
			for (String s : split) {
				if (s.length() > 0) {
					splitList.add(s);
				}
			}
			split = splitList.toArray(new String[0]);
			Matcher m = p.matcher(templateString);
			List<String> keys = new ArrayList<String>();
			while (m.find()) {
				keys.add(m.group());
			}

			if (!keys.isEmpty()) {
				for (String s : split) {
					// Every piece must appear somewhere in filename, otherwise nothing is parsed.
					if (!filename.contains(s)) {
						return result;
					}
				}

				String remaining = filename;
				for (int i = 0; i < split.length; i++) {
					if (remaining.contains(split[i])) {
						int matchIndex = remaining.indexOf(split[i]);
						String matchedString = remaining;
						// A piece found at the very start leaves no value text before it.
						if (matchIndex == 0) {
							remaining = matchedString.substring(split[i].length());
							matchedString = "";
						}
						else {
							matchedString = matchedString.substring(0, matchIndex);
							remaining = remaining.substring(matchedString.length() + split[i].length());
						}
						// Text before a separator that starts the template belongs to no key, and
						// an empty value gives its key no value.
						if (!keys.isEmpty() && !(i == 0 && templateString.startsWith(split[0]))) {
							String key = keys.remove(0);
							if (matchedString.length() > 0) {
								result.put(key, matchedString);
							}
						}
					}
				}
				// For "(%track%) %title%" and "(03) Intro", "(" is skipped as leading text, ") "
				// closes %track% = 03, and Intro remains for %title%.
				if (!keys.isEmpty() && remaining.length() > 0) {
					result.put(keys.remove(0), remaining);
				}
			}
		}
		catch (Exception e) {
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 0 to 4 are what onOptionsItemSelected dispatches on; the order values list
		// rename from tags, filename to tags, remove, preferences, then about.
		super.onCreateOptionsMenu(menu);
		menu.add(0, 3, 0, R.string.menu_tag_to_filename)
			.setIcon(com.zennorel.tagger.trial.R.drawable.ic_mp_repeat_off_btn);
		menu.add(0, 4, 1, R.string.menu_filename_to_tag)
			.setIcon(com.zennorel.tagger.trial.R.drawable.ic_mp_repeat_off_btn2);
		// The label names tags in the plural in multiple mode and a single tag otherwise.
		menu.add(0, 2, 2, multipleMode ? R.string.menu_remove_tags : R.string.menu_remove_tag)
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, 0, 3, R.string.pref_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 4, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result;
		if (itemId == 3) { // rename from tags
			// The file named in the message is the one on screen in sequential mode, the only
			// loaded one in single mode, and none in multiple mode, which uses a general message.
			String file = sequentialMode ? currentFile.getName() : (singleMode ? savedTags.keySet().iterator().next().getName() : "");
			String message = multipleMode ? getString(R.string.message_rename_tags_to_filenames) : getString(R.string.message_rename_tag_to_filename, file);

			AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle(R.string.message_rename_tag_to_filename_title)
				.setMessage(message);

			LinearLayout l = (LinearLayout)((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tag_to_filename, null);
			alert.setView(l);

			final EditText renameEdit = (EditText) l.findViewById(R.id.rename_edit);

			alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					// The template is used exactly as typed; startRenaming does the work on its
					// own thread.
					startRenaming(renameEdit.getText().toString());
				}
			});

			final Spinner keywordSpinner = (Spinner) l.findViewById(R.id.keyword_spinner);
			keywordSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item, placeholders));
			keywordSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				// Spinner reports its initial item once after it is shown; that first call is
				// ignored so opening the dialog inserts nothing, and each later pick of a
				// different item inserts its text.
				boolean firstSelection = false;
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (!firstSelection) {
						firstSelection = true;
					}
					else {
						CharSequence txt = ((TextView) v).getText();
						int start = renameEdit.getSelectionStart();
						int end = renameEdit.getSelectionEnd();
						// Start may lie after end when text was selected backwards, hence min and
						// max; the placeholder replaces the selection or goes in at the cursor.
						renameEdit.getText().replace(Math.min(start, end), Math.max(start, end), txt, 0, txt.length());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			Button keywordButton = (Button) l.findViewById(R.id.keyword_spinner_button);
			keywordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					keywordSpinner.performClick();
				}
			});

			alert.setNegativeButton(R.string.button_cancel, null);
			alert.show(); 

			result = true;
		}
		else if (itemId == 4) { // filenames to tags
			// Same choice of file name as for renaming, used here in the dialog title.
			String file = sequentialMode ? currentFile.getName() : (singleMode ? savedTags.keySet().iterator().next().getName() : "");

			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			if (multipleMode)
				alert.setTitle(R.string.message_rename_filenames_to_tag_title);
			else
				alert.setTitle(getString(R.string.message_rename_filename_to_tag_title, file));

			LinearLayout l = (LinearLayout)((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filename_to_tag, null);
			alert.setView(l);

			final EditText renameEdit = (EditText) l.findViewById(R.id.rename_edit);

			final Spinner keywordSpinner = (Spinner) l.findViewById(R.id.keyword_spinner);
			keywordSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item, placeholders));
			keywordSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				boolean firstSelection = false;
				public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
					if (!firstSelection) {
						firstSelection = true;
					}
					else {
						CharSequence txt = ((TextView) v).getText();
						int start = renameEdit.getSelectionStart();
						int end = renameEdit.getSelectionEnd();
						renameEdit.getText().replace(Math.min(start, end), Math.max(start, end), txt, 0, txt.length());
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			Button keywordButton = (Button) l.findViewById(R.id.keyword_spinner_button);
			keywordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					keywordSpinner.performClick();
				}
			});


			final TextView proofText = (TextView) l.findViewById(R.id.proof_text);
			// The preview parses the current name without its extension; in multiple mode a hint
			// is shown instead, as names differ per file.
			final String name = MediaUtils.stripExtension(file);
			if (multipleMode) {
				proofText.setText(R.string.message_rename_filename_to_tag_check_spinner);
			}
			else {
				Map<String, String> args = parseTemplate(renameEdit.getText().toString(), name);
				StringBuffer buf = new StringBuffer();
				// Preview lines read like "%track% = 03, %title% = Intro, ", in the HashMap's
				// iteration order.
				for (Entry<String, String> e : args.entrySet()) {
					buf.append(e.getKey()).append(" = ").append(e.getValue()).append(", ");
				}
				proofText.setText(buf);
			}
			
			renameEdit.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,int before, int count) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
					// The preview follows each edit of the template, outside multiple mode.
					if (!multipleMode) {
						Map<String, String> args = parseTemplate(s.toString(), name);
						StringBuffer buf = new StringBuffer();
						for (Entry<String, String> e : args.entrySet()) {
							buf.append(e.getKey()).append(" = ").append(e.getValue()).append(", ");
						}
						proofText.setText(buf);
					}
				}
				});

			alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					Collection<File> filesToProcess = savedTags.keySet();
					// Sequential mode parses only the file on screen; the other modes parse every
					// loaded file.
					if (sequentialMode) {
						filesToProcess = Arrays.asList(currentFile);
					}
					
					for (File file : filesToProcess) {
						String filename = MediaUtils.stripExtension(file.getName());
						Map<String, String> vars = parseTemplate(renameEdit.getText().toString(), filename);
						// Each file's parsed map is stored even when empty, replacing any earlier
						// one.
						keywordValues.put(file, vars);
						for (Entry<String, String> entry : vars.entrySet()) {
							if (entry.getKey().equals("%title%")) {
								// In multiple mode each file keeps its own value: the field shows
								// <keep> so applyFields takes the per-file value from
								// keywordValues, and the spinner gains the value for picking;
								// otherwise the field gets the value directly.
								if (multipleMode) {
									addSpinnerItem(titleSpinner, entry.getValue());
									titleField.setText("<keep>");
								}
								else {
									titleField.setText(entry.getValue());
								}
							}
							else if (entry.getKey().equals("%artist%")) {
								if (multipleMode) {
									addSpinnerItem(artistSpinner, entry.getValue());
									artistField.setText("<keep>");
								}
								else {
									artistField.setText(entry.getValue());
								}
							}
							else if (entry.getKey().equals("%album%")) {
								if (multipleMode) {
									addSpinnerItem(albumSpinner, entry.getValue());
									albumField.setText("<keep>");
								}
								else {
									albumField.setText(entry.getValue());
								}
							}
							else if (entry.getKey().equals("%track%")) {
								if (multipleMode) {
									addSpinnerItem(trackSpinner, entry.getValue());
									trackField.setText("<keep>");
								}
								else {
									trackField.setText(entry.getValue());
								}
							}
							else if (entry.getKey().equals("%genre%")) {
								if (multipleMode) {
									addSpinnerItem(genreSpinner, entry.getValue());
									genreField.setText("<keep>");
								}
								else {
									genreField.setText(entry.getValue());
								}
							}
							else if (entry.getKey().equals("%year%")) {
								if (multipleMode) {
									addSpinnerItem(yearSpinner, entry.getValue());
									yearField.setText("<keep>");
								}
								else {
									yearField.setText(entry.getValue());
								}
							}
							else if (entry.getKey().equals("%comment%")) {
								if (multipleMode) {
									addSpinnerItem(commentSpinner, entry.getValue());
									commentField.setText("<keep>");
								}
								else {
									commentField.setText(entry.getValue());
								}
							}
						}
					}
				}
			});
	
			alert.setNegativeButton(R.string.button_cancel, null);
			alert.show(); 

			result = true;
		}
		else if (itemId == 2) {
			// Only the views change, and Remove all artwork is checked. Saving then deletes every
			// emptied field and the artwork.
			titleField.setText("");
			artistField.setText("");
			albumField.setText("");
			yearField.setText("");
			trackField.setText("");
			genreField.setText("");
			commentField.setText("");
			discNumberField.setText("");
			composerField.setText("");
			albumArtistField.setText("");
			// Emptying the cover maps keeps applyFields from adding any picture back, and checking
			// the box fires its listener, which sets removeAllArtwork.
			fetchedCovers.clear();
			addedCovers.clear();
			removeArtworkCheck.setChecked(true);
			coverImage.setImageDrawable(defaultCover);
			coverLabel.setText(R.string.label_no_artwork);
			selectedCover = null;
			updateNavigation();
			result = true;
		}
		else if (itemId == 0) {
			final Intent intent = new Intent(this, Preferences.class);
			// The result comes back with request code 1004, where onActivityResult may show an
			// interstitial.
			startActivityForResult(intent, 1004);
			result = true;
		}
		else if (itemId == 1) {
			Start.showAbout(this);
			result = true;
		}
		else {
			result = false;
		}
		return result;
	}

	@Override
	public void onPause() {
		// The banner view is paused before the activity pauses and resumed after it resumes.
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
	}

	
	@Override
	protected void onDestroy() {
		// Drops cover info and cached thumbnails held by this screen before it goes.
		addedCovers.clear();
		fetchedCovers.clear();
		thumbnailCache.clear();
		if (licenseChecker != null) licenseChecker.a();
		// Disconnects only a scanner that is still connected.
		if (scanner != null && scanner.isConnected()) scanner.disconnect();

		// When some scan returned no uri, a media-mounted broadcast for external storage asks for
		// a wider rescan; any failure to send it is ignored.
		if (mediaRescanNeeded) {
			try {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (Exception e) {
				// fail, whatever
			}
		}
		
		if (adView != null) adView.destroy();
		if (amazonAdView != null) amazonAdView.destroy();
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == 1002) {

			if (resultCode == RESULT_OK) {
				treeUri = intent.getData();
				// Taking the persistable read and write permission keeps access to the chosen tree
				// after restarts; treeUri holds it for this screen too.
				getContentResolver().takePersistableUriPermission(treeUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			}

		} else if (requestCode == 1003) {

			if (resultCode == RESULT_OK) {
				final Uri uri = intent.getData();
				// The uri's last path segment names the saved cover file and is shown in the
				// progress dialog.
				final String name = uri.getLastPathSegment();
				progressDialog.setMessage(name);
				progressDialog.setTitle(R.string.message_loading_image_title);
				progressDialog.show();
				// Decoding runs off the main thread at full size; an image that can't be decoded
				// gives a null bitmap, and the exception that follows ends in the toast below.
				new Thread() {

					@Override
					public void run() {
						try {
							InputStream in = getContentResolver().openInputStream(uri);
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							in.close();
							final File coverFile = MediaUtils.saveBitmap(bitmap, Edit.this, name);
							// The picked picture is labeled as a front cover, with the type the
							// content resolver reports and the full image size.
							final CoverInfo coverInfo = new CoverInfo("Cover (front)", getContentResolver().getType(uri), bitmap.getWidth(), bitmap.getHeight(), coverFile);
							// As a fetched cover it is written to each file on the next save.
							fetchedCovers.put(coverFile, coverInfo);
							final Bitmap thumbnail = getThumbnail(coverFile);
							handler.post(new Runnable() {

								public void run() {
									progressDialog.dismiss();
									coverImage.setImageBitmap(thumbnail);
									coverLabel.setText(coverInfo.toString());
									selectedCover = coverFile;
									updateNavigation();
								}
							});
						}
						catch (final Exception e) {
							handler.post(new Runnable() {

								public void run() {
									progressDialog.dismiss();
									Toast.makeText(Edit.this, getString(R.string.message_error_unexpected, e.getMessage()), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}.start();
			}

		} else if (requestCode == 1004) {

			// After returning from preferences a loaded interstitial is shown by random chance;
			// one not yet loaded starts loading for a later return.
			if (interstitialAd != null && interstitialAd.isLoaded() && MediaUtils.randomChance()) {
				interstitialAd.show();
			}
			else if (interstitialAd != null && !interstitialAd.isLoaded()) {
				AdManager.loadInterstitialAd(interstitialAd);
			}

		} else if (requestCode == 1001) {

			// Runs for any result code; what the search screen left in AlbumNet.covers decides
			// what is added.
			try {
				if (interstitialAd != null && interstitialAd.isLoaded() && MediaUtils.randomChance()) {
					interstitialAd.show();
				}
				else if (interstitialAd != null && !interstitialAd.isLoaded()) {
					AdManager.loadInterstitialAd(interstitialAd);
				}
				
				boolean firstSet = false;
				// Each found bitmap is saved to a file and added as a fetched front cover; the
				// first becomes the displayed selection, and the static list is cleared afterwards
				// so the next search starts empty.
				for (Bitmap b : AlbumNet.covers) {
					File imageFile = MediaUtils.saveBitmap(b, this, b.toString());
					CoverInfo cInfo = new CoverInfo("Cover (front)", "image/png", b.getWidth(), b.getHeight(), imageFile);
					fetchedCovers.put(imageFile, cInfo);
					if (!firstSet) {
						coverImage.setImageBitmap(b);
						coverLabel.setText(cInfo.toString());
						selectedCover = imageFile;
						firstSet = true;
					}
				}
				AlbumNet.covers.clear();
				updateNavigation();
				// AlbumNet.fileCovers maps files to a title; in multiple mode each title goes into
				// that file's keywordValues as %title% and the field shows <keep>, so applyFields
				// writes the title per file; otherwise the field takes the title, the last one
				// winning.
				for (Entry<File, String> entry : AlbumNet.fileCovers.entrySet()) {
					if (entry.getValue() != null) {
						if (multipleMode) {
							Map<String, String> m = keywordValues.get(entry.getKey());
							if (m == null) {
								keywordValues.put(entry.getKey(), m = new HashMap<String, String>());
								m.put("%title%", entry.getValue());
							}
							else {
								m.put("%title%", entry.getValue());
							}
							addSpinnerItem(titleSpinner, entry.getValue());
							titleField.setText("<keep>");
						}
						else {
							titleField.setText(entry.getValue());
						}
					}
				}
			}
			catch (Exception e) {
				// Any failure while taking the results is only logged; covers added before it
				// stay.
				Log.e("foo", e.getMessage(), e);
			}
		}
	}
}
