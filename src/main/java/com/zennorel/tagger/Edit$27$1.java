package com.zennorel.tagger;

import android.content.DialogInterface;

final class Edit$27$1 implements DialogInterface.OnClickListener {

    Edit$27$1(Edit$27 listener) {
        this.this$1 = listener;
    }

    public final void onClick(DialogInterface dialog, int id) {
        // Close only closes the cover dialog.
        dialog.cancel();
    }

    final Edit$27 this$1;
}
