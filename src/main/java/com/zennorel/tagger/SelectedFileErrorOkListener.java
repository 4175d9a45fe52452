/*
 * OK button of the SelectedFileFailure dialog; it only dismisses, because the return to the
 * previous file already ran.
 */
package com.zennorel.tagger;

import android.content.DialogInterface;

final class SelectedFileErrorOkListener implements DialogInterface.OnClickListener {

    SelectedFileErrorOkListener(SelectedFileFailure runnable) {
        this.failure = runnable;
    }

    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    final SelectedFileFailure failure;
}
