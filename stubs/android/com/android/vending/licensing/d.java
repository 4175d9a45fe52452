// Stand-in for the store's licence checker. No licence server can be reached here, so every
// check is answered with a refusal; a() releases the checker.
package com.android.vending.licensing;

import android.content.Context;

public final class d {

	/** Receives the answer of a check. */
	public interface Callback {
		void allow();

		void dontAllow();
	}

	public d(Context context) {
	}

	public void a(Callback callback) {
		callback.dontAllow();
	}

	public void a() {
	}
}
