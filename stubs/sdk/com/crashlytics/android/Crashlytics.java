package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics SDK's com.crashlytics.android.Crashlytics (not served by any package
 * registry). Only the members Application calls: it records and reports nothing.
 */
public class Crashlytics extends Kit {

	public Crashlytics() {
	}

	public static void setUserName(String name) {
	}
}
