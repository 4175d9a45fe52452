package com.zennorel.tagger;

import android.view.View;

final class FetchCoverListener implements View.OnClickListener {

    FetchCoverListener(Edit edit) {
        this.edit = edit;
    }

    public final void onClick(View view) {
        // Opens the search dialog and does nothing else.
        edit.showSearchDialog();
    }

    final Edit edit;
}
