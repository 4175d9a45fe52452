package com.zennorel.tagger;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.zennorel.tagger.trial.R;

final class SelectedFileFailure implements Runnable
{
	public final void run()
	{
	    // The progress dialog is closed before the error dialog opens.
	    loader.listener.edit.progressDialog.dismiss();
	    // Failed to load the file - go back to the previous one and remove the failed one from the list
	    int resourceId = (error instanceof OutOfMemoryError)? R.string.message_error_reading_large_file_ignoring : R.string.message_error_reading_file_ignoring;
	    // An OutOfMemoryError gets the large-file message. Either message names the failed file.
	    AlertDialog.Builder builder = (new AlertDialog.Builder(loader.listener.edit)).setTitle(R.string.message_error_reading_file_title).setMessage(loader.listener.edit.getString(resourceId, new Object[] { loader.listener.edit.currentFile.getName() }));
	    builder.setPositiveButton(R.string.button_ok, new SelectedFileErrorOkListener(this));
	    builder.show();
	    // The failed path is removed from filesByPath and the adapter before the spinner is set
	    // back to the previous file, so its position counts without the failed one. currentFile
	    // is restored last.
	    loader.listener.edit.filesByPath.remove(loader.listener.edit.currentFile.getAbsolutePath());
	    ((ArrayAdapter)loader.listener.edit.fileSpinner.getAdapter()).remove(loader.listener.edit.currentFile.getAbsolutePath());
	    loader.listener.edit.fileSpinner.setSelection(loader.listener.adapter.getPosition(loader.previousFile.getAbsolutePath()));
	    loader.listener.edit.currentFile = loader.previousFile;
	    ((ArrayAdapter)loader.listener.edit.fileSpinner.getAdapter()).notifyDataSetChanged();
	}

    final Throwable error;

    final SelectedFileLoader loader;

    SelectedFileFailure(SelectedFileLoader thread, Throwable t) {
        this.loader = thread;
        this.error = t;
    }
}
