package com.zennorel.tagger;

import android.content.DialogInterface;

final class ReadErrorDismissListener implements DialogInterface.OnDismissListener {

    ReadErrorDismissListener(ReadErrorReport runnable) {
        this.report = runnable;
    }

    public final void onDismiss(DialogInterface dialog) {
        // Nothing is left to do once the report is closed; the files that loaded stay open.
    }

    final ReadErrorReport report;
}
