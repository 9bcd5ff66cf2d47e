/*
 * Drives AdUtils through EntryDetailActivity pages under Robolectric, where every AdView and
 * InterstitialAd load ends in a no-fill failure posted on the main looper and delivered by
 * AndroidSystem.idle(). The tests check the hidden banner box and the 30 s interstitial retry,
 * that repeated loads of one banner count once, and which ad unit ids the PrefUtils counters and
 * client percentage select.
 */
package feed.reader.app.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import feed.reader.app.AndroidSystem;
import feed.reader.app.R;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.ui.EntryDetailActivityTest;
import feed.reader.app.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    /**
     * Runs before every test, so each starts after AndroidSystem.forgetDatabase and not from data
     * a previous test left behind.
     */
    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
    }

    @Test
    public void entryPageOpensAndClosesWithInterstitialOnAndOff() {
        MainActivity main = EntryDetailActivityTest.startWithEntries();
        for (boolean interstitial : new boolean[]{true, false}) {
            PrefUtils.setShowInterstitialEntryList(interstitial);
            ActivityController<EntryDetailActivity> controller = Robolectric.buildActivity(
                    EntryDetailActivity.class, EntryDetailActivityTest.tap(main, "Title 2")).setup();
            // Runs the posted no-fill answers, so the banner and interstitial failure handlers
            // have run before the checks below.
            AndroidSystem.idle();
            EntryDetailActivity activity = controller.get();
            assertTrue(EntryDetailActivityTest.html(activity).contains("Title 2</a>"));

            // No fill: the banner's box under the page stays hidden and lets the screen turn off,
            // the counters stay.
            ViewGroup box = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.bannerLayoutBottom)).getChildAt(0);
            assertEquals(View.GONE, box.getVisibility());
            assertFalse(box.getKeepScreenOn());
            assertTrue(box.getChildAt(0) instanceof AdView);
            assertEquals(1, PrefUtils.getBannerAdCounter());
            assertEquals(1, PrefUtils.getInterstitialAdCounter());
            // A failed interstitial is asked for again 30 s later; nothing waits without one.
            long retryIn = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                    - SystemClock.uptimeMillis();
            // With the interstitial on, the retry was queued during idle() a little before uptime
            // was read, so the gap is just under 30000 ms. With it off nothing is queued, the next
            // scheduled time is zero and retryIn is minus the uptime, hence negative.
            assertTrue(String.valueOf(retryIn), interstitial ? retryIn > 29000 && retryIn <= 30000 : retryIn < 0);

            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
            AndroidSystem.idle();
            // Destroying the page must drop the pending retry; a leftover task would fail here and
            // would be the one the next pass measures.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void eachNewBannerCountsItsFirstLoadOnce() {
        MainActivity main = EntryDetailActivityTest.startWithEntries();
        for (int page = 1; page <= 2; page++) {
            EntryDetailActivity activity = Robolectric.buildActivity(EntryDetailActivity.class,
                    EntryDetailActivityTest.tap(main, "Title 2")).setup().get();
            AndroidSystem.idle();
            ViewGroup box = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.bannerLayoutBottom)).getChildAt(0);
            // Calls the listener AdUtils attached directly, since the AdView itself only ever
            // reports a failed load.
            AdListener listener = ((AdView) box.getChildAt(0)).getAdListener();
            listener.onAdLoaded();
            // a refresh of the same banner
            listener.onAdLoaded();
            // One count per new banner however many loads it reports: the counter reads 2 after
            // the first page and 3 after the second.
            assertEquals(1 + page, PrefUtils.getBannerAdCounter());
        }
    }

    @Test
    public void counterWithinTheClientShareSelectsTheClientUnitAndRestartsAfterTen() {
        EntryDetailActivity activity = Robolectric.buildActivity(EntryDetailActivity.class, new Intent()).setup().get();
        Handler handler = new Handler(Looper.getMainLooper());
        PrefUtils.setRevenueShareClientPercentage(3);
        PrefUtils.setDeveloperBannerId("dev-banner");
        PrefUtils.setDeveloperInterstitialId("dev-interstitial");
        int[] counters = {3, 4, 10, 11};
        int[] stored = {3, 4, 10, 1};
        boolean[] client = {true, false, false, true};
        // With a client share of 3, a counter of 3 picks the client units, 4 and 10 give the
        // developer ids, and 11 is stored back as 1, which falls inside the share again.
        for (int i = 0; i < counters.length; i++) {
            PrefUtils.setBannerAdCounter(counters[i]);
            PrefUtils.setInterstitialAdCounter(counters[i]);
            AdView banner = new AdView(activity);
            AdUtils.initializeBannerAd(activity, banner);
            InterstitialAd interstitial = new InterstitialAd(activity);
            AdUtils.initializeInterstitialAd(activity, interstitial, handler);
            // Delivers the no-fill answers; no banner loads and no interstitial opens, so the
            // stored counters change only by the restart after ten.
            AndroidSystem.idle();

            assertEquals(client[i] ? AdUtils.CLIENT_BANNER_ID : "dev-banner", banner.getAdUnitId());
            assertEquals(client[i] ? AdUtils.CLIENT_INTERSTITIAL_ID : "dev-interstitial", interstitial.getAdUnitId());
            // Only a loaded banner or an opened interstitial counts, and the stand-in has none.
            assertEquals(stored[i], PrefUtils.getBannerAdCounter());
            assertEquals(stored[i], PrefUtils.getInterstitialAdCounter());
        }
        // Drops the interstitial retries queued on this handler so they do not outlive the test.
        handler.removeCallbacksAndMessages(null);
    }
}
