package com.zennorel.tagger;

import android.view.View;
import android.widget.Toast;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class Edit$29 implements View.OnClickListener {

    Edit$29(Edit edit) {
        this.this$0 = edit;
    }

    public final void onClick(View view) {
        List allFiles = new ArrayList(this$0.addedCovers.keySet());
        allFiles.addAll(this$0.fetchedCovers.keySet());
        if (!allFiles.isEmpty() && this$0.selectedCover != null) {
            int index = allFiles.indexOf(this$0.selectedCover);
            // At the last index nothing moves. A selection found in neither map gives -1, so the
            // move goes to index 0 (-1 + 1).
            if (index < allFiles.size() - 1) {
                File selected = (File) allFiles.get(index + 1);
                try {
                    this$0.coverImage.setImageBitmap(this$0.getThumbnail(selected));
                    this$0.selectedCover = selected;
                    // An added cover's label takes precedence over a fetched one's label.
                    if (this$0.addedCovers.containsKey(selected)) {
                        this$0.coverLabel.setText(((CoverInfo) this$0.addedCovers.get(selected)).toString());
                    } else {
                        this$0.coverLabel.setText(((CoverInfo) this$0.fetchedCovers.get(selected)).toString());
                    }
                }
                catch (Throwable throwable) {
                    // On failure the previous selection is kept and the error text is shown.
                    System.gc();
                    Toast.makeText(this$0, this$0.getString(R.string.message_error_unexpected, new Object[] {
                        throwable.getMessage()
                    }), 1).show();
                }
            }
            this$0.updateNavigation();
        }
    }

    final Edit this$0;
}
