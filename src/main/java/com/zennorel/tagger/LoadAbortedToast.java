/*
 * A Runnable that, when run, shows the loading-aborted message as a long toast over the loader's
 * Edit.
 */
package com.zennorel.tagger;

import android.widget.Toast;

import com.zennorel.tagger.trial.R;

final class LoadAbortedToast implements Runnable {

	final public void run() {
		Toast.makeText(loader.edit, R.string.message_loading_aborted, Toast.LENGTH_LONG).show();
	}

	final FileLoader loader;

	LoadAbortedToast(FileLoader loader) {
		this.loader = loader;
	}
}
