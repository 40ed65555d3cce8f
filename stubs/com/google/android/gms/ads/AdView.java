// Stand-in for the Google Mobile Ads SDK's AdView, which no registry reached here serves.
// Only the members Main calls; it serves no ads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(final Context context) {
        super(context);
    }

    /**
     * Ignored here; the SDK keeps the unit ID and requires it before loadAd.
     */
    public void setAdUnitId(final String adUnitId) {
    }

    public void setAdSize(final AdSize adSize) {
    }

    /**
     * Does nothing here; the SDK fetches and shows an ad asynchronously, so no load callbacks ever
     * fire.
     */
    public void loadAd(final AdRequest adRequest) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
