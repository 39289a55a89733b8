/*
 * Stand-in for the ad service's AdRequest: there is no ad service here, so every request is
 * answered, later on the main thread as the service would answer, with "no ad could be loaded".
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {

	/** The service had no ad to give. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	void answer(final AdListener listener) {
		if (listener == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
