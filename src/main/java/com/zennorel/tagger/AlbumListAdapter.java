package com.zennorel.tagger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennorel.tagger.model.SearchResult;
import com.zennorel.tagger.trial.R;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Rows for search results. Covers are downloaded on background threads and cached by URL, so rows
 * that scroll back into view can show them at once.
 */
public final class AlbumListAdapter extends ArrayAdapter<SearchResult> {

	static final class AlbumRowHolder {
		TextView title;
		TextView artist;
		TextView album;
		ImageView cover;
	}

	/**
	 * Keyed by URL. A LinkedHashMap keeps keys in insertion order, so the first key is always the
	 * earliest one added. Download threads and the UI thread use it only while holding its lock.
	 */
	final class ImageCache {

		final LinkedHashMap<String, Drawable> drawables = new LinkedHashMap<String, Drawable>();

		/**
		 * Returns the cached drawable if there is one; otherwise downloads with 10-second connect
		 * and read timeouts. Any failure, including data that doesn't decode as an image, returns
		 * null and caches nothing, so a later call tries again.
		 */
		final Drawable loadDrawable(String url) {
			Drawable result = null;
			synchronized (drawables) {
				if (drawables.containsKey(url)) {
					result = drawables.get(url);
					return result;
				}
			}
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet getRequest = new HttpGet(url);
				HttpResponse response = httpClient.execute(getRequest);
				InputStream is = response.getEntity().getContent();
				try {
					result = Drawable.createFromStream(is, "src");
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				if (result != null) {
					synchronized (drawables) {
						drawables.put(url, result);
						// keep at most 50 entries, dropping the oldest
						if (drawables.size() > 50) {
							// Reads through get do not reorder this map, so the entry dropped is the
							// earliest added, not the least recently shown.
							String first = drawables.keySet().iterator().next();
							drawables.remove(first);
						}
					}
				}
			} catch (Throwable e) {
				result = null;
			}
			return result;
		}
}

	private ImageCache imageCache = new ImageCache();

	public AlbumListAdapter(Context context, List<SearchResult> objects) {
		super(context, R.layout.album_listrow, objects);
    }
	
	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
			
		final SearchResult item = this.getItem(position);
        final LinearLayout view;
        
        if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (LinearLayout) inflater.inflate(R.layout.album_listrow, null);
			final AlbumRowHolder holder = new AlbumRowHolder();
			holder.title = (TextView) view.findViewById(R.id.text1);
			holder.artist = (TextView) view.findViewById(R.id.text2);
			holder.album = (TextView) view.findViewById(R.id.text3);
			holder.cover = (ImageView) view.findViewById(R.id.image);
			view.setTag(holder);
		} else {
			view = (LinearLayout) convertView;
		}

        final AlbumRowHolder holder = (AlbumRowHolder) view.getTag();
        
        holder.title.setText(item.getTitle());
    	holder.artist.setText(item.getArtist());
    	holder.album.setText(item.getManufacturer());
    	
    	if (item.getUrl() != null) {
			final ImageCache cache = imageCache;
			final String url = item.getUrl();
			final ImageView image = holder.cover;
			// A recycled row may have hidden its cover, and its tag names the URL it shows now.
			image.setVisibility(View.VISIBLE);
			image.setTag(url);
			// A cached cover is set directly, without starting a thread.
			Drawable cached;
			synchronized (cache.drawables) {
				cached = cache.drawables.get(url);
			}
			if (cached != null) {
				image.setImageDrawable(cached);
			} else {
				// The previous item's cover is cleared while this one loads.
				image.setImageDrawable(null);
				// The Handler is bound to the main looper, so the ImageView is only touched on the
				// UI thread, and only while the row still shows this URL.
				final Handler handler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message message) {
						if (!url.equals(image.getTag())) {
							// The row was recycled for another item meanwhile.
							return;
						}
						if (message.obj instanceof Drawable) {
							image.setImageDrawable((Drawable) message.obj);
						} else {
							// A null result from loadDrawable shows the unknown icon.
							image.setImageDrawable(image.getResources().getDrawable(R.drawable.unknown));
						}
					}
				};
				// load the image in the background and hand it to the main thread
				new Thread(new Runnable() {
					public void run() {
						Message message = handler.obtainMessage(1, cache.loadDrawable(url));
						handler.sendMessage(message);
					}
				}).start();
			}

    	} else {
    		holder.cover.setVisibility(View.GONE);
    	}
		return view;
	}
}
