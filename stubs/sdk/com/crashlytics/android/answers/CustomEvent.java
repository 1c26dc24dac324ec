package com.crashlytics.android.answers;

/**
 * Stand-in for the Crashlytics SDK's com.crashlytics.android.answers.CustomEvent (not served by any
 * package registry). Only the members Application and Post call; the attributes are not kept.
 */
public class CustomEvent {

	public CustomEvent(String eventName) {
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		return this;
	}
}
