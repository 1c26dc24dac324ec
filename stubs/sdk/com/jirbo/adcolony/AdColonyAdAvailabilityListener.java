package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyAdAvailabilityListener (not served by
 * any package registry).
 */
public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
