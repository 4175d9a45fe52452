/*
 * Opens a cancelable dialog showing the current cover at a larger size when the cover is tapped.
 * The dialog has a Close button and appears only while a cover is selected.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.zennorel.tagger.trial.R;

final class CoverClickListener implements View.OnClickListener {

    CoverClickListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        // With no selected cover, the tap is ignored and no dialog appears.
        if (edit.selectedCover != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(edit);
            builder.setTitle(R.string.label_album_cover_dialog_title);
            builder.setCancelable(true);
            builder.setNegativeButton("Close", new CoverDialogCloseListener(this));
            ImageView imageView = new ImageView(edit);
            // Reuses the drawable already shown in coverImage instead of decoding the image file
            // again.
            imageView.setImageDrawable(edit.coverImage.getDrawable());
            builder.setView(imageView);
            builder.show();
        }
    }

    final Edit edit;
}
