package com.zennorel.tagger;

import android.view.View;

final class Edit$30 implements View.OnClickListener {

    Edit$30(Edit edit) {
        this.this$0 = edit;
    }

    public final void onClick(View view) {
        // Opens the search dialog and does nothing else.
        this$0.showSearchDialog();
    }

    final Edit this$0;
}
