// Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry reached here serves.
// Only the members Main calls; no request is ever sent.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Ignores the device ID here; the SDK's builder records it, so that device receives test
         * ads.
         */
        public Builder addTestDevice(final String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
