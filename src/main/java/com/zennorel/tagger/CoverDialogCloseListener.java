/*
 * Dialog button handler that cancels its dialog; CoverClickListener attaches it to the cover
 * dialog's Close button.
 */
package com.zennorel.tagger;

import android.content.DialogInterface;

final class CoverDialogCloseListener implements DialogInterface.OnClickListener {

    CoverDialogCloseListener(CoverClickListener listener) {
        this.listener = listener;
    }

    public final void onClick(DialogInterface dialog, int id) {
        // Close only closes the cover dialog.
        dialog.cancel();
    }

    final CoverClickListener listener;
}
