// Stand-in for Google Mobile Ads, which the registries here do not serve: told when a full-screen ad arrives.
package com.google.android.gms.ads.interstitial;

/**
 * Lacks onAdFailedToLoad, which the real callback inherits from AdLoadCallback.
 */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
