package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK's io.fabric.sdk.android.Fabric (not served by any package registry).
 * Only the members Application calls: it starts nothing and reports nothing anywhere.
 */
public class Fabric {

	private Fabric() {
	}

	public static Fabric with(Fabric fabric) {
		return fabric;
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder kits(Kit... kits) {
			return this;
		}

		public Builder debuggable(boolean debuggable) {
			return this;
		}

		public Fabric build() {
			return new Fabric();
		}
	}
}
