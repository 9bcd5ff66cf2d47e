/*
 * Decides on each app start whether to ask the user to rate the app, keeping its state in the
 * default shared preferences. app_launched counts launches and records the first-launch time, then
 * shows the dialog once at least seven launches and three days have passed. showRateDialog
 * receives the same editor, so its buttons can write the opt-out flag. The rate button (only when
 * online) and the no-thanks button set that flag, after which every later app_launched returns at
 * once; "not now" leaves it unset, so the dialog comes back on the next launch. Each button
 * reports its label through trackEvent.
 */
package feed.reader.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import feed.reader.app.enums.EventAction;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.utils.NetworkUtils;

import timber.log.Timber;

public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Once a button has set this flag, no counting or timing happens again.
        if (prefs.getBoolean("app_rater_dont_show_again", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit(); // Increment launch counter

        long launch_count = prefs.getLong("app_rater_launch_count", 0) + 1;
        editor.putLong("app_rater_launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("app_rater_date_first_launch", 0);

        // A stored 0 means there has been no first launch yet, so the current time is recorded
        // once and kept from then on.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("app_rater_date_first_launch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The product is int arithmetic: 3 days gives 259,200,000 ms, and it stays within int
            // range only up to 24 days. For example, with a first launch Monday at noon, a seventh
            // launch on Thursday shows the dialog; a seventh launch on Tuesday does not yet, but
            // each later launch checks again.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // The dialog shows without blocking, so the count and first-launch date are saved here
        // before any button is clicked; the button handlers later apply the flag through the same
        // editor.
        editor.apply();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.apprater_rate_this_app))
                .setMessage(mContext.getString(R.string.apprater_rate_message))
                .setPositiveButton(R.string.apprater_rate_this_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When offline, the flag stays unset and no event is sent, but the store
                        // page is still opened, so the prompt can return on a later launch.
                        if (NetworkUtils.isConnected()) {
                            if (editor != null) {
                                editor.putBoolean("app_rater_dont_show_again", true);
                                editor.apply();
                            }

                            trackEvent(mContext.getString(R.string.apprater_rate_this_app));
                        }

                        String uriString = String.format("market://details?id=%s", mContext.getPackageName());
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));

                        dialog.dismiss();
                    }
                }
                )
                .setNeutralButton(R.string.apprater_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        trackEvent(mContext.getString(R.string.apprater_not_now));

                        dialog.dismiss();
                    }
                }
                )
                .setNegativeButton(R.string.apprater_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("app_rater_dont_show_again", true);
                            editor.apply();
                        }

                        trackEvent(mContext.getString(R.string.apprater_no_thanks));

                        dialog.dismiss();
                    }
                }
                )
                .show();
    }

    /**
     * Any exception from event tracking is logged and dropped, so a tracking failure never stops a
     * button from dismissing the dialog.
     */
    private static void trackEvent(String label) {
        try {
            MyApplication.getInstance().trackEvent(EventCategory.AppRater.name(), EventAction.onClick.name(), label);
        } catch (Exception e) {
            Timber.e("trackEvent() error= %s", e.getMessage());
        }
    }
}
