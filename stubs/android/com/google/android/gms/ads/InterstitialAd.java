/*
 * Stand-in for the Mobile Ads SDK's full-screen interstitial, which this build cannot get. There
 * is no ad server, so it never has an ad: loadAd is "loading" until the answer posted on the main
 * looper reaches the listener as onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); isLoaded() stays
 * false and show() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mLoading = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
