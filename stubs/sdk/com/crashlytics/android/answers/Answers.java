package com.crashlytics.android.answers;

/**
 * Stand-in for the Crashlytics SDK's com.crashlytics.android.answers.Answers (not served by any
 * package registry). Only the members Application and Post call: events are dropped, nothing is sent.
 */
public class Answers {

	private static final Answers instance = new Answers();

	private Answers() {
	}

	public static Answers getInstance() {
		return instance;
	}

	public void logCustom(CustomEvent event) {
	}
}
