/*
 * Static helpers for file-name and size formatting, icon lookup by extension, down-sampled bitmap
 * decoding, file and stream copying, and reads and writes on the MediaStore audio and album-art
 * tables. Most of the MediaStore helpers swallow their own failures and report them as null or 0.
 * setAlbumArt and deleteAlbumArt act on the albumId and artPath of the AlbumArt passed in, such as
 * one filled by queryAlbum, and setAlbumArt changes its artPath.
 */
package com.zennorel.tagger;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class MediaUtils {
	
	/**
	 * Keys carry the leading dot and are lower case, for example ".flac", so callers must build
	 * lookups the same way.
	 */
	public static Map<String, Integer> iconByExtension = new HashMap<String, Integer>();
	
	static {
		iconByExtension.put(".mp3", R.drawable.mime_audio);
		iconByExtension.put(".wav", R.drawable.mime_audio);
		iconByExtension.put(".ogg", R.drawable.mime_audio);
		iconByExtension.put(".wma", R.drawable.mime_audio);
		iconByExtension.put(".mp4", R.drawable.mime_audio);
		iconByExtension.put(".m4a", R.drawable.mime_audio);
		iconByExtension.put(".m4b", R.drawable.mime_audio);
		iconByExtension.put(".m4p", R.drawable.mime_audio);
		iconByExtension.put(".mpc", R.drawable.mime_audio);
		iconByExtension.put(".mp+", R.drawable.mime_audio);
		iconByExtension.put(".ape", R.drawable.mime_audio);
		iconByExtension.put(".flac", R.drawable.mime_audio);
		iconByExtension.put(".mid", R.drawable.mime_audio);
		iconByExtension.put(".txt", R.drawable.mime_txt);
		iconByExtension.put(".csv", R.drawable.mime_txt);
		iconByExtension.put(".htm", R.drawable.mime_txt);
		iconByExtension.put(".html", R.drawable.mime_txt);
		iconByExtension.put(".java", R.drawable.mime_txt);
		iconByExtension.put(".log", R.drawable.mime_txt);
		iconByExtension.put(".xml", R.drawable.mime_txt);
		iconByExtension.put(".mpg", R.drawable.mime_video);
		iconByExtension.put(".mpeg", R.drawable.mime_video);
		iconByExtension.put(".divx", R.drawable.mime_video);
		iconByExtension.put(".wmv", R.drawable.mime_video);
		iconByExtension.put(".png", R.drawable.image);
		iconByExtension.put(".jpg", R.drawable.image);
		iconByExtension.put(".jpeg", R.drawable.image);
		iconByExtension.put(".gif", R.drawable.image);
		iconByExtension.put(".bmp", R.drawable.image);	
		iconByExtension.put(".jar", R.drawable.tgz);	
		iconByExtension.put(".zip", R.drawable.tgz);	
		iconByExtension.put(".rar", R.drawable.tgz);	
		iconByExtension.put(".tar", R.drawable.tgz);	
		iconByExtension.put(".gz", R.drawable.tgz);	
		iconByExtension.put(".apk", R.drawable.tar);
	}		
	
	public static final DecimalFormat sizeFormat = new DecimalFormat("#0.00");
	
	public static final DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
	public static final DateFormat shortDateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
	
	private static final Random random = new Random();

	/**
	 * Divides by 1024 at most three times, and only while the value is strictly above 1024. So
	 * 1536 gives "1.50 KB", exactly 1024 stays "1024.00 B", and anything past the GB step is still
	 * shown in GB.
	 */
	public static String formatSize(long length) {
		double x = length;
		String s = " B";
		if (x > 1024) {
			x /= 1024;
			s = " KB";
		}
		if (x > 1024) {
			x /= 1024;
			s = " MB";
		}
		if (x > 1024) {
			x /= 1024;
			s = " GB";
		}
		return sizeFormat.format(x) + s;
	}

	/**
	 * Takes seconds and keeps only the part below an hour. For example, 3725 leaves 125, giving
	 * "02:05", and whole hours are dropped.
	 */
	public static String formatDuration(int duration) {
		if (duration == 0)
			return "00:00";
		int h = duration % 3600;
		int m = h / 60;
		int s = h % 60;
		return (m<10?"0":"")+m+":"+(s<10?"0":"")+s;
	}
	
	/**
	 * The first pass reads only the size. The loop then halves both sides while each half is still
	 * at least minSize, adding one to inSampleSize each time. For 1000x800 and minSize 200 it
	 * stops at 250x200 with 3, which BitmapFactory rounds down to a power of two, here 2.
	 * Undecodable bytes leave the sizes at -1, and the second decode returns null.
	 */
	public static Bitmap decodeSampledBytes(byte[] bytes, int minSize) {
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

	    // Calculate inSampleSize
	    int width = options.outWidth, height = options.outHeight;
	    int inSampleSize = 1;
	    while (width/2 >= minSize && height/2 >= minSize) {
	        width /= 2;
	        height /= 2;
	        inSampleSize++;
	    }

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    options.inSampleSize = inSampleSize;
	    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
	
	/**
	 * Opens the file twice because the bounds pass consumes the first stream; errors on close are
	 * ignored. The sample size is worked out as in decodeSampledBytes.
	 */
	public static Bitmap decodeSampledFile(File file, int minSize) throws FileNotFoundException {
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    FileInputStream stream = new FileInputStream(file);
	    BitmapFactory.decodeStream(stream, null, options);
	    try { stream.close(); } catch (IOException e) {}

	    // Calculate inSampleSize
	    int width = options.outWidth, height = options.outHeight;
	    int inSampleSize = 1;
	    while (width/2 >= minSize && height/2 >= minSize) {
	        width /= 2;
	        height /= 2;
	        inSampleSize++;
	    }

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    options.inSampleSize = inSampleSize;
	    stream = new FileInputStream(file);
	    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
	    try { stream.close(); } catch (IOException e) {}
	    return bitmap;
	}
	
	/**
	 * A stream can be read only once, so the caller passes the image's width and height instead of
	 * a bounds pass. The stream is left open.
	 */
	public static Bitmap decodeSampledStream(InputStream stream, int minSize, int width, int height) {
	    // Calculate inSampleSize
	    int inSampleSize = 1;
	    while (width/2 >= minSize && height/2 >= minSize) {
	        width /= 2;
	        height /= 2;
	        inSampleSize++;
	    }

	    // Decode bitmap with inSampleSize set
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = inSampleSize;
	    return BitmapFactory.decodeStream(stream, null, options);
	}

	/**
	 * The name is the prefix followed by the current milliseconds plus a random fraction, printed
	 * as a double, which makes clashes between calls unlikely. The JPEG, written at quality 100,
	 * goes to the app's private files directory.
	 */
	public static File saveBitmap(Bitmap bitmap, Context context, String prefix) throws IOException {
		String tempFileName = prefix+(System.currentTimeMillis()+Math.random());
		FileOutputStream out = context.openFileOutput(tempFileName, Context.MODE_PRIVATE);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.flush();
		out.close();
		return context.getFileStreamPath(tempFileName);
	}
	
	/**
	 * Links the first occurrence of substring at or after index pos; if it isn't found, nothing
	 * changes. A click logs a "clickedLink" event with the URL through the application's analytics
	 * before the usual URLSpan handling.
	 */
	public static void linkify(final Context context, TextView view, String substring, final String url, int pos) {
        CharSequence currentText = view.getText();
        String text = currentText.toString();
        URLSpan span = new URLSpan(url) {
        	@Override
        	public void onClick(View widget) {
        		((AndroidApp) context.getApplicationContext()).getAnalytics().trackEvent("clickedLink", url);
        		super.onClick(widget);
        	}
        };
        int start = text.indexOf(substring, pos);
        int end = start + substring.length();
        if (start != -1) {
            // Text that is already spannable gets the span in place. Other text is copied into a
            // SpannableString and set back on the view.
            if (currentText instanceof Spannable) {
                ((Spannable) currentText).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                SpannableString s = SpannableString.valueOf(currentText);
                s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(s);
            }
            MovementMethod m = view.getMovementMethod();
            if ((m == null) || !(m instanceof LinkMovementMethod))
                view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

	/**
	 * Returns the lower-cased part after the last dot, without the dot: "Track.FLAC" gives "flac".
	 * A name with no dot, or ending in a dot, gives "".
	 */
	public static String getExtension(String 	name) {
		String result = "";
		int lastIndexOf = name.lastIndexOf(".");
		if (lastIndexOf >= 0 && lastIndexOf < name.length() - 1)
			result = name.substring(lastIndexOf+1);
		return result.toLowerCase();
	}
	
	/**
	 * Returns the part before the last dot, so "a.b.mp3" gives "a.b". A name with no dot, or
	 * ending in a dot, gives "" rather than the name itself.
	 */
	public static String stripExtension(String 	name) {
		String result = "";
		int lastIndexOf = name.lastIndexOf(".");
		if (lastIndexOf >= 0 && lastIndexOf < name.length() - 1)
			result = name.substring(0, lastIndexOf);
		return result;
	}

	/**
	 * Returns the album_id of the first audio row whose _data equals path. No match, or any
	 * exception, gives null. The cursor is managed by the calling activity.
	 */
	public static String getAlbumIdForPath(Activity caller, String path) {
		String result = null;
		try {
			String[] projection = new String[] { "album_id" };
			String selection = "_data=?";
			String[] selectionArgs = new String[] { path };
			Cursor c = caller.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
			if (c.moveToFirst())
				result = c.getString(0);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Copies source into an albumthumbs folder on external storage under a millisecond name and
	 * returns the new path, or null if anything fails.
	 */
	private static String saveThumbnail(File source) {
		String path = null;
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "albumthumbs");
			dir.mkdirs();
			File file = new File(dir, System.currentTimeMillis()+".jpg");
			copyFile(source, file);
			path = file.getAbsolutePath();
		} catch (Throwable e) {
		}
		return path;
	}

	/**
	 * First overwrites the file at the current artPath with the new image, ignoring failure. Then
	 * a fresh copy is saved, and artPath is replaced by its path, which is null if that copy
	 * failed. Last, a row linking albumId to that path is inserted into the album-art table, and
	 * the returned Uri is null if the insert fails.
	 */
	public static Uri setAlbumArt(Context caller, File f, AlbumArt albumArt) {

		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		Uri result = null;

		try {
			File currentFile = new File(albumArt.artPath);
			copyFile(f, currentFile);
		} catch (Throwable e) {
		}
		
		albumArt.artPath = saveThumbnail(f);
				
		try {
			ContentValues values = new ContentValues();
			values.put("album_id", albumArt.albumId);
			values.put("_data", albumArt.artPath);
			result = caller.getContentResolver().insert(sArtworkUri, values);

		} catch (Throwable e) {
		}

		return result;
	}

	/**
	 * Deletes the art file, then the album-art row for albumId. A failure in either step is
	 * ignored; the result is the deleted row count, or 0.
	 */
	public static int deleteAlbumArt(Context caller, AlbumArt albumArt) {

		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		int result = 0;
		
		try {
			File currentFile = new File(albumArt.artPath);
			currentFile.delete();
		} catch (Throwable e) {
		}
		
		try {
			result = caller.getContentResolver().delete(Uri.withAppendedPath(sArtworkUri, albumArt.albumId), null, null);
		} catch (Throwable e) {
		}
		
		return result;
	}

	/**
	 * Returns null when no album has this _id. Otherwise artPath holds the album_art column, which
	 * may be null. Query failures are not caught here.
	 */
	public static AlbumArt queryAlbum(Activity caller, String selectedAlbum) {
		AlbumArt result = null;
		String[] projection = new String[] { "artist", "album", "album_art" };
		String selection = "_id=?";
		String[] selectionArgs = new String[] { selectedAlbum };
		Cursor c = caller.managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, "album ASC");
		if (c != null && c.moveToFirst()) {
			result = new AlbumArt();
			result.albumId = selectedAlbum;
			result.artist = c.getString(0);
			result.album = c.getString(1);
			result.artPath = c.getString(2);
		}
		return result;
	}

	/**
	 * The target is created if missing and then opened for writing, which truncates it, before
	 * size bytes are transferred from the start. Both channels are closed in finally.
	 */
	public final static void copyFile(File from, File to) throws IOException {
		if (!to.exists())
			to.createNewFile();
	    FileChannel in = null;
	    FileChannel out = null;
	    try {
	        in = new FileInputStream(from).getChannel();
	        out = new FileOutputStream(to).getChannel();
	        long size = in.size();
	        out.transferFrom(in, 0, size);
	    } finally {
	        if (in != null)
	            in.close();
	        if (out != null)
	            out.close();
	    }
	}

	public static void copyStream(InputStream in, File to) throws IOException {
		// A 24 KiB buffer; the target file is overwritten.
		byte[] buf = new byte[0x6000];
		int bytesRead;
		OutputStream out = new FileOutputStream(to);
		// Copies until read returns 0 or -1. Both streams are closed, also after an error.
		try {
			while ((bytesRead = in.read(buf)) > 0)
				out.write(buf, 0, bytesRead);
		} finally {
			out.close();
			in.close();
		}
		return;
	}

	/**
	 * Writes the five tag columns to every audio row whose _data equals path. Returns the number
	 * of rows changed, or 0 on any exception.
	 */
	public static int updateTrackTags(Context context, String path, TagData pendingChanges) {
		int result = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("album", pendingChanges.album);
			values.put("artist", pendingChanges.artist);
			values.put("title", pendingChanges.title);
			values.put("track", pendingChanges.track);
			values.put("year", pendingChanges.year);
			result = context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_data=?", new String[] { path });
		} catch(Throwable t) {
		}
		return result;
	}

	/**
	 * True when a draw from 0 to 99 is below 66, so 66 times in 100 on average.
	 */
	public static boolean randomChance() {
		return (random.nextInt(100) < 66);
	}
}
