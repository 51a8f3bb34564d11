// Stand-in for Google Mobile Ads, which the registries here do not serve: a banner slot that serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /**
     * Reads no adSize or adUnitId attributes, unlike the real AdView.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad network is reached, so the slot stays empty. */
    public void loadAd(AdRequest request) {
    }
}
