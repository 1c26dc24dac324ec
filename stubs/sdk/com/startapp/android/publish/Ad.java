package com.startapp.android.publish;

/**
 * Stand-in for the StartApp SDK's com.startapp.android.publish.Ad (not served by any package
 * registry): the ad handed to AdDisplayListener.
 */
public class Ad {
}
