/*
 * OK button of the read-error dialog built by ReadErrorReport; dismissing also fires that dialog's
 * dismiss listener.
 */
package com.zennorel.tagger;

import android.content.DialogInterface;

final class ReadErrorOkListener implements DialogInterface.OnClickListener {

    ReadErrorOkListener(ReadErrorReport runnable) {
        this.report = runnable;
    }

    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    final ReadErrorReport report;
}
