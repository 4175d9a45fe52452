/*
 * Searches an online album service for releases matching the artist and album passed in the
 * launching intent, lists them, and on a tap downloads that release's details and cover images
 * into a full-screen dialog where the user picks what to copy back. onCreate starts a worker
 * thread for searchAlbums; onListItemClick starts another for lookupAlbum and the image downloads.
 * Each worker posts its outcome through the handler, so the UI is only touched on the main thread.
 * Dialog 0 is a shared progress dialog, and dialog 1 is built once in onCreateDialog and refilled
 * by onPrepareDialog before each showing. The user's choices are left in the public static
 * fileCovers map and covers list when the activity finishes, and the cancel paths reset them.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.zennorel.AdManager;
import com.zennorel.tagger.client.MusicServiceImpl;
import com.zennorel.tagger.discogs.DiscogsProvider;
import com.zennorel.tagger.model.Album;
import com.zennorel.tagger.model.Image;
import com.zennorel.tagger.model.MusicService;
import com.zennorel.tagger.model.SearchResult;
import com.zennorel.tagger.model.Track;
import com.zennorel.tagger.trial.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AlbumNet extends ListActivity
{

   /**
    * Dialog id 1, created once in onCreateDialog and reused for every release shown.
    */
   private Dialog releaseDialog;
   /**
    * This view field and those below it, through copyArtworkBox, are looked up from dialog 1's
    * layout in onCreateDialog, so they stay null until that dialog is first created.
    */
   private TextView artistView;
   private TextView titleView;
   private TextView labelView;
   private TextView releaseDateView;
   private TextView formatView;
   private ImageView coverView;
   private Button okButton;
   private Button cancelButton;
   private Button forwardButton;
   private Button backButton;
   private LinearLayout buttonHolder;
   private ListView trackList;
   private CheckBox copyFieldsBox;
   private CheckBox copyArtworkBox;
   /**
    * Assigned inside onCreateDialog(0). showDialog(0) runs that synchronously on first use, so the
    * setMessage calls right after showDialog(0) see a non-null value.
    */
   private ProgressDialog progressDialog;
   /**
    * Both ad references stay null unless setupAds finds ads enabled and not removed.
    */
   private AdView adView;
   private AdLayout amazonAdView;

   /**
    * Created with dialog 1; the OK button reads its selections map.
    */
   private TrackListAdapter trackAdapter;
   AlbumListAdapter albumAdapter;

   /**
    * Has one key per file in Edit.savedTags. A value is either null or the key of the
    * trackAdapter.selections entry whose value matched that file's name.
    */
   public static Map<File, String> fileCovers = new HashMap<File, String>();
   /**
    * Decoded cover bitmaps from the latest release lookup, in download order; coverIndex points
    * into this list.
    */
   public static List<Bitmap> covers = new ArrayList<Bitmap>();

   private Bitmap placeholderCover;

   /**
    * Index of the cover shown in dialog 1. onPrepareDialog resets it to 0, and updateCoverButtons
    * enables the back and forward buttons only while a step stays inside covers.
    */
   private int coverIndex;
   /**
    * Created on the UI thread in onCreate, so runnables posted from the worker threads run on the
    * UI thread.
    */
   Handler handler;
   /**
    * Written by the lookup thread before it posts to the handler; onPrepareDialog reads it when
    * dialog 1 opens.
    */
   Album albumDetails;
   /**
    * Both flags are written by worker threads and by dialog callbacks, and they decide whether a
    * finished worker's result is shown or dropped.
    */
   boolean searchCancelled;
   boolean searchFinished;
   MusicService searchProvider;
   SharedPreferences preferences;

   /**
    * Called when the activity is first created.
    */
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Intent intent = getIntent();
      final String artist = intent.getStringExtra("artist");
      final String album = intent.getStringExtra("album");
      // Defaults to 10 results when the intent carries no limit.
      final int limit = intent.getIntExtra("limit", 10);
      // With no extra, the Amazon radio id is used; any other id selects the Discogs provider.
      int searchSite = intent.getIntExtra("searchSite", R.id.radio_amazon);
      if (searchSite == R.id.radio_amazon)
      {
         searchProvider = new MusicServiceImpl();
      }
      else
      {
         searchProvider = new DiscogsProvider();
      }

      setContentView(R.layout.album_results);

      setTitle(getString(R.string.label_album_net_title, (searchSite == R.id.radio_amazon ? "Amazon" : "Discogs")));

      handler = new Handler();
      // The static collections outlive any one activity instance, so leftovers from an earlier run
      // are cleared and the keys are reseeded from the files currently held in Edit.savedTags.
      covers.clear();
      fileCovers.clear();
      Set<File> files = Edit.savedTags.keySet();
      for (File file : files)
      {
         fileCovers.put(file, null);
      }

      ListView list = getListView();
      list.setChoiceMode(ListView.CHOICE_MODE_NONE);
      albumAdapter = new AlbumListAdapter(this, new ArrayList<SearchResult>());
      setListAdapter(albumAdapter);
      placeholderCover = BitmapFactory.decodeResource(getResources(), R.drawable.image_big);
      preferences = PreferenceManager.getDefaultSharedPreferences(this);

      showDialog(0);

      progressDialog.setMessage(getString(R.string.message_fetching_results));

      Thread searchThread = new Thread("search thread")
      {
         @Override
         public final void run()
         {
            // searchFinished starts false, so cancelling the progress dialog during the search
            // asks for confirmation rather than silently dropping the result.
            searchCancelled = false;
            searchFinished = false;
            Exception error = null;
            List<SearchResult> results = null;
            try
            {
               // Exceptions are captured instead of rethrown so the UI thread can report them in
               // an alert.
               results = searchProvider.searchAlbums(artist, album, limit);
            }
            catch (Exception e)
            {
               error = e;
            }
            searchFinished = true;

            // If the user cancelled after the search ended, the result is dropped and the UI is
            // left alone.
            if (!searchCancelled)
            {
               // Copied into final locals so the posted runnable can capture them.
               final Exception failure = error;
               final List<SearchResult> found = results;

               handler.post(new Runnable()
               {
                  public final void run()
                  {
                     try
                     {
                        if (failure != null)
                        {
                           String message = failure.getMessage();
                           if (message == null)
                           {
                              message = "Error";
                           }
                           message = message.replaceAll("http://[^\\s]+", "[url]");
                           AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                   .setTitle(R.string.message_error_fetching_album_data_title)
                                   .setMessage(message);
                           builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                           {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i)
                              {
                                 dialogInterface.dismiss();
                              }
                           });
                           // The progress dialog is dismissed before the alert appears so the two
                           // are not stacked.
                           dismissDialog(0);
                           builder.show();
                        }
                        else if (found == null || found.isEmpty())
                        {
                           AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                   .setTitle(R.string.message_empty_album_data_title)
                                   .setMessage(R.string.message_empty_album_data);
                           builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                           {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i)
                              {
                                 dialogInterface.dismiss();
                              }
                           });
                           dismissDialog(0);
                           builder.show();
                        }
                        else
                        {
                           // Replaces any earlier rows with this search's results, in provider
                           // order.
                           albumAdapter.clear();
                           for (SearchResult result : found)
                           {
                              albumAdapter.add(result);
                           }
                           albumAdapter.notifyDataSetChanged();
                           dismissDialog(0);
                        }
                     }
                     catch (Exception e)
                     {
                        // Errors while updating the UI are ignored.
                     }
                  }
               });
            }
         }
      };
      searchThread.start();
      setupAds();

   }

   /**
    * The ad view references are fetched only while ads are enabled and not removed. Otherwise
    * they stay null, and the lifecycle methods skip them.
    */
   private void setupAds()
   {
      AdManager.setupBannerAds(this);
      if (Start.adsEnabled && !Start.adsRemoved)
      {
         adView = (AdView) this.findViewById(R.id.adView);
         amazonAdView = (AdLayout) this.findViewById(R.id.amazonAdView);
      }
   }

   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      // The ad view references are fetched again after a configuration change.
      setupAds();
   }

   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      // The row's SearchResult supplies the id passed to lookupAlbum.
      final SearchResult result = (SearchResult) l.getItemAtPosition(position);
      showDialog(0);

      // Reuses dialog 0 with a different message for the release lookup.
      progressDialog.setMessage(getString(R.string.message_fetching_release));
      Thread urlThread = new Thread("search thread")
      {
         @Override
         public final void run()
         {
            // Only searchCancelled is reset here. searchFinished keeps the true value set when the
            // first search ended, so cancelling during a lookup marks it cancelled at once, with
            // no confirmation.
            searchCancelled = false;
            Exception error = null;
            Album details = null;

            try
            {
               // The id comes from the result's getAsin, whichever provider is in use.
               details = searchProvider.lookupAlbum(result.getAsin());
            }
            catch (Exception e)
            {
               error = e;
            }

            // The image downloads below also happen on this worker thread, and they are skipped
            // when the lookup was cancelled.
            if (!searchCancelled)
            {
               albumDetails = details;

               // Covers from an earlier lookup are discarded. fileCovers keeps its keys, but every
               // value goes back to null.
               covers.clear();
               Set<File> files = fileCovers.keySet();
               for (File file : files)
               {
                  fileCovers.put(file, null);
               }

               if (details != null)
               {
                  int count = 0;
                  for (Image remoteImageUrl : details.getImages())
                  {
                     InputStream stream = null;
                     try
                     {
                        // This preference is read again for each image. When it is set, the small
                        // URL and the small dimensions are used together.
                        boolean tryToGetSmallerArt = preferences.getBoolean("downloadSmallerArt", false);
                        String remoteUrl = null;
                        if(tryToGetSmallerArt) {
                           remoteUrl = remoteImageUrl.getSmallUrl();
                        } else {
                           remoteUrl = remoteImageUrl.getUrl();
                        }
                        // A null URL skips the download, but the image still counts toward the
                        // limit below.
                        if(remoteUrl != null) {
                           URL url = new URL(remoteUrl);
                           HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                           // Only the connect timeout is set, to 5 seconds; reads use the
                           // connection's default.
                           urlConnection.setConnectTimeout(5000);
                           stream = urlConnection.getInputStream();
                           Bitmap image = null;

                           String width = null;
                           if (tryToGetSmallerArt)
                           {
                              width = remoteImageUrl.getSmallWidth();
                           }
                           else
                           {
                              width = remoteImageUrl.getWidth();
                           }

                           String height = null;

                           if (tryToGetSmallerArt)
                           {
                              height = remoteImageUrl.getSmallHeight();
                           }
                           else
                           {
                              height = remoteImageUrl.getHeight();
                           }

                           // When both dimensions are known, the image is decoded subsampled
                           // toward Edit.thumbnailSize. A non-numeric dimension makes parseInt
                           // throw, and the catch below skips that image.
                           if (width != null && height != null)
                           {
                              int realWidth = Integer.parseInt(width);
                              int realHeight = Integer.parseInt(height);
                              image = MediaUtils.decodeSampledStream(stream, Edit.thumbnailSize, realWidth, realHeight);
                           }
                           else
                           {
                              // Without dimensions the stream is decoded at full size.
                              image = BitmapFactory.decodeStream(stream);
                           }

                           // A decode that returns null adds nothing, so covers can hold fewer
                           // images than were listed.
                           if (image != null)
                           {
                              covers.add(image);
                           }
                           stream.close();
                        }

                     }
                     catch (Throwable t)
                     {
                        // If the stream was never opened, the close call in the next line throws
                        // on null, and the empty catch absorbs that.
                        Log.e("foo", t.getMessage(), t);
                        // A failure before the close above still closes the stream.
                        try {stream.close();} catch (Exception e) {}
                     }
                     // The count rises after every image, whether it succeeded or not, so at most
                     // 11 images are tried. For example, with 15 listed images the count reaches
                     // 11 after the eleventh and the loop stops.
                     count++;
                     if (count > 10)
                     {
                        break;
                     }
                  }
               }

               final Exception failure = error;
               handler.post(new Runnable()
               {
                  public final void run()
                  {

                     try
                     {
                        if (failure != null)
                        {
                           String message = failure.getMessage();
                           if (message == null)
                           {
                              message = "Error";
                           }
                           message = message.replaceAll("http://[^\\s]+", "[url]");
                           AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                   .setTitle(R.string.message_error_fetching_release_data_title)
                                   .setMessage(message);
                           builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                           {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i)
                              {
                                 dialogInterface.dismiss();
                              }
                           });
                           dismissDialog(0);
                           builder.show();
                        }
                        else if (albumDetails == null)
                        {
                           AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                   .setTitle(R.string.message_empty_release_data_title)
                                   .setMessage(getString(R.string.message_empty_release_data, result.getTitle()));
                           builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                           {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i)
                              {
                                 dialogInterface.dismiss();
                              }
                           });
                           dismissDialog(0);
                           builder.show();
                        }
                        else
                        {
                           // showDialog(1) calls onPrepareDialog, which fills the release views
                           // from albumDetails and covers.
                           dismissDialog(0);
                           showDialog(1);
                        }
                     }
                     catch (Exception e)
                     {
                        // Errors while updating the UI are ignored.
                     }
                  }
               });
            }
         }
      };
      urlThread.start();
   }

   /**
    * Both buttons are disabled first and then re-enabled only where a step stays in range. With 3
    * covers, index 0 enables only forward, index 2 enables only back, and index 1 enables both.
    * With 0 or 1 covers, the button row is hidden.
    */
   private void updateCoverButtons()
   {
      backButton.setEnabled(false);
      forwardButton.setEnabled(false);
      if (covers.size() <= 1)
      {
         buttonHolder.setVisibility(View.INVISIBLE);
      }
      else
      {
         buttonHolder.setVisibility(View.VISIBLE);
         if (coverIndex > 0)
         {
            backButton.setEnabled(true);
         }
         if (coverIndex < covers.size() - 1)
         {
            forwardButton.setEnabled(true);
         }
      }
   }

   /**
    * Runs before every showing of dialog 1, so each tapped release refreshes the same views.
    */
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 1:
            titleView.setText(albumDetails.getArtist());
            artistView.setText(albumDetails.getTitle());
            // A null label, year, edition, format or region is shown as nothing after the caption.
            // A year with no edition still leaves its trailing ", ".
            String label = getString(R.string.label_label) + " " + (albumDetails.getLabel() == null ? "" : albumDetails.getLabel());
            labelView.setText(label);
            label = getString(R.string.label_released) + " "
                    + (albumDetails.getYear() == null ? "" : (albumDetails.getYear() + ", "))
                    + (albumDetails.getEdition() == null ? "" : albumDetails.getEdition());
            String formatLabel = getString(R.string.label_format) + " " + (albumDetails.getFormat() == null ? "" : albumDetails.getFormat())
                    + (albumDetails.getRegion() == null ? "" : (", " + albumDetails.getRegion()));
            releaseDateView.setText(label);
            formatView.setText(formatLabel);
            // Falls back to the bundled placeholder when no cover could be downloaded.
            if (covers.isEmpty())
            {
               coverView.setImageBitmap(placeholderCover);
            }
            else
            {
               coverView.setImageBitmap(covers.get(0));
            }

            // The track list is rebuilt from scratch for each release.
            trackAdapter.clear();
            for (Track track : albumDetails.getTracks())
            {
               trackAdapter.add(track);
            }
            trackAdapter.notifyDataSetChanged();

            // Resets coverIndex to the first cover to match the image set above.
            coverIndex = 0;
            updateCoverButtons();
            break;
      }
   }

   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case 0:
         {
            // The cancel listener is attached once, when the dialog is created, and serves both
            // the search and the lookup.
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  // After the search has ended, cancelling only marks the pending lookup as
                  // cancelled so its result is dropped.
                  if (searchFinished)
                  {
                     searchCancelled = true;
                  }
                  else
                  {
                     // During the search a confirmation is asked first. OK marks the search
                     // cancelled and finishes the activity, while Cancel closes only this alert,
                     // and the progress dialog, already cancelled, does not come back.
                     AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                             .setTitle(R.string.message_search_aborted_title)
                             .setMessage(R.string.message_search_aborted);
                     builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                           searchCancelled = true;
                           dialog.dismiss();
                           finish();
                        }
                     });
                     builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                           dialog.dismiss();
                        }
                     });
                     builder.show();
                  }
               }
            });
            dialog = progressDialog;
            break;
         }
         case 1:
         {
            releaseDialog = new Dialog(this);
            releaseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            releaseDialog.setContentView(R.layout.album_content);

            // Makes the release dialog fill the screen.
            releaseDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            buttonHolder = (LinearLayout) releaseDialog.findViewById(R.id.button_holder);
            backButton = (Button)releaseDialog.findViewById(R.id.back);
            backButton.setOnClickListener(new OnClickListener()
            {
               public void onClick(View v)
               {
                  // coverIndex moves only when updateCoverButtons has left back enabled, which
                  // keeps it at or above 0.
                  int current = -- coverIndex;
                  coverView.setImageBitmap(covers.get(current));
                  updateCoverButtons();
               }
            });
            forwardButton = (Button)releaseDialog.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new OnClickListener()
            {
               public void onClick(View v)
               {
                  // forward is enabled only while coverIndex is below the last index, so the step
                  // stays in range.
                  int current = ++ coverIndex;
                  coverView.setImageBitmap(covers.get(current));
                  updateCoverButtons();
               }
            });
            okButton = (Button)releaseDialog.findViewById(R.id.ok);
            okButton.setOnClickListener(new View.OnClickListener()
            {
               public final void onClick(View v)
               {
                  // Every value in fileCovers is reset first, so only the current selections are
                  // stored.
                  dismissDialog(1);
                  Set<File> files = fileCovers.keySet();
                  for (File file : files)
                  {
                     fileCovers.put(file, null);
                  }
                  if (copyFieldsBox.isChecked())
                  {
                     // For each selection, the value is matched against file names and the first
                     // file found with that name takes the key. A selection that matches no file
                     // changes nothing.
                     Set<Entry<String, String>> selections = trackAdapter.selections.entrySet();
                     for (Entry<String, String> entry : selections)
                     {
                        String coverName = entry.getKey();
                        String fileName = entry.getValue();

                        for (File file : fileCovers.keySet())
                        {
                           if (file.getName().equals(fileName))
                           {
                              fileCovers.put(file, coverName);
                              break;
                           }
                        }
                     }

                  }
                  // Unless artwork copying is checked, covers is emptied, so a non-empty list
                  // after finish means the user kept the downloaded artwork.
                  if (!copyArtworkBox.isChecked())
                  {
                     covers.clear();
                  }
                  finish();
               }
            });
            cancelButton = (Button)releaseDialog.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
               public final void onClick(View v)
               {
                  // The activity stays open, so the user can tap another result. The fileCovers
                  // values were already reset by the lookup thread.
                  dismissDialog(1);
                  covers.clear();
               }
            });
            titleView = (TextView)releaseDialog.findViewById(R.id.text0);
            artistView = (TextView)releaseDialog.findViewById(R.id.text1);
            labelView = (TextView)releaseDialog.findViewById(R.id.text2);
            releaseDateView = (TextView)releaseDialog.findViewById(R.id.text3);
            formatView = (TextView)releaseDialog.findViewById(R.id.text4);
            coverView = (ImageView)releaseDialog.findViewById(R.id.image);
            coverView.setOnClickListener(new View.OnClickListener()
            {
               public final void onClick(View v)
               {
                  // With no covers, tapping the placeholder does nothing. Otherwise the cover at
                  // coverIndex is shown enlarged in an alert.
                  if (!covers.isEmpty())
                  {
                     AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this);
                     builder.setTitle(R.string.label_album_cover_dialog_title);
                     builder.setCancelable(true);
                     builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
                     {
                        public void onClick(DialogInterface dialog, int id)
                        {
                           dialog.cancel();
                        }
                     });
                     ImageView view = new ImageView(AlbumNet.this);
                     view.setImageBitmap(covers.get(coverIndex));
                     builder.setView(view);
                     builder.show();
                  }

               }

            });
            trackList = (ListView)releaseDialog.findViewById(R.id.list);
            trackList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            trackAdapter = new TrackListAdapter(this, new ArrayList<Track>());
            trackList.setAdapter(trackAdapter);
            copyFieldsBox = (CheckBox)releaseDialog.findViewById(R.id.copy_fields);
            copyArtworkBox = (CheckBox)releaseDialog.findViewById(R.id.copy_artwork);

            // Leaving the dialog with back resets both static collections, the same as a lookup
            // with no selections.
            releaseDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  Set<File> files = fileCovers.keySet();
                  for (File file : files)
                  {
                     fileCovers.put(file, null);
                  }
                  covers.clear();
               }
            });

            dialog = releaseDialog;

            break;
         }
      }
      return dialog;
   }

   public boolean onCreateOptionsMenu(Menu menu)
   {
      super.onCreateOptionsMenu(menu);
      // The item ids 0 and 1 given here are the cases matched in onOptionsItemSelected.
      menu.add(0, 0, 0, R.string.pref_preferences).setIcon(android.R.drawable.ic_menu_preferences);
      menu.add(0, 1, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
      return true;
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case 0:
            startActivity(new Intent(this, Preferences.class));
            break;
         case 1:
            Start.showAbout(this);
            break;
         default:
            break;
      }
      return true;
   }

   @Override
   public void onPause()
   {
      // adView stays null when ads are off, so each lifecycle method checks before using it.
      if (adView != null)
      {
         adView.pause();
      }
      super.onPause();
   }

   @Override
   public void onResume()
   {
      super.onResume();
      if (adView != null)
      {
         adView.resume();
      }
   }

   @Override
   protected void onDestroy()
   {

      if (adView != null)
      {
         adView.destroy();
      }
      if (amazonAdView != null)
      {
         amazonAdView.destroy();
      }
      super.onDestroy();
   }
}
