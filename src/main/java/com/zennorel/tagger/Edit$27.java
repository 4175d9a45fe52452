package com.zennorel.tagger;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.zennorel.tagger.trial.R;

final class Edit$27 implements View.OnClickListener {

    Edit$27(Edit edit) {
        this.this$0 = edit;
    }

    public final void onClick(View view) {
        // With no selected cover the click does nothing. The dialog reuses the cover view's
        // drawable instead of loading the file again.
        if (this$0.selectedCover != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this$0);
            builder.setTitle(R.string.label_album_cover_dialog_title);
            builder.setCancelable(true);
            builder.setNegativeButton("Close", new Edit$27$1(this));
            ImageView imageView = new ImageView(this$0);
            imageView.setImageDrawable(this$0.coverImage.getDrawable());
            builder.setView(imageView);
            builder.show();
        }
    }

    final Edit this$0;
}
