package com.zennorel.tagger;

import android.content.DialogInterface;

final class Edit$34$1$2$1 implements DialogInterface.OnClickListener {

    Edit$34$1$2$1(Edit$34$1$2 runnable) {
        this.this$3 = runnable;
    }

    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    final Edit$34$1$2 this$3;
}
