package com.revmob.ads.interstitial;

/**
 * Stand-in for the RevMob SDK's com.revmob.ads.interstitial.RevMobFullscreen (not served by any
 * package registry). It never holds an ad, so show() displays nothing.
 */
public class RevMobFullscreen {

	public RevMobFullscreen() {
	}

	public void show() {
	}
}
