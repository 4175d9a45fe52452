/*
 * FileLoader posts this Runnable to the handler after trying every file, so the dialog is built on
 * the handler's thread. FileLoader chooses the title and the message text.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;

import com.zennorel.tagger.trial.R;

final class ReadErrorReport implements Runnable {

    final public void run() {
        // Reports the collected read errors. The OK button and dismissal each have their own
        // listener.
        AlertDialog.Builder builder = (new AlertDialog.Builder(loader.edit)).setTitle(titleId).setMessage(message);
        builder.setPositiveButton(R.string.button_ok, new ReadErrorOkListener(this));
        AlertDialog alert = builder.create();
        // Set on the built dialog, so it runs on OK and on any other dismissal, such as back.
        alert.setOnDismissListener(new ReadErrorDismissListener(this));
        alert.show();
    }

    final int titleId;
    final String message;

    final FileLoader loader;

    ReadErrorReport(FileLoader loader, int titleId, String message) {
        this.loader = loader;
        this.titleId = titleId;
        this.message = message;
    }
}
