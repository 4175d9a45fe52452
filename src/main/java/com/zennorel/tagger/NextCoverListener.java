/*
 * Moves the cover selection one step forward through added covers followed by fetched covers. It
 * shows the new thumbnail and its label, then always refreshes the navigation buttons.
 */
package com.zennorel.tagger;

import android.view.View;
import android.widget.Toast;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class NextCoverListener implements View.OnClickListener {

    NextCoverListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        // Added covers come first and fetched covers follow, each in its map's own iteration
        // order.
        List allFiles = new ArrayList(edit.addedCovers.keySet());
        allFiles.addAll(edit.fetchedCovers.keySet());
        if (!allFiles.isEmpty() && edit.selectedCover != null) {
            int index = allFiles.indexOf(edit.selectedCover);
            // For example, with two added covers and one fetched, selecting index 1 moves to index
            // 2, the fetched cover. At the last index nothing changes, and a cover missing from
            // the list (index -1) jumps to index 0.
            if (index < allFiles.size() - 1) {
                File selected = (File) allFiles.get(index + 1);
                try {
                    // The thumbnail is loaded before selectedCover changes, so a failed load
                    // leaves the selection as it was.
                    edit.coverImage.setImageBitmap(edit.getThumbnail(selected));
                    edit.selectedCover = selected;
                    if (edit.addedCovers.containsKey(selected)) {
                        edit.coverLabel.setText(edit.addedCovers.get(selected).toString());
                    } else {
                        edit.coverLabel.setText(edit.fetchedCovers.get(selected).toString());
                    }
                }
                catch (Throwable throwable) {
                    System.gc();
                    Toast.makeText(edit, edit.getString(R.string.message_error_unexpected, new Object[] {
                        throwable.getMessage()
                    }), Toast.LENGTH_LONG).show();
                }
            }
            // Runs whether or not the selection moved.
            edit.updateNavigation();
        }
    }

    final Edit edit;
}
