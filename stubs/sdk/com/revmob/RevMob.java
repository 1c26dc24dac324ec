package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revmob.ads.interstitial.RevMobFullscreen;

/**
 * Stand-in for the RevMob SDK's com.revmob.RevMob (not served by any package registry). Only the
 * members Publicidad calls. It shows no ad and contacts nobody: every ad request answers, on the main
 * thread, that no ad was received.
 */
public class RevMob {

	private static final String SIN_ANUNCIO = "No ad available";

	private final Handler handler = new Handler(Looper.getMainLooper());

	private RevMob() {
	}

	public static RevMob start(Activity activity, String appId) {
		return new RevMob();
	}

	public void printEnvironmentInformation(Activity activity) {
	}

	public RevMobFullscreen createVideo(Activity activity, RevMobAdsListener listener) {
		noRecibido(listener);
		return new RevMobFullscreen();
	}

	public RevMobFullscreen createFullscreen(Activity activity, RevMobAdsListener listener) {
		noRecibido(listener);
		return new RevMobFullscreen();
	}

	private void noRecibido(final RevMobAdsListener listener) {
		if (listener == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRevMobAdNotReceived(SIN_ANUNCIO);
			}
		});
	}
}
