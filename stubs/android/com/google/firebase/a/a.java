// Stand-in for the analytics tracker: events only go to the log, no analytics service is reached.
package com.google.firebase.a;

import android.util.Log;

public final class a {

	public void trackEvent(String category, String value) {
		Log.d("analytics", category + ": " + value);
	}
}
