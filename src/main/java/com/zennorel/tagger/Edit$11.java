package com.zennorel.tagger;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

final class Edit$11 implements View.OnClickListener {

    Edit$11(Edit edit) {
        // Sequential mode writes only the file on screen; otherwise every file in savedTags is
        // written.
        this.this$0 = edit;
    }

    public final void onClick(View view) {
        Collection files = Edit.savedTags.keySet();

        if (this$0.sequentialMode) {
            files = Arrays.asList(new File [] {this$0.currentFile});
        }
        
        this$0.startSaving(files, true);
    }

    final Edit this$0;
}
