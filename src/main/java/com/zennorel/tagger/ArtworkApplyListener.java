/*
 * Starts a save when clicked, targeting every file in savedTags, or just currentFile in sequential
 * mode. It passes false to startSaving, unlike the otherwise identical OK listeners.
 */
package com.zennorel.tagger;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

final class ArtworkApplyListener implements View.OnClickListener {

    ArtworkApplyListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        Collection files = Edit.savedTags.keySet();

        // In sequential mode, savedTags may hold files other than the one on screen, so the target
        // is narrowed to currentFile.
        if (edit.sequentialMode) {
            files = Arrays.asList(new File [] {edit.currentFile});
        }
        
        edit.startSaving(files, false);
    }

    final Edit edit;
}
