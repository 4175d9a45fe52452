package com.zennorel.tagger;

import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

final class Edit$22 implements View.OnClickListener {

    Edit$22(Edit edit) {
        this.this$0 = edit;
    }

    public final void onClick(View view) {
        Collection files = Edit.savedTags.keySet();

        if (this$0.sequentialMode) {
            files = Arrays.asList(new File [] {this$0.currentFile});
        }
        
        this$0.startSaving(files, false);
    }

    final Edit this$0;
}
