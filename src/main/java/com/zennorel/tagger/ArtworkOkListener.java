/*
 * Starts a save when clicked, targeting every file in savedTags, or just currentFile in sequential
 * mode, with true as startSaving's second argument.
 */
package com.zennorel.tagger;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

final class ArtworkOkListener implements View.OnClickListener {

    ArtworkOkListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        Collection files = Edit.savedTags.keySet();

        // Sequential mode edits one file at a time, so only currentFile is handed to startSaving
        // instead of the whole key set.
        if (edit.sequentialMode) {
            files = Arrays.asList(new File [] {edit.currentFile});
        }
        
        edit.startSaving(files, true);
    }

    final Edit edit;
}
