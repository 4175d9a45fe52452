/*
 * Starts a save when clicked, on every file in savedTags or, in sequential mode, just currentFile,
 * passing true to startSaving exactly as ArtworkOkListener does.
 */
package com.zennorel.tagger;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

final class CommonOkListener implements View.OnClickListener {

    CommonOkListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        Collection files = Edit.savedTags.keySet();

        // A single-element list replaces the savedTags key set so that only the displayed file is
        // saved.
        if (edit.sequentialMode) {
            files = Arrays.asList(new File [] {edit.currentFile});
        }
        
        edit.startSaving(files, true);
    }

    final Edit edit;
}
