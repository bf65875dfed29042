// Stand-in for Google's ad SDK (com.google.android.gms.ads), which is not served here. No ad
// server reads a request, so it holds nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {
		/**
		 * The device id is dropped here; Google's builder records it for test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
