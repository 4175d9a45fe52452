/*
 * Moves the cover selection one step back through added covers followed by fetched covers. It
 * updates the thumbnail and label, then always refreshes navigation.
 */
package com.zennorel.tagger;

import android.view.View;
import android.widget.Toast;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class PreviousCoverListener implements View.OnClickListener {

    PreviousCoverListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        List allFiles = new ArrayList(edit.addedCovers.keySet());
        // Uses the same combined order as NextCoverListener so that the two directions mirror each
        // other.
        allFiles.addAll(edit.fetchedCovers.keySet());
        if (!allFiles.isEmpty() && edit.selectedCover != null) {
            int index = allFiles.indexOf(edit.selectedCover);
            // For example, with covers at indexes 0 to 2, selecting index 2 moves to index 1. At
            // index 0, or with a cover not in the list (index -1), nothing moves.
            if (index > 0) {
                File selected = (File) allFiles.get(index - 1);
                try {
                    // The bitmap is loaded first, so if it throws, selectedCover keeps its old
                    // value.
                    edit.coverImage.setImageBitmap(edit.getThumbnail(selected));
                    edit.selectedCover = selected;
                    if (edit.addedCovers.containsKey(selected)) {
                        edit.coverLabel.setText(edit.addedCovers.get(selected).toString());
                    } else {
                        edit.coverLabel.setText(edit.fetchedCovers.get(selected).toString());
                    }
                }
                catch (Throwable throwable) {
                    // Catches Throwable so out-of-memory errors while decoding are reported by
                    // toast instead of ending the app.
                    System.gc();
                    Toast.makeText(edit, edit.getString(R.string.message_error_unexpected, new Object[] {
                        throwable.getMessage()
                    }), Toast.LENGTH_LONG).show();
                }
            }
            edit.updateNavigation();
        }
    }

    final Edit edit;
}
