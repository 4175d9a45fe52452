package com.zennorel.tagger.exception;

/**
 * TaggerException doesn't do much other than identify exceptions
 * encountered within the program.
 */
@SuppressWarnings("serial")
public final class TaggerException extends Exception {
	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public TaggerException() {
		super();
	}

	public TaggerException(final String name) {
		super(name);
	}
}
