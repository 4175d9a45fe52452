package com.zennorel.tagger;

import android.content.DialogInterface;

final class Edit$37$6$1 implements DialogInterface.OnClickListener {

    Edit$37$6$1(Edit$37$6 runnable) {
        this.this$2 = runnable;
    }

    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    final Edit$37$6 this$2;
}
