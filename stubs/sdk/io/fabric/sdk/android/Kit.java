package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK's io.fabric.sdk.android.Kit (not served by any package registry).
 * Only the type that Fabric.Builder.kits() takes; a kit here does nothing.
 */
public abstract class Kit {
}
