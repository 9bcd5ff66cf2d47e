package feed.reader.app.ui;

import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.AndroidSystem;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Entry;
import feed.reader.app.models.MenuItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the main screen, for the tests: stored entries, the rows of the tab shown,
 * the navigation drawer and the entry context menu.
 */
public final class UserSteps {

    public static final String HARBOUR = "Harbour opens";
    public static final String RIVER = "River floods town";
    public static final String CHIP = "Chip news";

    private UserSteps() {
    }

    /**
     * Two World entries (Harbour: read and favorite; River: unread) and one Technology entry
     * (Chip, unread, "river" only in its content), stored as a refresh would store them.
     */
    public static DatabaseHelper storeEntries() {
        DatabaseHelper dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        dh.insertEntry(new Entry(2, 1, HARBOUR, "ann", "2018-06-01 10:00:00", url(HARBOUR), null, "tall ships"));
        dh.insertEntry(new Entry(2, 1, RIVER, "bob", "2018-06-02 10:00:00", url(RIVER), null, "heavy rain"));
        dh.insertEntry(new Entry(3, 1, CHIP, "cy", "2018-06-03 10:00:00", url(CHIP), null, "a river of data"));
        dh.updateEntryUnreadById(1, false);
        dh.updateEntryFavoriteById(1, true);
        return dh;
    }

    public static String url(String title) {
        return "http://news.example/" + title.replace(' ', '-');
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidSystem.idle();
        return activity;
    }

    /** The cards of the tab shown. */
    public static List<View> rows(MainActivity activity) {
        RecyclerView list = activity.getCurrentEntryListFragmentPage().getView()
                .findViewById(R.id.recycler_view_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the card and picks the context menu item. */
    public static void contextMenu(View row, int itemId) {
        row.performLongClick();
        AndroidSystem.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        AndroidSystem.idle();
    }

    /** Opens the drawer with the toolbar button, taps the item titled so, lets the drawer close. */
    public static void pickDrawerItem(MainActivity activity, int titleRes) {
        pickDrawerItem(activity, activity.getString(titleRes));
    }

    public static void pickDrawerItem(MainActivity activity, String title) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(drawer);
        if (!drawer.isDrawerOpen(Gravity.START)) {
            throw new AssertionError("drawer not opened");
        }
        ListView list = activity.findViewById(R.id.nav_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        frames(drawer);
        if (drawer.isDrawerVisible(Gravity.START)) {
            throw new AssertionError("drawer still open");
        }
    }

    /** The drawer slides as frames are drawn: plays a second of them. */
    private static void frames(DrawerLayout drawer) {
        for (int i = 0; i < 10; i++) {
            AndroidSystem.idle();
            drawer.computeScroll();
        }
    }
}
