package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyVideoAd (not served by any package
 * registry). There is never a video to play, so show() displays nothing.
 */
public class AdColonyVideoAd {

	public AdColonyVideoAd() {
	}

	public void show() {
	}
}
