package com.zennorel.tagger;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

final class Edit$33 implements View.OnClickListener {

    Edit$33(Edit edit) {
        this.this$0 = edit;
    }

    /**
     * Sequential mode writes just the current file; other modes write every file in savedTags.
     */
    public final void onClick(View view) {
        Collection files = Edit.savedTags.keySet();

        if (this$0.sequentialMode) {
            files = Arrays.asList(new File [] {this$0.currentFile});
        }
        
        this$0.startSaving(files, true);
    }

    final Edit this$0;
}
