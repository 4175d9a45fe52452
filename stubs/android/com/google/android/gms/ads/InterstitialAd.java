// Stand-in for the Google Mobile Ads interstitial: no ad service can be reached here, so an ad
// never finishes loading and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void loadAd() {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
