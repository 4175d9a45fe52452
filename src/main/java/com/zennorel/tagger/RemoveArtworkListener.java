/*
 * Handles the remove-all-artwork switch by moving covers between Edit's addedCovers and
 * removedCovers maps, and keeps the shown cover valid. Checking the switch parks every added cover
 * in removedCovers, so that unchecking it can put them back. The fetched covers are never touched.
 * When the cover on screen is a parked one, the first key of fetchedCovers replaces it; with none
 * left, the default picture shows and nothing is selected.
 */
package com.zennorel.tagger;

import android.widget.CompoundButton;

import com.zennorel.tagger.trial.R;

import java.io.File;

final class RemoveArtworkListener implements CompoundButton.OnCheckedChangeListener {

    RemoveArtworkListener(Edit edit) {
        this.edit = edit;
    }

    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        edit.removeAllArtwork = flag;
        edit.copyArtworkCheck.setEnabled(!flag);
        if (flag) {
            // Copies the added covers before addedCovers is cleared at the end, so the containsKey
            // check below still finds the selected one.
            edit.removedCovers.putAll(edit.addedCovers);
            if (edit.selectedCover != null && edit.addedCovers.containsKey(edit.selectedCover)) {
                if (!edit.fetchedCovers.isEmpty()) {
                	File cover = edit.fetchedCovers.keySet().iterator().next();
                    try {
                        edit.coverImage.setImageBitmap(edit.getThumbnail(cover));
                        edit.coverLabel.setText(edit.fetchedCovers.get(cover).toString());
                        edit.selectedCover = cover;
                    }
                    catch (Throwable throwable) {
                        // Any failure to build the thumbnail, such as running out of memory,
                        // requests a garbage collection and falls back to the default picture with
                        // no selection.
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
            }
            edit.addedCovers.clear();
        } else {
            // Restores the parked covers and empties removedCovers, so a later check starts from
            // the current set.
            edit.addedCovers.putAll(edit.removedCovers);
            edit.removedCovers.clear();
            // Selects the first restored cover only when nothing is selected; a fetched cover
            // already shown stays. On failure the view is left as it was.
            if (edit.selectedCover == null && !edit.addedCovers.isEmpty()) {
            	File cover = edit.addedCovers.keySet().iterator().next();
                try {
                    edit.coverImage.setImageBitmap(edit.getThumbnail(cover));
                    edit.coverLabel.setText(edit.addedCovers.get(cover).toString());
                    edit.selectedCover = cover;
                }
                catch (Throwable throwable) {
                    System.gc();
                }
            }
        }
        // Runs on both branches, so navigation matches the maps after every toggle.
        edit.updateNavigation();
    }

    final Edit edit;
}
