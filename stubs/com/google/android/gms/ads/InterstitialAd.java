/*
 * Stand-in for the ad service's full-screen ad: it counts as loaded once it was given a request
 * and until it is shown, and shows nothing. The ad service is not rebuilt here.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		// Loaded at once here, unlike the library, which loads asynchronously.
		loaded = request != null;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
	}
}
