/*
 * Shows or hides the Google and Amazon banner views from the Start ad flags and starts their
 * loads, and creates interstitial ads that begin loading at once. setupBannerAds finds views by
 * id, so it needs the activity's layout in place first.
 */
package com.zennorel;

import android.app.Activity;
import android.view.View;

import com.amazon.device.ads.AdLayout;
import com.zennorel.tagger.Start;
import com.zennorel.tagger.trial.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Sets up the banner views of a screen and the interstitial ads. Banners show only while ads are
 * enabled and not removed.
 */
public final class AdManager {

	public static void setupBannerAds(Activity activity) {
		// Computed once, so both banners are always shown or hidden together.
		boolean show = Start.adsEnabled && !Start.adsRemoved;
		AdView adView = (AdView) activity.findViewById(R.id.adView);
		// A layout without this banner is skipped instead of failing.
		if (adView != null) {
			adView.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				// Hidden banners never request an ad.
				adView.loadAd();
			}
		}
		AdLayout amazonAdView = (AdLayout) activity.findViewById(R.id.amazonAdView);
		if (amazonAdView != null) {
			amazonAdView.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show) {
				amazonAdView.loadAd();
			}
		}
	}

	public static InterstitialAd createInterstitialAd(Activity activity) {
		InterstitialAd interstitialAd = new InterstitialAd(activity);
		// The ad is already loading when returned; loadInterstitialAd can be called again for a
		// later ad.
		loadInterstitialAd(interstitialAd);
		return interstitialAd;
	}

	public static void loadInterstitialAd(InterstitialAd interstitialAd) {
		interstitialAd.loadAd();
	}
}
