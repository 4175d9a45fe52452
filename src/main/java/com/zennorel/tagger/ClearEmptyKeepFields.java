/*
 * A Runnable that, when run, calls clearEmptyKeepFields on the loader's Edit.
 */
package com.zennorel.tagger;

final class ClearEmptyKeepFields implements Runnable {


	final public void run() {
		loader.edit.clearEmptyKeepFields();
	}

	final FileLoader loader;

	ClearEmptyKeepFields(FileLoader loader) {
		this.loader = loader;
	}
}
