package com.zennorel.tagger;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennorel.tagger.trial.R;

import java.io.File;

/**
 * Loads the file chosen in the spinner. ignoreSelection starts true.
 */
final class Edit$34 implements AdapterView.OnItemSelectedListener {

    Edit$34(Edit edit, ArrayAdapter arrayadapter) {
        this.this$0 = edit;
        adapter = arrayadapter;
        ignoreSelection = true;
    }

    public final void onItemSelected(AdapterView<?> adapterview, View view, int position, long id) {
        // The first selection event is the initial one and is skipped
        if (ignoreSelection) {
            ignoreSelection = false;
        } else {
            // The row text is the file's absolute path, which is the key into filesByPath.
            File selected = (File)this$0.filesByPath.get(((TextView)view).getText().toString());
            
            // Reselecting the current file does nothing. Otherwise currentFile is switched before
            // the load, and previous is kept for rollback on failure.
            if (!selected.equals(this$0.currentFile)) {
                File previous = this$0.currentFile;
                this$0.currentFile = selected;
                this$0.progressDialog.setTitle(R.string.message_progress_loading_files_title);
                this$0.progressDialog.setMessage(this$0.currentFile.getName());
                this$0.progressDialog.show();
                (new Edit$34$1(this, previous)).start();
            }
        }
    }

    public final void onNothingSelected(AdapterView<?> adapterview) {
    }

    final ArrayAdapter adapter;

    boolean ignoreSelection;

    final Edit this$0;
}
