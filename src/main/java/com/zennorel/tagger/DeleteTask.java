/*
 * Deletes a list of files on a worker thread and reports the outcome on the chooser's UI thread
 * through its handler. On Lollipop and later, files on removable storage are first tried through
 * the chooser's StorageHelper; if that fails, a depth-first delete is used. One failed file makes
 * the whole run a failure.
 */
package com.zennorel.tagger;

import android.app.ProgressDialog;
import android.os.Build;
import android.widget.Toast;

import com.zennorel.tagger.storage.StorageHelper;
import com.zennorel.tagger.trial.R;

import java.io.File;
import java.util.Iterator;
import java.util.List;

final class DeleteTask implements Runnable {
	final FileChooser chooser;
	final List files;
	final ProgressDialog dialog;

	DeleteTask(FileChooser FileChooser, List list, ProgressDialog progressdialog) {
		this.chooser = FileChooser;
		this.files = list;
		this.dialog = progressdialog;
	}

	/**
	 * Deletes children before the directory itself, because File.delete removes only empty
	 * directories. It stops at the first child that fails and returns false without trying the
	 * parent.
	 */
	private boolean deleteRecursively(File f) {
		if (f.isDirectory()) {
			String[] children = f.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(f, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return f.delete();
	}

	@Override
	public void run() {
		boolean result = false;
		boolean failed = false;
		try {
			Iterator i = files.iterator();
			result = false;
			while (i.hasNext()) {
				File file = (File) i.next();
				// Reset for each file; a failure of any file makes the outcome a failure.
				result = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					StorageHelper fl = chooser.fileOps;
					if (StorageHelper.isRemovable(file)) {
						result = fl.deleteFile(file);
					}
				}
				if (!result) {
					result = deleteRecursively(file);
				}
				failed |= !result;
			}
		} catch (Exception e) {
			result = false;
		}

		// failed remembers earlier files whose result a later success overwrote; result covers the
		// exception path.
		final boolean finalResult = result && !failed;
		chooser.handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				String msg;
				if (finalResult) {
					msg = chooser.getString(R.string.message_deleting_file_success);
				} else {
					msg = chooser.getString(R.string.message_deleting_file_failed);
				}
				Toast.makeText(chooser, msg, Toast.LENGTH_LONG).show();

				// Rows leave the list only when every deletion succeeded; after any failure the
				// list stays as it was.
				if (finalResult) {
					for (File file : (List<File>) files) {
						chooser.adapter.remove(file);
					}
					chooser.adapter.notifyDataSetChanged();
					chooser.getListView().clearChoices();
				}
			}
		});
	}
}
