// Stand-in for the ad service library: the full-screen interstitial ad view. All behaviour
// (loader view, state listeners, loadAd reporting that no ad was found) is in SASAdView.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

	public SASInterstitialView(Context context) {
		super(context);
	}
}
