/*
 * Stand-in for the ad service's banner view: an empty view that a layout can hold. With no ad
 * service, loadAd tells the listener that no ad could be loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdListener mAdListener = null;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		request.answer(mAdListener);
	}

	public void destroy() {
		mAdListener = null;
	}
}
