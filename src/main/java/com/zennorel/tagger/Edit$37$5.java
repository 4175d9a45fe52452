package com.zennorel.tagger;

import android.widget.Toast;

import com.zennorel.tagger.trial.R;

final class Edit$37$5 implements Runnable {

	final public void run() {
		// Shown when the loop stops because cancelled was set.
		Toast.makeText(this$1.edit, R.string.message_loading_aborted, 1).show();
	}

	final Edit$37 this$1;

	Edit$37$5(Edit$37 loader) {
		this$1 = loader;
	}
}
