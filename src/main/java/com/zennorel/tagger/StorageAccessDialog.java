/*
 * Shows a dialog asking for write access to the SD card. Its OK button closes the dialog and asks
 * the system for a document tree on behalf of the Edit screen, which receives the answer.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zennorel.tagger.trial.R;

final class StorageAccessDialog implements Runnable {
	public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(edit).setTitle(R.string.write_to_sdcard_title).setMessage(R.string.write_to_sdcard_text);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			    // Asks for a document tree. The result comes back through onActivityResult with
			    // request code 1002.
			    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
			    edit.startActivityForResult(intent, 1002);
			}
		});
        builder.show();
	}

	StorageAccessDialog(Edit edit) {
		this.edit = edit;
	}

	/**
	 * The activity that owns the dialog, starts the tree request and gets its result.
	 */
	final Edit edit;

}
