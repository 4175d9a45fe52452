/*
 * Lists tracks, each row holding a spinner of cover file names from AlbumNet.fileCovers, led by a
 * "<keep>" entry. Picking a name records it in selections under the row's track title, and picking
 * "<keep>" removes that entry. After each pick, every row built so far is recoloured by how many
 * titles share its chosen name: white for none, green for one, red for several. getView rebuilds a
 * recycled row's colour and spinner position from selections, and clear empties selections along
 * with the items.
 */
package com.zennorel.tagger;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorel.tagger.model.Track;
import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TrackListAdapter extends ArrayAdapter<Track> {
	
	static final class TrackRowHolder {
		TextView trackNumber;
		TextView titleView;
		TextView durationView;
		Spinner spinner;
		ArrayAdapter<String> spinnerAdapter;
	}
	
	private Context context;
	
	/**
	 * Every holder this adapter has built, so that one selection can recolour all rows; entries
	 * are never removed.
	 */
	private Set<TrackRowHolder> rows = new HashSet<TrackRowHolder>();

	public TrackListAdapter(Context context, List<Track> objects) {
		super(context, R.layout.track_listrow, objects);
		this.context = context;
	}
	
	/**
	 * Maps a track title to its chosen file name. Titles are the keys, so two tracks with the same
	 * title share one entry.
	 */
	HashMap<String, String> selections = new HashMap<String, String>();
	
	@Override
	public final void clear() {
		super.clear();
		selections.clear();
	}
	
	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		
		final Track item = this.getItem(position);
        final LinearLayout view;

        if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (LinearLayout) inflater.inflate(R.layout.track_listrow, null);
			final TrackRowHolder holder = new TrackRowHolder();
			rows.add(holder);
			holder.trackNumber = (TextView) view.findViewById(R.id.track);
			holder.titleView = (TextView) view.findViewById(R.id.title);
			holder.titleView.setTextColor(Color.WHITE);
			holder.durationView = (TextView) view.findViewById(R.id.duration);
			holder.spinner = (Spinner) view.findViewById(R.id.spinner);
			Button spinnerButton = (Button) view.findViewById(R.id.spinner_button);
			spinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					holder.spinner.performClick();
				}
			});
			holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// the first selection callback is skipped
				boolean selectionSeen = false;
				public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
					if (!selectionSeen) {
						selectionSeen = true;
						return;
					}
					// The choice is read from the selected view's text, and it is recorded under
					// the title the row shows at that moment, which on a recycled row is its
					// current item.
					String selectedTitle = ((TextView)view).getText().toString();
					String trackTitle = holder.titleView.getText().toString();
					if (selectedTitle.length() > 0 && !selectedTitle.equals("<keep>"))
						selections.put(trackTitle, selectedTitle);
					else
						selections.remove(trackTitle);
					for (TrackRowHolder row : rows) {
						int countMatching = countMatching(row.titleView.getText().toString());
						if (countMatching == 0)
							row.titleView.setTextColor(Color.WHITE);
						else if (countMatching == 1)
							row.titleView.setTextColor(Color.GREEN);
						else
							row.titleView.setTextColor(Color.RED);
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			// Built once per row view from the keys of AlbumNet.fileCovers; later changes to that map
			// do not reach existing rows.
			for (File f : (AlbumNet.fileCovers.keySet()))
				adapter.add(f.getName());
			// Inserted and then sorted with keepFirstComparator, so "<keep>" sits at position 0,
			// which setSelection(0) relies on.
			adapter.insert("<keep>", 0);
			adapter.sort(keepFirstComparator);
			holder.spinnerAdapter = adapter;
			holder.spinner.setAdapter(holder.spinnerAdapter);
			holder.spinner.setSelection(0);
			view.setTag(holder);
		} else {
			view = (LinearLayout) convertView;
		}

        final TrackRowHolder holder = (TrackRowHolder) view.getTag();
        
        holder.trackNumber.setText(item.getPosition());
    	holder.titleView.setText(item.getTitle());
    	holder.durationView.setText(item.getDuration());
    	String trackTitle = item.getTitle();
    	// Colour and spinner position are reset on every bind, because a recycled row keeps those
    	// of its last item.
    	int countMatching = countMatching(trackTitle);
		if (countMatching == 0) {
			holder.titleView.setTextColor(Color.WHITE);
			holder.spinner.setSelection(0);
		} else if (countMatching == 1) {
			holder.titleView.setTextColor(Color.GREEN);
			int position2 = holder.spinnerAdapter.getPosition(selections.get(trackTitle));
			holder.spinner.setSelection(position2);
		} else {
			holder.titleView.setTextColor(Color.RED);
			int position2 = holder.spinnerAdapter.getPosition(selections.get(trackTitle));
			holder.spinner.setSelection(position2);
		}
		
		return view;
	}
	
	/**
	 * "<keep>" sorts before every other name; the rest keep the natural String order.
	 */
	private Comparator<String> keepFirstComparator = new Comparator<String>() {
		public int compare(String o1, String o2) {
			return o1.equals("<keep>") ? -1 : o2.equals("<keep>") ? 1 : o1.compareTo(o2);
		}
	};

	/**
	 * Counts the titles whose chosen name equals this title's, itself included, and gives 0 when
	 * it has none. For example, with A and B on x.jpg and C on y.jpg, A and B give 2 (red), C
	 * gives 1 (green), and an unchosen D gives 0.
	 */
	private int countMatching(String trackTitle) {
		int countMatching = 0;
		String selectedTitle = selections.get(trackTitle);
		if (selectedTitle != null)
			for (String key : selections.keySet())
				if (selectedTitle.equals(selections.get(key)))
					countMatching++;
		return countMatching;
	}

}
