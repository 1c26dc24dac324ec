package com.appbrain;

import android.content.Context;

/**
 * Stand-in for the AppBrain SDK's com.appbrain.AppBrain (not served by any package registry). Only
 * the members Publicidad calls; it contacts nobody.
 */
public class AppBrain {

	private static final AdService ads = new AdService();

	private AppBrain() {
	}

	public static void init(Context context) {
	}

	public static AdService getAds() {
		return ads;
	}
}
