package com.zennorel.tagger;

import android.view.View;

final class Edit$30 implements View.OnClickListener {

    Edit$30(Edit edit) {
        this.this$0 = edit;
    }

    public final void onClick(View view) {
        // Passes the owning activity to Edit.saveChanges and does nothing else.
        Edit.saveChanges(this$0);
    }

    final Edit this$0;
}
