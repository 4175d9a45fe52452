/*
 * On click, saves only the current file in sequential mode, otherwise every file with saved tags.
 */
package com.zennorel.tagger;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

final class ExtraApplyListener implements View.OnClickListener {

    ExtraApplyListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        Collection files = Edit.savedTags.keySet();

        if (edit.sequentialMode) {
            files = Arrays.asList(new File [] {edit.currentFile});
        }
        
        // The second argument is false here; ExtraOkListener passes true.
        edit.startSaving(files, false);
    }

    final Edit edit;
}
