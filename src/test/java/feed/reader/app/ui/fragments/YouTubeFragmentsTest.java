/*
 * Runs the Videos pager and the YouTube search screen against a local catalog file, which the
 * tests rewrite whenever they need other responses. Every request the fragments make goes through
 * AsyncTask onto a paused executor, so nothing runs until settle() or fetch() drains it, and
 * fetch() also checks that the adapter does not change before the main looper runs. Tests reach
 * each screen through the drawer, read rows as joined title, date, duration and views text, and
 * check paging by twenties, refresh from the top and that no request is made past the last page.
 */
package feed.reader.app.ui.fragments;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import feed.reader.app.AndroidSystem;
import feed.reader.app.R;
import feed.reader.app.adapters.CursorRecyclerAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Videos and YouTube search from the app's start, against the API stand-in serving a catalog of
 * 30 videos: 1-24 in the latest playlist, 7-30 in the music one; 1-22 are guitar lessons, the
 * rest cooking shows. The fragments' AsyncTasks queue on a paused executor that settle() runs.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeFragmentsTest {

    /**
     * Holds the catalog file and serves as the root given to startServers. It is removed after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tasks wait in this executor until runAll(), so a test decides when each request runs.
     */
    private final PausedExecutorService mBackground = new PausedExecutorService();
    /**
     * Saved so tearDown can restore the default locale that one test changes.
     */
    private final Locale mLocale = Locale.getDefault();
    private File mCatalog;

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
        // Routes AsyncTask execution to the paused executor before any fragment starts a request.
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
        mCatalog = folder.newFile("catalog.json");
        // Thirty videos are written before the servers start with this file.
        writeCatalog("Video 1 guitar lesson", 30);
        AndroidSystem.startServers(folder.getRoot(), mCatalog);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void videosShowATabPerPlaylistPagedByTwentyAndRefresh() throws Exception {
        MainActivity activity = open(MainActivity.VIDEOS);

        assertEquals("Videos", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The two playlists seeded on first start give two tabs.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Latest videos", tabs.getTabAt(0).getText().toString());
        assertEquals("Popular music", tabs.getTabAt(1).getText().toString());
        RecyclerView latest = list(activity, 0);
        RecyclerView music = list(activity, 1);
        // Each first page holds 20, though both the latest and the music playlist have 24 videos.
        assertEquals(20, latest.getAdapter().getItemCount());
        assertEquals(20, music.getAdapter().getItemCount());
        // Video n shows day n of the catalog's month, a duration of 4:0n from PT4MnS, and 1234 × n
        // views in short form: 1234 shows as 1.2K and 7 × 1234 = 8638 as 8.6K.
        assertEquals("Video 1 guitar lesson | May 1, 2018 | 4:01 | 1.2K views", row(latest, 0));
        assertEquals("Video 7 guitar lesson | May 7, 2018 | 4:07 | 8.6K views", row(music, 0));

        // Scrolling to the last row asks for the next page, which holds the remaining 4 of 24.
        scrollToEnd(latest);
        assertEquals(24, latest.getAdapter().getItemCount());
        // Video 24 has 24 × 1234 = 29616 views, shown as 29.6K, and is a cooking show because n >
        // 22.
        assertEquals("Video 24 cooking show | May 24, 2018 | 4:24 | 29.6K views", row(latest, 23));

        // Video 1 is renamed in the catalog, then refreshed from the top: the list drops back to
        // one page of 20 that carries the new title.
        writeCatalog("Video 1 renamed", 30);
        latest.scrollToPosition(0);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals(20, latest.getAdapter().getItemCount());
        assertTrue(row(latest, 0).startsWith("Video 1 renamed |"));

        // leaving the screen closes the page's last cursor
        pick(activity, MainActivity.ENTRIES);
        assertTrue(((CursorRecyclerAdapter<?>) latest.getAdapter()).getCursor().isClosed());
    }

    @Test
    public void tappingAVideoPlaysItAndItsContextMenuSharesIt() {
        MainActivity activity = open(MainActivity.VIDEOS);
        View row = rowView(list(activity, 0), 0);

        // Tapping the card starts a VIEW intent ending in the id; vid01 is video 1 with its number
        // padded to two digits.
        row.findViewById(R.id.cardRoot).performClick();
        assertPlays(activity, "vid01");
        assertShares(activity, row, "Video 1 guitar lesson", "https://youtu.be/vid01");
    }

    @Test
    public void pagingGoesOnFromTheStoredTokenStopsAtTheEndAndRestartsOnRefresh() {
        // a default locale that writes other digits still asks for pages of 20
        Locale.setDefault(new Locale("ar"));
        // This first start fetches the first page and stores it.
        assertEquals(20, list(open(MainActivity.VIDEOS), 0).getAdapter().getItemCount());

        // a later start shows the stored first page without fetching and pages on from there
        MainActivity activity = open(MainActivity.VIDEOS);
        RecyclerView latest = list(activity, 0);
        assertEquals(20, latest.getAdapter().getItemCount());
        scrollToEnd(latest);
        assertEquals(24, latest.getAdapter().getItemCount());

        // Paging is driven by calling onRefresh directly: BOTTOM asks for the next page and TOP
        // starts again from the first.
        YouTubeListFragment page = activity.getCurrentYouTubeListFragmentPage();
        page.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // Past the 24th row there is no next page, so BOTTOM must queue nothing.
        assertFalse("no request after the last page", mBackground.hasQueuedTasks());

        latest.scrollToPosition(0);
        // TOP drops back to 20 rows, and paging then reaches 24 again, so the restart begins a
        // fresh run of pages.
        page.onRefresh(SwipyRefreshLayoutDirection.TOP);
        settle();
        assertEquals(20, latest.getAdapter().getItemCount());
        scrollToEnd(latest);
        assertEquals(24, latest.getAdapter().getItemCount());
    }

    @Test
    public void searchListsOnlyMatchingVideosPagedByTwenty() {
        MainActivity activity = open(MainActivity.YOUTUBE_SEARCH);
        // "guitar" matches videos 1 to 22: a first page of 20, then the last 2.
        search(activity, "guitar");
        RecyclerView results = activity.findViewById(R.id.recycler_view_list);
        assertEquals(20, results.getAdapter().getItemCount());
        assertEquals("Video 1 guitar lesson | May 1, 2018 | 4:01 | 1.2K views", row(results, 0));
        // The channel line comes from each catalog video's channel title.
        assertEquals("Lessons", ((TextView) rowView(results, 0).findViewById(R.id.channel)).getText().toString());

        scrollToEnd(results);
        assertEquals(22, results.getAdapter().getItemCount());
        // Video 22 has 22 × 1234 = 27148 views, shown as 27.1K.
        assertEquals("Video 22 guitar lesson | May 22, 2018 | 4:22 | 27.1K views", row(results, 21));
        // A further scroll past the last page leaves 22 rows.
        scrollToEnd(results);
        assertEquals(22, results.getAdapter().getItemCount());

        View first = rowView(results, 0);
        first.performClick();
        assertPlays(activity, "vid01");
        assertShares(activity, first, "Video 1 guitar lesson", "https://youtu.be/vid01");

        // A query with no match empties the list.
        search(activity, "zebra");
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void aNewSearchOrARefreshThatFitsOnePageAsksForNoFurtherPage() throws Exception {
        MainActivity activity = open(MainActivity.YOUTUBE_SEARCH);
        search(activity, "guitar");
        // A second search replaces the first. "cooking" matches videos 23 to 30, 8 in all, a
        // single page, so a BOTTOM refresh queues nothing.
        search(activity, "cooking");
        RecyclerView results = activity.findViewById(R.id.recycler_view_list);
        assertEquals(8, results.getAdapter().getItemCount());
        ((YouTubeSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        assertFalse("no request after the only page", mBackground.hasQueuedTasks());

        DatabaseHelper dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Adds a third type for channel UC1, which every catalog video carries; a newly opened
        // screen shows it as tab 2 with its first page of 20.
        dh.insertYouTubeType(dh.getDatabase(), "Lessons channel", "UC1", "", true);
        activity = open(MainActivity.VIDEOS);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        settle();
        assertEquals(20, list(activity, 2).getAdapter().getItemCount());
        // With the catalog cut to 10 videos, a TOP refresh gives both the channel and the latest
        // playlist a single page of 10.
        writeCatalog("Video 1 guitar lesson", 10);
        for (int tab : new int[]{2, 0}) { // the channel, then the latest playlist
            tabs.getTabAt(tab).select();
            settle();
            YouTubeListFragment page = activity.getCurrentYouTubeListFragmentPage();
            page.onRefresh(SwipyRefreshLayoutDirection.TOP);
            settle();
            assertEquals(10, list(activity, tab).getAdapter().getItemCount());
            page.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            assertFalse("no request after the only page", mBackground.hasQueuedTasks());
        }
    }

    private void writeCatalog(String firstTitle, int videos) throws Exception {
        // Builds the catalog: video n gets an id from "vid" and n padded to two digits, day n of
        // the month, a duration of 4 minutes and n seconds, and 1234 × n views. Videos 1 to 6 are
        // in the latest playlist only, 7 to 24 in both playlists, and 25 to 30 in music only.
        StringBuilder json = new StringBuilder("{\"videos\": [");
        for (int n = 1; n <= videos; n++) {
            // The first title is the caller's, so a test can rename video 1. The others are guitar
            // lessons up to 22 and cooking shows after that.
            String title = n == 1 ? firstTitle : "Video " + n + (n <= 22 ? " guitar lesson" : " cooking show");
            String playlists = n <= 6 ? "\"PL_FEED_READER_LATEST\""
                    : n <= 24 ? "\"PL_FEED_READER_LATEST\", \"PL_FEED_READER_MUSIC\"" : "\"PL_FEED_READER_MUSIC\"";
            // No comma precedes the first object, which keeps the array valid JSON.
            json.append(n == 1 ? "" : ",").append(String.format("{\"id\": \"vid%02d\", \"title\": \"%s\","
                    + " \"description\": \"\", \"channelId\": \"UC1\", \"channelTitle\": \"Lessons\","
                    + " \"publishedAt\": \"2018-05-%02dT12:00:00Z\", \"duration\": \"PT4M%dS\","
                    + " \"viewCount\": %d, \"playlists\": [%s]}", n, title, n, n, 1234 * n, playlists));
        }
        // Tests rewrite this file in the middle of a run and expect requests made later to return
        // the new content.
        Files.write(mCatalog.toPath(), json.append("]}").toString().getBytes("UTF-8"));
    }

    /** Starts the app and picks a drawer item, as the user does. */
    private MainActivity open(int drawerPosition) {
        // Unlike UserSteps.start(), this does not idle before picking; pick() settles afterwards.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, drawerPosition);
        return activity;
    }

    private void pick(MainActivity activity, int drawerPosition) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer list lays out its rows for getChildAt.
        drawer.openDrawer(GravityCompat.START, false);
        AndroidSystem.idle();
        ListView items = activity.findViewById(R.id.nav_drawer_list);
        // getChildAt(drawerPosition) finds the row at that position only while the list is
        // unscrolled.
        items.performItemClick(items.getChildAt(drawerPosition), drawerPosition, drawerPosition);
        // the drawer slides shut on draw passes, which Robolectric doesn't run: shut it at once
        drawer.closeDrawer(GravityCompat.START, false);
        // settle() runs the first fetch that the new content fragment queued.
        settle();
    }

    /** Runs the queued AsyncTask bodies and the main looper, a bounded number of rounds. */
    private void settle() {
        AndroidSystem.idle();
        // runAll() returns how many tasks it ran. The loop ends after a round that ran none, or
        // after ten rounds if tasks keep queueing new ones.
        for (int i = 0; i < 10 && mBackground.runAll() > 0; i++) {
            AndroidSystem.idle();
        }
    }

    private RecyclerView list(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // instantiateItem supplies the fragment at a tab index; its view must already exist, or
        // getView() returns null.
        YouTubeListFragment page = (YouTubeListFragment) pager.getAdapter().instantiateItem(pager, tab);
        return page.getView().findViewById(R.id.recycler_view_list);
    }

    private void scrollToEnd(RecyclerView list) {
        // Scrolling to the last row is what asks for the next page; fetch then runs that request.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        fetch(list);
    }

    private void search(MainActivity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        // Search results show in the same list id, so the shared fetch applies to them.
        fetch(activity.<RecyclerView>findViewById(R.id.recycler_view_list));
    }

    /** Runs the queued requests; the rows of the list change only after that, on the UI thread. */
    private void fetch(RecyclerView list) {
        AndroidSystem.idle();
        // For a list showing 20 rows, runAll may download the next page, yet the count must still
        // read 20 until settle() runs the main looper.
        int shown = list.getAdapter().getItemCount();
        mBackground.runAll();
        assertEquals("rows changed off the UI thread", shown, list.getAdapter().getItemCount());
        settle();
    }

    /** The row shown at a position, once scrolled into view. */
    private static View rowView(RecyclerView list, int position) {
        // Scrolling first gives the layout manager a view for the position; findViewByPosition
        // returns null for rows that are not laid out.
        list.scrollToPosition(position);
        AndroidSystem.idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Title, date, duration and views of a row. */
    private static String row(RecyclerView list, int position) {
        View row = rowView(list, position);
        StringBuilder text = new StringBuilder();
        // Joins the four fields with " | ", the form the assertions compare against.
        for (int id : new int[]{R.id.title, R.id.date, R.id.duration, R.id.views}) {
            text.append(text.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    private static void assertPlays(MainActivity activity, String videoId) {
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString(), play.getDataString().endsWith(videoId));
    }

    private static void assertShares(MainActivity activity, View row, String title, String url) {
        // Builds the row's context menu directly and fires share by id, with no long press and no
        // menu dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        // performIdentifierAction returns false when no item has that id, so this also checks that
        // the menu offers share.
        assertTrue(menu.performIdentifierAction(R.id.context_selection_share, 0));
        // As elsewhere, the real send intent is wrapped in the started intent's EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
