// Stand-in for the ad network's full-screen ad: ad services are not rebuilt here. Nothing loads,
// so it is never loaded and never shows.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Fixed false; the real one is true once loaded.
        return false;
    }

    public void show() {
    }
}
