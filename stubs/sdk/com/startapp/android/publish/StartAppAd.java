package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the StartApp SDK's com.startapp.android.publish.StartAppAd (not served by any package
 * registry). Only the members Publicidad calls. It loads and shows no ad: showAd tells its listener,
 * on the main thread, that the ad was not displayed.
 */
public class StartAppAd extends Ad {

	public StartAppAd(Context context) {
	}

	/**
	 * Returns whether an ad was shown: always false.
	 */
	public boolean showAd(final AdDisplayListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.adNotDisplayed(StartAppAd.this);
				}
			});
		}
		return false;
	}

	public void loadAd() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
