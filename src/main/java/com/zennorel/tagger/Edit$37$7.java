package com.zennorel.tagger;

final class Edit$37$7 implements Runnable {


	final public void run() {
		// Posted only in multiple mode, and only after at least one file was read.
		this$1.edit.clearEmptyKeepFields();
	}

	final Edit$37 this$1;

	Edit$37$7(Edit$37 loader) {
		this$1 = loader;
	}
}
