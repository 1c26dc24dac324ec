package com.startapp.android.publish;

import android.app.Activity;

/**
 * Stand-in for the StartApp SDK's com.startapp.android.publish.StartAppSDK (not served by any package
 * registry). Initialises nothing.
 */
public class StartAppSDK {

	private StartAppSDK() {
	}

	public static void init(Activity activity, String appId, boolean returnAds) {
	}
}
