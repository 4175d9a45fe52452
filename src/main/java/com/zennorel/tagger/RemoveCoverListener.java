/*
 * Removes the selected cover when it is one of Edit's fetched covers, then picks the cover to show
 * next. The replacement is the first key of fetchedCovers, else the first of addedCovers, else the
 * default picture with no selection. Only fetchedCovers loses entries here. A thumbnail failure
 * also falls back to the default picture.
 */
package com.zennorel.tagger;

import android.view.View;

import com.zennorel.tagger.trial.R;

import java.io.File;

final class RemoveCoverListener implements View.OnClickListener {

    RemoveCoverListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        // If the selection is not a key of fetchedCovers, the click has no effect at all, and
        // navigation is not updated.
        if (edit.fetchedCovers.containsKey(edit.selectedCover)) {
            edit.fetchedCovers.remove(edit.selectedCover);
            if (!edit.fetchedCovers.isEmpty()) {
            	File fetchedCover = edit.fetchedCovers.keySet().iterator().next();
                try {
                    edit.coverImage.setImageBitmap(edit.getThumbnail(fetchedCover));
                    edit.coverLabel.setText(edit.fetchedCovers.get(fetchedCover).toString());
                    edit.selectedCover = fetchedCover;
                }
                catch (Throwable throwable) {
                    // Requests a garbage collection after a failed thumbnail, for example on
                    // running out of memory, then shows the default cover.
                    System.gc();
                    edit.coverImage.setImageDrawable(edit.defaultCover);
                    edit.coverLabel.setText(R.string.label_no_artwork);
                    edit.selectedCover = null;
                }
            } else if (!edit.addedCovers.isEmpty()) {
            	File addedCover = edit.addedCovers.keySet().iterator().next();
                try {
                    edit.coverImage.setImageBitmap(edit.getThumbnail(addedCover));
                    edit.coverLabel.setText(edit.addedCovers.get(addedCover).toString());
                    edit.selectedCover = addedCover;
                }
                catch (Throwable throwable1) {
                    System.gc();
                    edit.coverImage.setImageDrawable(edit.defaultCover);
                    edit.coverLabel.setText(R.string.label_no_artwork);
                    edit.selectedCover = null;
                }
            } else {
                edit.coverImage.setImageDrawable(edit.defaultCover);
                edit.coverLabel.setText(R.string.label_no_artwork);
                edit.selectedCover = null;
            }
            edit.updateNavigation();
        }
    }

    final Edit edit;
}
