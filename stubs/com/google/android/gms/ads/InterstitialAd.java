/*
 * Stand-in for the ad service's full-screen ad: with no ad service, loadAd tells the listener
 * that no ad could be loaded, and no ad is ever loaded to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	private AdListener mAdListener = null;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		request.answer(mAdListener);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
