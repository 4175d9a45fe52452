package com.zennorel.tagger;

import android.view.View;
import android.widget.Toast;

import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class Edit$28 implements View.OnClickListener {

    Edit$28(Edit edit) {
        this.this$0 = edit;
    }

    public final void onClick(View view) {
        // Browse order is added covers first, then fetched covers. The first match from indexOf
        // decides the position.
        List allFiles = new ArrayList(this$0.addedCovers.keySet());
        allFiles.addAll(this$0.fetchedCovers.keySet());
        if (!allFiles.isEmpty() && this$0.selectedCover != null) {
            int index = allFiles.indexOf(this$0.selectedCover);
            // Index 0 is already the first cover, and -1 means the selection is in neither map. In
            // both cases the selection stays put.
            if (index > 0) {
                File selected = (File) allFiles.get(index - 1);
                try {
                    this$0.coverImage.setImageBitmap(this$0.getThumbnail(selected));
                    this$0.selectedCover = selected;
                    if (this$0.addedCovers.containsKey(selected)) {
                        // An added cover's label takes precedence over a fetched cover's label.
                        this$0.coverLabel.setText(((CoverInfo) this$0.addedCovers.get(selected)).toString());
                    } else {
                        this$0.coverLabel.setText(((CoverInfo) this$0.fetchedCovers.get(selected)).toString());
                    }
                }
                catch (Throwable throwable) {
                    // On failure the selection stays on the previous cover and the error message
                    // is shown.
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
