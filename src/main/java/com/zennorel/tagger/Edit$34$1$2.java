package com.zennorel.tagger;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.zennorel.tagger.trial.R;

final class Edit$34$1$2 implements Runnable
{
	public final void run()
	{
	    // The progress dialog is closed before the error dialog opens.
	    this$2.this$1.this$0.progressDialog.dismiss();
	    // Failed to load the file - go back to the previous one and remove the failed one from the list
	    int resourceId = (val$t instanceof OutOfMemoryError)? R.string.message_error_reading_large_file_ignoring : R.string.message_error_reading_file_ignoring;
	    // An OutOfMemoryError gets the large-file message. Either message names the failed file.
	    AlertDialog.Builder builder = (new AlertDialog.Builder(this$2.this$1.this$0)).setTitle(R.string.message_error_reading_file_title).setMessage(this$2.this$1.this$0.getString(resourceId, new Object[] { this$2.this$1.this$0.currentFile.getName() }));
	    builder.setPositiveButton(R.string.button_ok, new Edit$34$1$2$1(this));
	    builder.show();
	    // The failed path is removed from filesByPath and the adapter before the spinner is set
	    // back to the previous file, so its position counts without the failed one. currentFile
	    // is restored last.
	    this$2.this$1.this$0.filesByPath.remove(this$2.this$1.this$0.currentFile.getAbsolutePath());
	    ((ArrayAdapter)this$2.this$1.this$0.fileSpinner.getAdapter()).remove(this$2.this$1.this$0.currentFile.getAbsolutePath());
	    this$2.this$1.this$0.fileSpinner.setSelection(this$2.this$1.adapter.getPosition(this$2.previousFile.getAbsolutePath()));
	    this$2.this$1.this$0.currentFile = this$2.previousFile;
	    ((ArrayAdapter)this$2.this$1.this$0.fileSpinner.getAdapter()).notifyDataSetChanged();
	}

    final Throwable val$t;

    final Edit$34$1 this$2;

    Edit$34$1$2(Edit$34$1 thread, Throwable t) {
        this$2 = thread;
        val$t = t;
    }
}
