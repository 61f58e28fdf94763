// Stand-in for the ad network's banner view: ad services are not rebuilt here. A plain view that
// loads nothing, so it takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Requests nothing in this stub, unlike the real AdView, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
