/*
 * Shows files and folders as list rows with a type icon, the name and, for files, the size, and
 * keeps each row's check mark in step with the parent ListView. The ellipsize mode is read from
 * the default shared preferences at construction and refreshed whenever the "ellipsize" key
 * changes. When the hosting context is a FileChooser, tapping a row's size area toggles its
 * checked state and tells the chooser to update its buttons.
 */
package com.zennorel.tagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.List;

public final class FileListAdapter extends ArrayAdapter<File> {
	
	static final class FileRowHolder {
		TextView titleView;
		CheckedTextView checkView;
		TextView dummyView;
		/**
		 * Updated on every bind, so the click listener, which is created once per row view,
		 * toggles the item the row shows now rather than the one it was built for.
		 */
		int position;
	}

	/**
	 * Held in a field because SharedPreferences keeps registered listeners only weakly. A stored
	 * name that isn't a TruncateAt constant makes valueOf throw IllegalArgumentException.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			if (key.equals("ellipsize"))
				ellipsize = TextUtils.TruncateAt.valueOf(preferences.getString("ellipsize", TextUtils.TruncateAt.MIDDLE.name()));
		}
	};

	private TextUtils.TruncateAt ellipsize;

	public FileListAdapter(Context context, List<File> objects) {
		super(context, R.layout.listrow, objects);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		ellipsize = TextUtils.TruncateAt.valueOf(preferences.getString("ellipsize", TextUtils.TruncateAt.MIDDLE.name()));
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
        final File item = this.getItem(position);
		final LinearLayout view;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (LinearLayout) inflater.inflate(R.layout.listrow, null);
			final FileRowHolder holder = new FileRowHolder();
			holder.titleView = (TextView) view.findViewById(R.id.listrow_text1);
			holder.checkView = (CheckedTextView) view.findViewById(R.id.listrow_text2);
			holder.dummyView = (TextView) view.findViewById(R.id.dummy_text);
			if (getContext() instanceof FileChooser)
				holder.checkView.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						((ListView) parent).setItemChecked(holder.position, !((CheckedTextView)v).isChecked());
						((FileChooser)getContext()).updateButtons();
					}
				});

			view.setTag(holder);
		} else view = (LinearLayout) convertView;
		final FileRowHolder holder = (FileRowHolder) view.getTag();

		final TextView title = holder.titleView;
		final CheckedTextView check = holder.checkView;
		check.setVisibility(View.VISIBLE);
		final TextView dummy = holder.dummyView;
		dummy.setVisibility(View.GONE);
		holder.position = position;

		Drawable d = view.getResources().getDrawable(R.drawable.unknown);
		String extension = "";
		// The extension keeps its dot and is lower-cased to match the keys of
		// MediaUtils.iconByExtension. For example, "Song.MP3" gives ".mp3" and "a.tar.gz" gives
		// ".gz". A name without a dot keeps the unknown icon.
		if (item.getName().lastIndexOf(".") >= 0)
			extension = item.getName().substring(item.getName().lastIndexOf(".")).toLowerCase();

		if (item.isDirectory()) {
			d = view.getResources().getDrawable(R.drawable.folder);
			// In a FileChooser the folder keeps its check box and also shows the dummy text;
			// elsewhere folders get no check box.
			if (getContext() instanceof FileChooser)
				dummy.setVisibility(View.VISIBLE);
			else
				check.setVisibility(View.GONE);
		} else {
			if (MediaUtils.iconByExtension.containsKey(extension))
				d = view.getResources().getDrawable(MediaUtils.iconByExtension.get(extension));
		}
		// Reuses the bounds of the left drawable that the layout already puts on the title, so the
		// layout must give the title one.
		d.setBounds(title.getCompoundDrawables()[0].getBounds());
		title.setCompoundDrawables(d, null, null, null);
		
		title.setEllipsize(ellipsize);
		title.setText(item.getName());

		if (item.isDirectory())
			check.setText("");
		else
			check.setText(MediaUtils.formatSize(item.length()));
			
		// Read from the ListView each time, because a recycled row still carries the previous
		// item's check state.
		check.setChecked(((ListView)parent).isItemChecked(position));
			
		return view;
	}

}
