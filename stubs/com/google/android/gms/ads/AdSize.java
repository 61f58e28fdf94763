// Stand-in for the ad network's banner sizes: ad services are not rebuilt here.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
