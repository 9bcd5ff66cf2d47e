/*
 * Checks when the rating prompt appears. The first test drives full app starts through the
 * application and MainActivity, and the second calls AppRater.app_launched directly on a plain
 * activity. Before the calls, the launch count and first-launch time are written into the default
 * shared preferences. The tests then check the dialog shown, the store link opened and the stored
 * count.
 */
package feed.reader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import feed.reader.app.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /**
     * One day in milliseconds, used to move the stored first-launch time back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A new start of the app: the application's start, then the launcher's MainActivity. */
    private static AlertDialog start() {
        // Clearing the recorded dialogs first makes a null result mean that no prompt appeared
        // during this start.
        ShadowAlertDialog.reset();
        RuntimeEnvironment.getApplication().onCreate();
        AndroidSystem.idle();
        Robolectric.buildActivity(MainActivity.class).setup();
        AndroidSystem.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void firstLaunchDaysAgo(long millis) {
        // Backdates the first-launch time kept in preferences by the given number of milliseconds.
        prefs.edit().putLong("app_rater_date_first_launch", System.currentTimeMillis() - millis).commit();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AndroidSystem.idle();
        // Each button press must also close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void raterAsksOnTheSeventhStartOnceThreeDaysPassedAndNoThanksStopsIt() {
        // Backdating after every start keeps the elapsed time past three days, whatever the start
        // itself recorded. That way only the launch count holds the prompt back on starts one to
        // six.
        for (int i = 1; i <= 6; i++) {
            assertNull("start " + i, start());
            firstLaunchDaysAgo(4 * DAY);
        }
        AlertDialog dialog = start();
        assertTrue(dialog.isShowing());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        // After No thanks, later starts show no prompt and leave the launch count at seven.
        assertNull(start());
        assertNull(start());
        assertEquals(7, prefs.getLong("app_rater_launch_count", 0));
    }

    @Test
    public void raterWaitsThreeDaysAndNotNowOrRateOfflineAskAgainWhileRateStopsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs.edit().putLong("app_rater_launch_count", 6).commit();
        // One minute short of three days, so no prompt appears even though this call brings the
        // count from 6 to 7.
        firstLaunchDaysAgo(3 * DAY - 60000);
        AppRater.app_launched(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        firstLaunchDaysAgo(3 * DAY + 60000);
        AppRater.app_launched(activity);
        // Not now closes the dialog, and the next call asks again.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, Rate still opens the store link tested below, yet the prompt
        // returns on the next call.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowAlertDialog.reset();
        AppRater.app_launched(activity);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=feed.reader.app", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(cm).setActiveNetworkInfo(connected);
        ShadowAlertDialog.reset();
        AppRater.app_launched(activity);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=feed.reader.app", shadowOf(activity).getNextStartedActivity().getDataString());

        ShadowAlertDialog.reset();
        AppRater.app_launched(activity);
        // Once Rate is pressed while connected, no prompt follows. Four calls starting from a
        // count of 6 leave 10.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(10, prefs.getLong("app_rater_launch_count", 0));
    }
}
