/*
 * Stand-in for the ad service's AdListener: there is no ad service here. Only the members the
 * app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
