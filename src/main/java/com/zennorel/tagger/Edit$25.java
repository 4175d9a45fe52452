package com.zennorel.tagger;

import android.widget.CompoundButton;

import com.zennorel.tagger.trial.R;

import java.io.File;

final class Edit$25 implements CompoundButton.OnCheckedChangeListener {

    Edit$25(Edit edit) {
        this.this$0 = edit;
    }

    /**
     * Checking moves every added cover into removedCovers so that unchecking can restore them.
     * Copy-artwork stays disabled while this box is checked.
     */
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        this$0.removeAllArtwork = flag;
        this$0.copyArtworkCheck.setEnabled(!flag);
        if (flag) {
            this$0.removedCovers.putAll(this$0.addedCovers);
            // If the shown cover was an added one, show the first fetched cover instead, or the
            // default image when there is none.
            if (this$0.selectedCover != null && this$0.addedCovers.containsKey(this$0.selectedCover)) {
                if (!this$0.fetchedCovers.isEmpty()) {
                	File cover = (File) this$0.fetchedCovers.keySet().iterator().next();
                    try {
                        this$0.coverImage.setImageBitmap(this$0.getThumbnail(cover));
                        this$0.coverLabel.setText(((CoverInfo) this$0.fetchedCovers.get(cover)).toString());
                        this$0.selectedCover = cover;
                    }
                    catch (Throwable throwable) {
                        // Any load failure, including OutOfMemoryError, leaves the default image
                        // and no selected cover.
                        System.gc();
                        this$0.coverImage.setImageDrawable(this$0.defaultCover);
                        this$0.coverLabel.setText(R.string.label_no_artwork);
                        this$0.selectedCover = null;
                    }
                } else {
                    this$0.coverImage.setImageDrawable(this$0.defaultCover);
                    this$0.coverLabel.setText(R.string.label_no_artwork);
                    this$0.selectedCover = null;
                }
            }
            this$0.addedCovers.clear();
        } else {
            this$0.addedCovers.putAll(this$0.removedCovers);
            this$0.removedCovers.clear();
            // A cover is picked only when none is selected. If the load fails, the selection stays
            // null.
            if (this$0.selectedCover == null && !this$0.addedCovers.isEmpty()) {
            	File cover = (File) this$0.addedCovers.keySet().iterator().next();
                try {
                    this$0.coverImage.setImageBitmap(this$0.getThumbnail(cover));
                    this$0.coverLabel.setText(((CoverInfo) this$0.addedCovers.get(cover)).toString());
                    this$0.selectedCover = cover;
                }
                catch (Throwable throwable) {
                    System.gc();
                }
            }
        }
        this$0.updateNavigation();
    }

    final Edit this$0;
}
