/*
 * Picks ad unit ids for interstitial and banner ads using rotating counters stored in PrefUtils,
 * attaches listeners and starts loading. Each setup first wraps its counter back to 1 once it
 * passes 10. It then uses the client id while the counter is at or below the stored client share,
 * and otherwise the developer id from PrefUtils. The interstitial counter rises when an ad opens;
 * the banner counter rises on the first load after each setup, guarded by a stored lock. A failed
 * interstitial retries after a delay through the caller's Handler, and closing one finishes the
 * host activity.
 */
package feed.reader.app.utils;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import feed.reader.app.R;

import timber.log.Timber;

public class AdUtils {

    private AdUtils() {
    }

    // Constants
    public static final String GOOGLE_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    public static final String GOOGLE_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";

    public static final String CLIENT_BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static final String CLIENT_INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    // developer banner & interstitial ad ids
    public static final String DEVELOPER_BANNER_ID = CLIENT_BANNER_ID;
    /**
     * These alias the client ids; the selection code below reads the developer ids from PrefUtils
     * instead of these constants.
     */
    public static final String DEVELOPER_INTERSTITIAL_ID = CLIENT_INTERSTITIAL_ID;

    // revenue share
    public static final int REVENUE_SHARE_CLIENT_PERCENTAGE = 10; // 10%

    private static final int INTERSTITIAL_RELOAD_DELAY_MILLIS = 30000; // 30 sec

    /**
     * Needs the Activity that hosts the ad, because closing the interstitial finishes it, and a
     * Handler whose whole queue may be cleared when a load fails.
     */
    public static void initializeInterstitialAd(final Activity activity, final InterstitialAd interstitialAd, final Handler handler) {

        // restart the counter after ten occurrences
        if (PrefUtils.getInterstitialAdCounter() > 10) {
            // The counter runs 1..10; it reaches 11 after the tenth opened ad, and this starts a
            // new cycle at 1.
            PrefUtils.setInterstitialAdCounter(1);
        }

        int index = PrefUtils.getInterstitialAdCounter();
        int revenueShareClientPercentage = PrefUtils.getRevenueShareClientPercentage();

        // CLIENT_INTERSTITIAL_ID while the counter is within the client share,
        // otherwise the developer interstitial id
        String adId;
        // Example: a stored share of 3 gives counter values 1, 2 and 3 the client id and 4 through
        // 10 the developer id, so three of every ten opened ads use the client id.
        if (index <= revenueShareClientPercentage)
            adId = CLIENT_INTERSTITIAL_ID;
        else
            adId = PrefUtils.getDeveloperInterstitialId();

        interstitialAd.setAdUnitId(adId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                try {
                    // Passing null drops every pending callback and message on this handler,
                    // including ones posted by other code, so only one retry stays queued however
                    // many failures arrive.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Goes through the guard in loadInterstitialAd, so a retry does
                            // nothing if a load is already running or an ad is waiting.
                            loadInterstitialAd(interstitialAd);
                        }
                    }, INTERSTITIAL_RELOAD_DELAY_MILLIS); // 30 sec

                } catch (Exception e) {
                    Timber.e("onAdFailedToLoad() Interstitial ad error= %s", e.getMessage());
                }
            }

            @Override
            public void onAdOpened() {
                // Increment interstitialAdCounter on opened
                try {

                    int counter = PrefUtils.getInterstitialAdCounter();
                    // The rotation advances only when an ad is actually shown, so failed or unused
                    // loads do not shift the client/developer split.
                    PrefUtils.setInterstitialAdCounter(++counter);

                } catch (Exception e) {
                    Timber.e("onAdOpened() error= %s", e.getMessage());
                }
            }

            @Override
            public void onAdClosed() {
                onInterstitialClosed(activity);
            }
        });

        loadInterstitialAd(interstitialAd);
    }

    private static void loadInterstitialAd(final InterstitialAd interstitialAd) {

        try {

            if (interstitialAd == null)
                return;

            // Prevents a second request while one is in flight or while a loaded ad has not been
            // shown yet.
            if (interstitialAd.isLoading() || interstitialAd.isLoaded())
                return;

            // request a new ad unless one is already loading or loaded
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            interstitialAd.loadAd(adRequest);

        } catch (Exception e) {
            Timber.e("loadInterstitialAd() error= %s", e.getMessage());
        }
    }

    private static void onInterstitialClosed(final Activity activity) {
        try {

            activity.finish();
            AppUtils.onActivityEnterExit(activity);
        } catch (Exception e) {
            Timber.e("onInterstitialClosed() error= %s", e.getMessage());
        }
    }

    public static void initializeBannerAd(final Activity activity, final AdView adView) {

        // Banner ads are displayed at the bottom
        final ViewGroup adViewContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        adViewContainer.setLayoutParams(params);
        // Stays hidden until a load succeeds, so the bottom area takes no space before then.
        adViewContainer.setVisibility(View.GONE);
        // The activity's layout must contain a RelativeLayout with this id; otherwise the cast or
        // addView throws, and nothing here catches it.
        RelativeLayout bannersContainer = (RelativeLayout) activity.findViewById(R.id.bannerLayoutBottom);
        bannersContainer.addView(adViewContainer);

        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                try {
                    // While the lock is set, further loads do not advance the banner counter.
                    // Refreshes therefore count once; each new banner clears the lock below.
                    if (PrefUtils.isBannerAdCounterLocked() == false) {
                        int counter = PrefUtils.getBannerAdCounter();
                        PrefUtils.setBannerAdCounter(++counter);
                        PrefUtils.setIsBannerAdCounterLocked(true);
                    }
                    adViewContainer.setVisibility(View.VISIBLE);
                    adViewContainer.setKeepScreenOn(false);
                } catch (Exception e) {
                    Timber.e("onAdLoaded() error= %s", e.getMessage());
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                try {
                    // A failed load hides the container, so no empty strip is shown, and lets
                    // the screen turn off.
                    adViewContainer.setVisibility(View.GONE);
                    adViewContainer.setKeepScreenOn(false);
                } catch (Exception e) {
                    Timber.e("onAdFailedToLoad() error= %s", e.getMessage());
                }
            }
        };

        // restart the counter after ten occurrences
        if (PrefUtils.getBannerAdCounter() > 10) {
            // Same wrap as the interstitial counter: values past 10 start again at 1.
            PrefUtils.setBannerAdCounter(1);
        }

        int index = PrefUtils.getBannerAdCounter();
        int revenueShareClientPercentage = PrefUtils.getRevenueShareClientPercentage();

        // CLIENT_BANNER_ID while the counter is within the client share,
        // otherwise the developer banner id
        String adId;
        // With a stored share of 3, banner setups whose counter is 1 to 3 use the client id, and
        // those at 4 to 10 use the developer id.
        if (index <= revenueShareClientPercentage)
            adId = CLIENT_BANNER_ID;
        else
            adId = PrefUtils.getDeveloperBannerId();

        adView.setAdUnitId(adId);
        // Tablets get the fixed-size banner; other devices get the smart banner.
        adView.setAdSize(AppUtils.isTablet() ? AdSize.BANNER : AdSize.SMART_BANNER);
        adView.setAdListener(adListener);
        // Clearing the lock before the load starts lets this setup's first successful load advance
        // the counter exactly once.
        PrefUtils.setIsBannerAdCounterLocked(false);
        adViewContainer.addView(adView);

        // Load the banner ad.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }
}
