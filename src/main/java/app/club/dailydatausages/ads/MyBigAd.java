/*
 * Requests a full-screen ad and shows it as soon as it loads. Nothing happens when no ad is
 * served.
 */
package app.club.dailydatausages.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.my.dailydatausagemonitor.R;

/**
 * Full-screen ad: requested when a screen opens and shown only if one is served.
 */
public class MyBigAd {

    public static void show(final Activity activity) {
        InterstitialAd.load(activity, activity.getString(R.string.big_ad_unit_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The ad is shown over the activity that made the request. No failure
                        // callback is set, so a failed load is dropped silently.
                        interstitialAd.show(activity);
                    }
                });
    }
}
