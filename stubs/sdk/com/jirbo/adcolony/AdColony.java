package com.jirbo.adcolony;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony SDK's com.jirbo.adcolony.AdColony (not served by any package registry).
 * Only the members Publicidad calls. It shows no ad and contacts nobody: a registered availability
 * listener is told, on the main thread, that no ad is available in the configured zones.
 */
public class AdColony {

	private static String[] zonas = new String[0];

	private AdColony() {
	}

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		zonas = zoneIds != null ? zoneIds : new String[0];
	}

	public static void addAdAvailabilityListener(final AdColonyAdAvailabilityListener listener) {
		if (listener == null)
			return;
		final String[] actuales = zonas;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (String zona : actuales) {
					listener.onAdColonyAdAvailabilityChange(false, zona);
				}
			}
		});
	}

	/**
	 * True on large and extra-large screens.
	 */
	public static boolean isTablet() {
		int tam = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return tam >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}
}
