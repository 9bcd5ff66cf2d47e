/*
 * Stand-in for the Mobile Ads SDK's AdListener, which this build cannot get. The app's AdUtils
 * overrides these callbacks; the stand-in ads (AdView, InterstitialAd) only ever call
 * onAdFailedToLoad, since they never have an ad to show.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
