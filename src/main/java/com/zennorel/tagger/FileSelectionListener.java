/*
 * Reacts to the file picker by switching currentFile and loading the chosen file on a
 * SelectedFileLoader thread behind a progress dialog. The previous file is passed along for
 * failure handling.
 */
package com.zennorel.tagger;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennorel.tagger.trial.R;

import java.io.File;

final class FileSelectionListener implements AdapterView.OnItemSelectedListener {

    FileSelectionListener(Edit edit, ArrayAdapter arrayadapter) {
        this.edit = edit;
        adapter = arrayadapter;
        // Starts true so the spinner's first selection callback is ignored.
        ignoreSelection = true;
    }

    public final void onItemSelected(AdapterView<?> adapterview, View view, int position, long id) {
        // The first selection event is the initial one and is skipped
        if (ignoreSelection) {
            ignoreSelection = false;
        } else {
            // The item's displayed text must be a key of filesByPath, or selected is null.
            File selected = edit.filesByPath.get(((TextView)view).getText().toString());
            
            // Choosing the file already shown does nothing.
            if (!selected.equals(edit.currentFile)) {
                File previous = edit.currentFile;
                // currentFile is set before the thread starts, because SelectedFileLoader reads
                // the file to load from edit.currentFile.
                edit.currentFile = selected;
                edit.progressDialog.setTitle(R.string.message_progress_loading_files_title);
                edit.progressDialog.setMessage(edit.currentFile.getName());
                edit.progressDialog.show();
                (new SelectedFileLoader(this, previous)).start();
            }
        }
    }

    public final void onNothingSelected(AdapterView<?> adapterview) {
    }

    final ArrayAdapter adapter;

    boolean ignoreSelection;

    final Edit edit;
}
