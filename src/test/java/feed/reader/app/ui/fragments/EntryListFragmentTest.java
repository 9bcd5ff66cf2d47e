/*
 * Exercises the entry list on the main screen over the three entries that UserSteps stores in
 * setUp: category tabs, the menu's unread-only, oldest-first and layout toggles, search, mark all
 * as read with and without confirmation, the card's long-press menu and the Favorites list. Each
 * step acts through the activity's menu, the toolbar search field or the tabs, idles, then reads
 * card titles back in display order, so the orders asserted are the ones a user would see.
 * Database state is checked through the helper that storeEntries returns.
 */
package feed.reader.app.ui.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import feed.reader.app.AndroidSystem;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.ui.MainActivity;

import static feed.reader.app.ui.UserSteps.CHIP;
import static feed.reader.app.ui.UserSteps.HARBOUR;
import static feed.reader.app.ui.UserSteps.RIVER;
import static feed.reader.app.ui.UserSteps.contextMenu;
import static feed.reader.app.ui.UserSteps.pickDrawerItem;
import static feed.reader.app.ui.UserSteps.rows;
import static feed.reader.app.ui.UserSteps.start;
import static feed.reader.app.ui.UserSteps.storeEntries;
import static feed.reader.app.ui.UserSteps.titles;
import static feed.reader.app.ui.UserSteps.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The entry list as a user meets it on the main screen: browsing, search, mark all as read, the
 * card's context menu and the favorites list.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryListFragmentTest {

    /**
     * Kept from setUp for direct checks. Entry id 1 is Harbour, the one storeEntries marks read
     * and favorite.
     */
    private DatabaseHelper dh;

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
        dh = storeEntries();
    }

    @Test
    public void tabsListTheirCategoryAsCardsAndTheMenuTogglesFilterOrderAndLayout() {
        MainActivity activity = start();
        // Tab 0 lists every category, newest first by stored date: Chip, then River, then Harbour.
        assertEquals(Arrays.asList(CHIP, RIVER, HARBOUR), titles(activity));
        // Tab 2 holds only the Technology entry; tab 1 holds the two World ones.
        selectTab(activity, 2);
        assertEquals(Arrays.asList(CHIP), titles(activity));
        selectTab(activity, 1);
        assertEquals(Arrays.asList(RIVER, HARBOUR), titles(activity));

        // unread and read cards are styled apart, the favorite is marked
        List<View> cards = rows(activity);
        // Card 0 is River, which is unread; card 1 is Harbour, which is read and a favorite.
        assertNotEquals(title(cards.get(0)).getCurrentTextColor(), title(cards.get(1)).getCurrentTextColor());
        assertNotEquals(title(cards.get(0)).getTypeface(), title(cards.get(1)).getTypeface());
        assertEquals(View.GONE, cards.get(0).findViewById(R.id.favorite).getVisibility());
        assertEquals(View.VISIBLE, cards.get(1).findViewById(R.id.favorite).getVisibility());

        // Unread-only hides Harbour. Toggling it again restores Harbour before oldest-first
        // reverses the order.
        menu(activity, R.id.action_toggle_unread);
        assertEquals(Arrays.asList(RIVER), titles(activity));
        menu(activity, R.id.action_toggle_unread);
        menu(activity, R.id.action_toggle_oldest);
        assertEquals(Arrays.asList(HARBOUR, RIVER), titles(activity));

        // compact layout is the default; the toggle restarts the screen in the full cards
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, image(rows(activity).get(0)).getLayoutParams().width);
        menu(activity, R.id.action_toggle_layout);
        // The toggle finishes the screen. The next one is built from the started intent and comes
        // up on tab 0, still oldest first.
        assertTrue(activity.isFinishing());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        AndroidSystem.idle();
        assertEquals(Arrays.asList(HARBOUR, RIVER, CHIP), titles(restarted));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image(rows(restarted).get(0)).getLayoutParams().width);
    }

    @Test
    public void searchListsMatchesInTitleOrContentAndClearSearchRestoresTheList() {
        MainActivity activity = start();
        // "river" matches River by its title and Chip by its content, but not Harbour.
        search(activity, "river");
        assertEquals(Arrays.asList(CHIP, RIVER), titles(activity));
        // A query of blanks keeps the last results rather than listing everything.
        search(activity, "   ");
        assertEquals(Arrays.asList(CHIP, RIVER), titles(activity));
        // Clearing the search brings back the whole tab.
        menu(activity, R.id.menu_clear_search);
        assertEquals(Arrays.asList(CHIP, RIVER, HARBOUR), titles(activity));
    }

    @Test
    public void markAllAsReadAsksWhenThePreferenceIsOnAndNotWhenOffOrNothingIsUnread() {
        MainActivity activity = start();
        // World is tab 1, with category id 2, where River is the only unread entry.
        selectTab(activity, 1);
        menu(activity, R.id.action_mark_all_as_read);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, dh.getUnreadEntriesCount(2));
        // Confirming marks only the shown category: Technology, with category id 3, keeps its
        // unread entry.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidSystem.idle();
        assertEquals(0, dh.getUnreadEntriesCount(2));
        assertEquals(1, dh.getUnreadEntriesCount(3));
        // After marking, both World cards share one title colour, the read style.
        assertEquals(title(rows(activity).get(1)).getCurrentTextColor(),
                title(rows(activity).get(0)).getCurrentTextColor());

        // commit() writes synchronously, so the next menu click already sees the preference off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("confirm_mark_entries_as_read", false).commit();
        // With the preference off no dialog may appear. The count is compared again after a second
        // click with the preference on but nothing left unread.
        int dialogs = ShadowDialog.getShownDialogs().size();
        selectTab(activity, 2);
        menu(activity, R.id.action_mark_all_as_read);
        // Technology's one unread entry is marked at once.
        assertEquals(0, dh.getUnreadEntriesCount(3));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("confirm_mark_entries_as_read", true).commit();
        menu(activity, R.id.action_mark_all_as_read);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void contextMenuTogglesStateMarksAboveAndHandsTheUrlOn() {
        MainActivity activity = start();
        selectTab(activity, 1);
        // Row 1 of the World tab is Harbour, id 1: its favorite goes off and its card hides the
        // mark.
        contextMenu(rows(activity).get(1), R.id.context_selection_toggle_favorite);
        assertFalse(dh.getEntry(1).isFavorite());
        assertEquals(View.GONE, rows(activity).get(1).findViewById(R.id.favorite).getVisibility());
        // Toggling unread on Harbour makes it unread again.
        contextMenu(rows(activity).get(1), R.id.context_selection_toggle_unread);
        assertTrue(dh.getEntry(1).isUnread());
        // Marking above as read touches only the cards above Harbour in this tab. River (id 2)
        // turns read, Chip in the other category stays unread, and Harbour itself stays unread.
        contextMenu(rows(activity).get(1), R.id.context_selection_toggle_above_read);
        assertFalse(dh.getEntry(2).isUnread());
        assertTrue(dh.getEntry(1).isUnread());
        assertTrue(dh.getEntry(3).isUnread());

        // Row 0 is River. Share wraps a SEND intent in EXTRA_INTENT, copy puts the URL on the
        // clipboard, and open in browser starts a VIEW intent on the URL directly.
        contextMenu(rows(activity).get(0), R.id.context_selection_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url(RIVER), share.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(rows(activity).get(0), R.id.context_selection_copy_url);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url(RIVER), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contextMenu(rows(activity).get(0), R.id.context_selection_open_in_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url(RIVER), browser.getDataString());
    }

    @Test
    public void drawerFavoritesListsOnlyFavoriteEntries() {
        MainActivity activity = start();
        // Harbour is the only entry stored as a favorite.
        pickDrawerItem(activity, R.string.nav_drawer_favorites);
        assertEquals(Arrays.asList(HARBOUR), titles(activity));
    }

    @Test
    public void searchDropsTheUnreadOnlyFilterButKeepsTheFavoritesOne() {
        MainActivity activity = start();
        // Unread-only hides the read Harbour.
        menu(activity, R.id.action_toggle_unread);
        assertEquals(Arrays.asList(CHIP, RIVER), titles(activity));
        // A search still finds Harbour, so search ignores the unread-only filter.
        search(activity, "harbour");
        assertEquals(Arrays.asList(HARBOUR), titles(activity));

        pickDrawerItem(activity, R.string.nav_drawer_favorites);
        // "s" occurs in all three titles, yet only Harbour, the one favorite, is listed.
        search(activity, "s");
        assertEquals(Arrays.asList(HARBOUR), titles(activity));
    }

    private static void selectTab(MainActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        AndroidSystem.idle();
    }

    private static void menu(MainActivity activity, int itemId) {
        // clickMenuItem sends the item to the activity as if it had been picked from the options
        // menu.
        shadowOf(activity).clickMenuItem(itemId);
        AndroidSystem.idle();
    }

    /** Types the query in the toolbar's search field and submits it. */
    private static void search(MainActivity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        AndroidSystem.idle();
    }

    private static TextView title(View card) {
        return card.findViewById(R.id.titleTextView);
    }

    private static View image(View card) {
        return card.findViewById(R.id.imageView);
    }
}
