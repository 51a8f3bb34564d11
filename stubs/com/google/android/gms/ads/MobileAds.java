// Stand-in for Google Mobile Ads, which the registries here do not serve: there is no SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing, while the real call starts the Mobile Ads SDK.
     */
    public static void initialize(Context context) {
    }
}
