// Stand-in for the analytics service's entry point: aj.a(context).g is the tracker that
// AndroidApp.getAnalytics() hands out. Nothing is sent anywhere.
package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.firebase.a.a;

public final class aj {

	private static aj instance;

	public final a g = new a();

	public static synchronized aj a(Context context) {
		if (instance == null) {
			instance = new aj();
		}
		return instance;
	}
}
