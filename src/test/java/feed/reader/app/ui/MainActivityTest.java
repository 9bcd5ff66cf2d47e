/*
 * Drives the main screen through its navigation drawer as a user would, using UserSteps to open
 * the drawer and tap items and Robolectric shadows to catch the intents each item starts. Where an
 * action finishes the screen, the test takes the intent the finishing activity started and builds
 * a new MainActivity from it, so what the new screen shows comes from what the first one stored.
 * Each test begins with the database forgotten in setUp. The private helpers read the tabs and
 * content, pick a theme, compute contrast and play a drag gesture.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feed.reader.app.AndroidSystem;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.enums.Theme;
import feed.reader.app.ui.fragments.YouTubeListViewPagerFragment;
import feed.reader.app.ui.fragments.YouTubeSearchFragment;
import feed.reader.app.utils.PrefUtils;

import static feed.reader.app.ui.UserSteps.pickDrawerItem;
import static feed.reader.app.ui.UserSteps.start;
import static feed.reader.app.ui.UserSteps.storeEntries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation drawer's items and the screens they reach: theme, feedback, settings, and the
 * category editor of the entry list menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so none of them sees rows or categories another test wrote.
        AndroidSystem.forgetDatabase();
    }

    @Test
    public void eachDrawerItemSwapsTheContentOrOpensWhatItNames() {
        // start() builds the activity and idles once, so the drawer and tabs exist before the
        // first pick.
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);

        // Favorites keeps a title of its own. The tab strip is checked only for the items that
        // change what it shows.
        pickDrawerItem(activity, R.string.nav_drawer_favorites);
        assertEquals("Favorites", activity.getSupportActionBar().getTitle().toString());
        pickDrawerItem(activity, R.string.nav_drawer_videos);
        assertEquals("Videos", activity.getSupportActionBar().getTitle().toString());
        // content_frame holds the fragment the drawer item chose. Videos swaps in the playlist
        // pager, whose first tab is the latest playlist.
        assertTrue(content(activity) instanceof YouTubeListViewPagerFragment);
        assertEquals("Latest videos", tabs.getTabAt(0).getText().toString());
        pickDrawerItem(activity, R.string.nav_drawer_youtube_search);
        assertTrue(content(activity) instanceof YouTubeSearchFragment);
        // Search has no tabs, so the strip is gone. Picking Entries afterwards must bring it back
        // with All as the first tab.
        assertEquals(View.GONE, tabs.getVisibility());
        pickDrawerItem(activity, R.string.nav_drawer_entries);
        assertEquals("Feed Reader", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("All", tabs.getTabAt(0).getText().toString());

        // From here on, each item starts another activity instead of swapping the content.
        // opened() picks the item and returns the intent it started.
        assertEquals("https://www.youtube.com/results", opened(activity, R.string.nav_drawer_youtube_in_app_search).getDataString());
        // A playlist's own drawer row is found by its title rather than a string resource, and it
        // opens that playlist's page.
        assertEquals("https://www.youtube.com/playlist?list=PL_FEED_READER_LATEST",
                opened(activity, "Latest videos").getDataString());
        assertEquals("market://details?id=feed.reader.app", opened(activity, R.string.nav_drawer_rate).getDataString());
        // Share is wrapped: the started intent carries the real send intent in EXTRA_INTENT, as a
        // chooser intent does.
        Intent share = opened(activity, R.string.nav_drawer_share_app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Feed Reader", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected body is the format resource filled with the app name and the share link, so
        // a change to the format string needs no change here.
        assertEquals(activity.getString(R.string.share_app_body, "Feed Reader", "https://app.example/share"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(SettingsActivity.class.getName(),
                opened(activity, R.string.nav_drawer_settings).getComponent().getClassName());
        // Theme and feedback open dialog fragments, found by tag, rather than activities.
        pickDrawerItem(activity, R.string.nav_drawer_theme);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("theme"));
        pickDrawerItem(activity, R.string.nav_drawer_feedback);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("feedback"));
    }

    @Test
    public void eachThemePickedRestartsTheMainScreenOnceInIt() {
        // A theme pick must finish the screen and start exactly one new MainActivity. The new one
        // is built from that intent and its theme is checked, twice in a row, so a pick made from
        // an already themed screen works too.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AndroidSystem.idle();
        Intent restart = pickTheme(first.get(), R.string.theme_dark);
        // The first screen is torn down before the restarted one is built, in the order the system
        // follows after finish().
        first.pause().stop().destroy();
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AndroidSystem.idle();
        assertEquals(R.style.AppTheme_Dark, dark.getThemeResId());
        // This second pick is made from the dark screen, which is a restarted activity rather than
        // a first start.
        restart = pickTheme(dark, R.string.theme_blue_grey);
        assertEquals(R.style.AppTheme_BlueGrey, Robolectric.buildActivity(MainActivity.class, restart)
                .setup().get().getThemeResId());
    }

    @Test
    public void darkDrawerShowsTheSelectedRowsTextReadably() {
        // The theme is stored before start, so the screen comes up dark from its first frame.
        PrefUtils.setAppTheme(Theme.DARK);
        MainActivity activity = start();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // The drawer opens without animation. idle lets the list lay out its rows so getChildAt
        // finds them.
        AndroidSystem.idle();
        ListView list = activity.findViewById(R.id.nav_drawer_list);
        // getChildAt counts laid-out rows, so ENTRIES matches the adapter position only while the
        // list is unscrolled. Entries is the row selected on start, hence activated.
        View selected = list.getChildAt(MainActivity.ENTRIES);
        assertTrue(selected.isActivated());
        int text = ((TextView) selected.findViewById(R.id.nav_drawer_item_title)).getCurrentTextColor();
        // getCurrent() resolves a state list background to the drawable for the row's present
        // state. The cast needs that drawable to be a plain colour.
        int background = ((ColorDrawable) selected.getBackground().getCurrent()).getColor();
        // WCAG ratio with the text as the lighter colour: white on black gives (1.0 + 0.05) / (0 +
        // 0.05) = 21. A text darker than its background yields a ratio below 1 and fails the 4.5
        // threshold.
        double contrast = (luminance(text) + 0.05) / (luminance(background) + 0.05);
        // The ratio is the failure message, so a failing run shows how far short it fell.
        assertTrue(String.valueOf(contrast), contrast >= 4.5);
    }

    @Test
    public void feedbackSendsAnEmailWithTheTypedText() {
        MainActivity activity = start();
        pickDrawerItem(activity, R.string.nav_drawer_feedback);
        // getLatestDialog returns the most recently shown dialog, here the one the feedback
        // fragment opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedback_text)).setText("Love the dark theme");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidSystem.idle();
        // Like share, the email intent arrives wrapped in the started intent's EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Love the dark theme", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsOpensAndTurningOffTheMarkAllConfirmationTakesEffect() {
        // Stored entries give mark all as read something to mark, so the zero unread count at the
        // end proves that it ran.
        DatabaseHelper dh = storeEntries();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        AndroidSystem.idle();
        pickDrawerItem(activity, R.string.nav_drawer_settings);
        // The main screen is paused and stopped but not destroyed, as when settings comes in
        // front. It must resume later with its state.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ListView list = settings.get().findViewById(android.R.id.list);
        // Scans the preference list for the row keyed confirm_mark_entries_as_read. Clicking it
        // toggles that preference, and the later check of no new dialog needs it to go from on to
        // off.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && "confirm_mark_entries_as_read".equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Back finishes settings, which is then torn down before the main screen restarts and
        // resumes, in the system's order.
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        main.restart().resume();
        AndroidSystem.idle();
        // opening the settings left the main screen as it was
        assertFalse(activity.isFinishing());

        // Dialogs are counted before and after the click to show none was added. The unread count
        // of zero shows the marking still ran.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        AndroidSystem.idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(0, dh.getCountUnreadEntries(false));
    }

    @Test
    public void movedAndHiddenCategoriesGiveTheTabsInTheNewOrderAlsoAfterARestart() throws Exception {
        MainActivity activity = start();
        // The categories item starts the editor for a result.
        shadowOf(activity).clickMenuItem(R.id.menu_categories);
        // The pending result keeps the request intent so that receiveResult can be matched against
        // it.
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        DraggableCategoryListActivity editor = Robolectric.buildActivity(DraggableCategoryListActivity.class,
                edit.intent).setup().get();
        AndroidSystem.idle();
        RecyclerView rows = editor.findViewById(R.id.category_recycler_view);
        // 2.5 row heights carry the touch from the first row's centre to halfway between the
        // centres of the third and fourth rows.
        drag(rows, 0, 2.5f);
        // findViewHolderForAdapterPosition needs the row laid out. Position 3 counts rows in the
        // order after the drag.
        rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.category_visible).performClick();
        editor.onBackPressed();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The result comes back with no data intent, so the new order cannot come from the result
        // itself.
        shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
        AndroidSystem.idle();
        List<String> expected = Arrays.asList("All", "Technology", "Science", "World", "Culture");
        // Taking the result restarts the main screen, and the restarted one must already show the
        // new order.
        assertEquals(expected, tabs(Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get()));
        // The same order is expected after forgetDatabase() and a fresh start, so it does not rest
        // on state held by the earlier screens.
        AndroidSystem.forgetDatabase();
        assertEquals(expected, tabs(start()));
    }

    /** Picks the theme in the drawer's dialog; returns the one start of the main screen it gave. */
    private static Intent pickTheme(MainActivity activity, int title) {
        pickDrawerItem(activity, R.string.nav_drawer_theme);
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < themes.getCount(); i++) {
            // Items are matched by their displayed text, so the dialog's adapter must hold strings
            // equal to the resource titles.
            if (activity.getString(title).equals(themes.getAdapter().getItem(i))) {
                themes.performItemClick(null, i, i);
            }
        }
        AndroidSystem.idle();
        // A pick finishes this screen. Exactly one restart intent may be queued; a second one
        // would mean a double restart.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return restart;
    }

    /** Relative luminance, as the WCAG contrast ratio takes it. */
    private static double luminance(int color) {
        // Linearises each sRGB channel and weights it. Red, green and blue come from bits 16, 8
        // and 0, and the alpha byte is ignored.
        double sum = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            // For white every channel is 255 / 255.0 = 1.0, which stays 1.0 after linearising, so
            // the weights sum to 1.0. For black every channel is 0, giving 0.
            double c = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
            // Channels at or below 0.03928 are scaled linearly; brighter ones follow the power
            // curve, as the sRGB transfer defines.
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    private static Fragment content(MainActivity activity) {
        // This is the fragment the drawer's content items replace.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Intent opened(MainActivity activity, int drawerItem) {
        // Resolves the title resource so both overloads match drawer rows by text.
        return opened(activity, activity.getString(drawerItem));
    }

    private static Intent opened(MainActivity activity, String drawerItem) {
        pickDrawerItem(activity, drawerItem);
        // Returns null when the pick started no activity, so callers fail on the next dereference.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> tabs(MainActivity activity) {
        // Idles first so a freshly built activity has set up its tabs before they are read.
        AndroidSystem.idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        return names;
    }

    /** Long-presses the row and drags it down by the given number of row heights. */
    private static void drag(RecyclerView list, int position, float rowsDown) {
        // getChildAt takes a laid-out index, which equals the adapter position only while the list
        // is unscrolled.
        View row = list.getChildAt(position);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Every event reuses this down time, which ties them into one gesture.
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idle passes between the down and the first move give the long press a chance to fire and
        // start the drag.
        for (int i = 0; i < 10; i++) {
            AndroidSystem.idle();
        }
        for (int step = 1; step <= 20; step++) {
            // Twenty equal steps: for a 48-pixel row and 2.5 rows, each step adds 6 pixels, 120 in
            // all.
            y += row.getHeight() * rowsDown / 20;
            list.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y, 0));
            AndroidSystem.idle();
        }
        // The up event is sent at the final point so the drop lands where the last move left the
        // row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        AndroidSystem.idle();
    }
}
