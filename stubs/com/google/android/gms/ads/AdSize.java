// Stand-in for the Google Mobile Ads SDK's AdSize, which no registry reached here serves.
// Only the member Main uses.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Has no dimensions here, unlike the SDK constant, which fits the screen width.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
