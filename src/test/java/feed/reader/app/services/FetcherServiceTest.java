/*
 * Tests a refresh of feed 1 from start to finish. A temporary folder acts as the web site that the
 * stub servers serve, and serve() writes the feed file into it. The refresh service that
 * MainActivity starts is then run, and the visible tab's list is read back as "title (date)" rows.
 * The file must be written before the activity is built or a refresh is triggered, because the
 * service fetches only when runRefresh runs it. The tests check newest-first order, relative
 * dates, picture loading, the category tabs, the storage limit, and refreshes from the menu and
 * from a pull. They also check that empty, non-feed or missing responses keep the stored rows and
 * stop the spinner.
 */
package feed.reader.app.services;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import feed.reader.app.AndroidSystem;
import feed.reader.app.R;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Refreshing feed 1 from the app's start: the served feed ends up in the tabs of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FetcherServiceTest {

    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    /**
     * Built inside each test after the first serve(), because building it starts the first
     * refresh.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
        File images = site.newFolder("images");
        Files.copy(new File("stubs/servers/data/images/harbour.png").toPath(), new File(images, "ship.png").toPath());
        // Starts the stub servers over the site folder, together with the catalog file they are
        // given.
        AndroidSystem.startServers(site.getRoot(), new File("stubs/servers/data/youtube-catalog.json"));
    }

    @Test
    public void firstRefreshFillsTheTabsNewestFirstWithRelativeDatesAndImages() throws Exception {
        // The feed lists the items 9, 2 and 5 hours old, in that order. The assertion below shows
        // that rows are sorted by date, not by feed order.
        serve("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>News</title>"
                + "<item><title>Derby</title><link>http://news.example/derby</link><pubDate>" + rfc822(9)
                + "</pubDate><category>Sports</category><description>Late goal.</description></item>"
                + "<item><title>Ships</title><link>http://news.example/news/ships</link><pubDate>" + rfc822(2)
                + "</pubDate><category>World</category><description><![CDATA[<img src=\"/images/ship.png\"/>Tall ships.]]></description></item>"
                + "<item><title>Air</title><link>http://news.example/air</link><pubDate>" + rfc822(5) + "</pubDate>"
                + "<enclosure url=\"http://news.example/air.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");

        // setup() takes the activity through create, start and resume, and this is what starts the
        // refresh that runRefresh expects.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runRefresh();

        // Air has no category but still appears in the first tab, and the dates are shown relative
        // to now.
        assertEquals(Arrays.asList("Ships (2 hours ago)", "Air (5 hours ago)", "Derby (9 hours ago)"), rows());
        ImageView image = shownList().getChildAt(0).findViewById(R.id.imageView);
        // The picture loads asynchronously. The loop polls up to 500 times with 10 ms sleeps,
        // about five seconds, and idles the main looper each time so a finished load can reach the
        // view.
        for (int i = 0; i < 500 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            AndroidSystem.idle();
        }
        assertTrue("the picture is shown", image.getDrawable() instanceof BitmapDrawable);
        assertFalse(refreshLayout().isRefreshing());

        // The tabs are named after the categories the items carried, and each one lists only that
        // category's entries.
        selectTab("World");
        assertEquals(Arrays.asList("Ships (2 hours ago)"), rows());
        selectTab("Sports");
        assertEquals(Arrays.asList("Derby (9 hours ago)"), rows());
    }

    @Test
    public void menuAndPullRefreshReadAtomAndRdfTrimToTheLimitAndKeepNothingOfEmptyOrBrokenFeeds() throws Exception {
        // The older Atom entry comes first in the document, and only it has a category.
        serve("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>News</title>"
                + "<entry><title>Atom old</title><link rel=\"alternate\" href=\"http://news.example/a1\"/>"
                + "<updated>" + iso8601(7) + "</updated><category term=\"World\"/></entry>"
                + "<entry><title>Atom new</title><link rel=\"alternate\" href=\"http://news.example/a2\"/>"
                + "<updated>" + iso8601(3) + "</updated></entry></feed>");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runRefresh();
        assertEquals(Arrays.asList("Atom new (3 hours ago)", "Atom old (7 hours ago)"), rows());

        // commit() writes the limit at once, so the next refresh already reads 3.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(PrefUtils.PREF_ENTRY_STORAGE_LIMIT, "3").commit();
        // In RDF the items follow the channel element instead of sitting inside it, and their
        // dates come from dc:date.
        serve("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>News</title></channel>"
                + "<item><title>RDF one</title><link>http://news.example/r1</link><dc:date>" + iso8601(1) + "</dc:date></item>"
                + "<item><title>RDF two</title><link>http://news.example/r2</link><dc:date>" + iso8601(5) + "</dc:date></item>"
                + "</rdf:RDF>");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        runRefresh();
        // Four entries are stored (two Atom, two RDF), and the limit of 3 keeps the newest three.
        // Worked case: ages 1, 3 and 5 hours stay, and "Atom old" at 7 hours is dropped.
        List<String> trimmed = Arrays.asList("RDF one (1 hour ago)", "Atom new (3 hours ago)", "RDF two (5 hours ago)");
        assertEquals(trimmed, rows());

        // In turn: an empty body, an HTML error page, and null, which leaves no file so the server
        // answers 404.
        for (String broken : new String[]{"", "<html><body>Server error</body></html>", null}) {
            serve(broken);
            pull();
            runRefresh();
            // A failed or empty fetch deletes nothing, so the trimmed list stays as it was.
            assertEquals(trimmed, rows());
            assertFalse(refreshLayout().isRefreshing());
        }
    }

    /** Serves xml as feed 1 (http://news.example/feed/); null leaves nothing there, so it answers 404. */
    private void serve(String xml) throws Exception {
        File file = new File(site.getRoot(), "feed/index.xml");
        file.getParentFile().mkdirs();
        // The old file is deleted first, so a null call really leaves the path empty.
        file.delete();
        if (xml != null) {
            Files.write(file.toPath(), xml.getBytes("UTF-8"));
        }
    }

    /**
     * The RSS pubDate form. Locale.US keeps day and month names in English whatever the default
     * locale is.
     */
    private static String rfc822(int hoursAgo) {
        return format("EEE, dd MMM yyyy HH:mm:ss Z", hoursAgo);
    }

    private static String iso8601(int hoursAgo) {
        // XXX writes the offset with a colon, such as +02:00, as Atom and dc:date expect.
        return format("yyyy-MM-dd'T'HH:mm:ssXXX", hoursAgo);
    }

    private static String format(String pattern, int hoursAgo) {
        // The product is computed as a long. Worked case: 9 hours is 32,400,000 ms before the
        // current time.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
    }

    /** Runs the refresh the app started, as Android does. */
    private static void runRefresh() throws Exception {
        // peekNextStartedService checks that a start was recorded without consuming it.
        // runStartedServices then runs the service.
        assertNotNull("a refresh was started",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        AndroidSystem.runStartedServices();
    }

    /**
     * Drags the shown list down as a user does. The layout calls its listener when its spinner
     * animation ends in a drawn frame, which Robolectric does not draw, so the call is made here.
     */
    private void pull() throws Exception {
        SwipeRefreshLayout layout = refreshLayout();
        // Every event uses the same down time and event time, so the whole drag happens at one
        // instant.
        long now = SystemClock.uptimeMillis();
        // Down at y 100, then moves in 40 px steps from 120 to 880 (20 moves), then up at 900.
        // That drags far enough to pass the layout's refresh distance.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 900; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue("the pull is taken", layout.isRefreshing());
        // Reads the layout's private listener by its field name, so this depends on that name in
        // the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private void selectTab(String name) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The tab whose text equals the name is selected. The ten idle passes that follow let the
        // pager and the new page settle before rows() reads them.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (name.equals(tabs.getTabAt(i).getText().toString())) {
                tabs.getTabAt(i).select();
            }
        }
        for (int i = 0; i < 10; i++) {
            AndroidSystem.idle();
        }
    }

    /** The list of the tab on screen. */
    private RecyclerView shownList() {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Uses the adapter's fragment for the pager's current position. Its view holds the list.
        Fragment tab = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return tab.getView().findViewById(R.id.recycler_view_list);
    }

    private SwipeRefreshLayout refreshLayout() {
        // The list's direct parent is taken as the tab's SwipeRefreshLayout; the cast fails if the
        // layout nesting changes.
        return (SwipeRefreshLayout) shownList().getParent();
    }

    /** "title (date)" of each row on screen. */
    private List<String> rows() {
        RecyclerView list = shownList();
        List<String> rows = new ArrayList<>();
        // Only row views that exist are read, so entries scrolled out of view are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.titleTextView)).getText() + " ("
                    + ((TextView) row.findViewById(R.id.dateTextView)).getText() + ")");
        }
        return rows;
    }
}
