package com.zennorel.tagger;

import android.content.DialogInterface;

final class Edit$37$6$2 implements DialogInterface.OnDismissListener {

    Edit$37$6$2(Edit$37$6 runnable) {
        this.this$2 = runnable;
    }

    public final void onDismiss(DialogInterface dialog) {
        // Nothing is left to do once the report is closed; the files that loaded stay open.
    }

    final Edit$37$6 this$2;
}
