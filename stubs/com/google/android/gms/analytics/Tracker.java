// Stand-in for the analytics service's tracker: analytics is not rebuilt here. It records nothing.
package com.google.android.gms.analytics;

public final class Tracker {

    Tracker() {
    }
}
