package com.zennorel.tagger;

import android.app.AlertDialog;

import com.zennorel.tagger.trial.R;

final class Edit$37$6 implements Runnable {

    final public void run() {
        // Reports the collected read errors. The OK button and dismissal each have their own
        // listener.
        AlertDialog.Builder builder = (new AlertDialog.Builder(this$1.edit)).setTitle(val$titleId).setMessage(val$message);
        builder.setPositiveButton(R.string.button_ok, new Edit$37$6$1(this));
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new Edit$37$6$2(this));
        alert.show();
    }

    final int val$titleId;
    final String val$message;

    final Edit$37 this$1;

    Edit$37$6(Edit$37 loader, int titleId, String message) {
        this$1 = loader;
        val$titleId = titleId;
        val$message = message;
    }
}
