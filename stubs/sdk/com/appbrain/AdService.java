package com.appbrain;

import android.app.Activity;

/**
 * Stand-in for the AppBrain SDK's ad service returned by AppBrain.getAds() (not served by any package
 * registry). No interstitial is ever available.
 */
public class AdService {

	AdService() {
	}

	/**
	 * Returns whether an interstitial was shown: always false.
	 */
	public boolean showInterstitial(Activity activity) {
		return false;
	}
}
