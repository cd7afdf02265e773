/*
 * Stand-in for the ad service's AdRequest: the ad service is not rebuilt here. It holds nothing;
 * the Builder only makes one.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			// Always an empty request here; the library's Builder can add targeting first.
			return new AdRequest();
		}
	}
}
