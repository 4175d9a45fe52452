package com.zennorel.tagger;

import android.view.View;

import com.zennorel.tagger.trial.R;

import java.io.File;

final class Edit$31 implements View.OnClickListener {

    Edit$31(Edit edit) {
        this.this$0 = edit;
    }

    public final void onClick(View view) {
        // Only a fetched cover can be discarded here. If the selection is an added cover, the
        // click does nothing.
        if (this$0.fetchedCovers.containsKey(this$0.selectedCover)) {
            this$0.fetchedCovers.remove(this$0.selectedCover);
            // The replacement is the first remaining fetched cover, then the first added cover,
            // then the default image.
            if (!this$0.fetchedCovers.isEmpty()) {
            	File fetchedCover = (File) this$0.fetchedCovers.keySet().iterator().next();
                try {
                    this$0.coverImage.setImageBitmap(this$0.getThumbnail(fetchedCover));
                    this$0.coverLabel.setText(((CoverInfo) this$0.fetchedCovers.get(fetchedCover)).toString());
                    this$0.selectedCover = fetchedCover;
                }
                catch (Throwable throwable) {
                    // On a load failure the view falls back to the default image, not to the
                    // removed cover.
                    System.gc();
                    this$0.coverImage.setImageDrawable(this$0.defaultCover);
                    this$0.coverLabel.setText(R.string.label_no_artwork);
                    this$0.selectedCover = null;
                }
            } else if (!this$0.addedCovers.isEmpty()) {
            	File addedCover = (File) this$0.addedCovers.keySet().iterator().next();
                try {
                    this$0.coverImage.setImageBitmap(this$0.getThumbnail(addedCover));
                    this$0.coverLabel.setText(((CoverInfo) this$0.addedCovers.get(addedCover)).toString());
                    this$0.selectedCover = addedCover;
                }
                catch (Throwable throwable1) {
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
            this$0.updateNavigation();
        }
    }

    final Edit this$0;
}
