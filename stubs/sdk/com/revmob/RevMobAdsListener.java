package com.revmob;

/**
 * Stand-in for the RevMob SDK's com.revmob.RevMobAdsListener (not served by any package registry).
 * The callbacks Publicidad overrides; all empty by default.
 */
public abstract class RevMobAdsListener {

	public void onRevMobSessionIsStarted() {
	}

	public void onRevMobSessionNotStarted(String message) {
	}

	public void onRevMobAdReceived() {
	}

	public void onRevMobAdNotReceived(String message) {
	}

	public void onRevMobAdDisplayed() {
	}

	public void onRevMobAdClicked() {
	}

	public void onRevMobEulaIsShown() {
	}

	public void onRevMobEulaWasAcceptedAndDismissed() {
	}

	public void onRevMobEulaWasRejected() {
	}
}
