/*
 * Checks that a new start of the app overwrites stale feed details and preferences with the
 * default container's values. It also checks that the new title reaches the action bar and that
 * entries load from the container's feed URL. The stub site serves one RSS item, and the services
 * the activity starts are run by hand through AndroidSystem.
 */
package feed.reader.app;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Feed;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
    }

    @Test
    public void nextStartWritesTheContainerValuesShowsItsTitleAndRefreshesFromItsUrl() throws Exception {
        File site = folder.newFolder("site");
        // Placed under the stub site's feed/ path, so a refresh from the container's feed URL
        // reads this single item.
        File feedFile = new File(site, "feed/index.xml");
        feedFile.getParentFile().mkdirs();
        Files.write(feedFile.toPath(), ("<rss version=\"2.0\"><channel><title>News</title><item>"
                + "<title>Served at the container's URL</title><link>http://news.example/1</link>"
                + "<pubDate>Tue, 05 Jun 2018 09:30:00 +0000</pubDate></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8));
        AndroidSystem.startServers(site, new File("stubs/servers/data/youtube-catalog.json"));

        DatabaseHelper dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        AndroidSystem.idle();
        // Stale values for feed 1 and the two preferences, so the assertions pass only if the
        // start overwrites them.
        dh.getDatabase().execSQL("UPDATE feed SET title = ?, url = ?, site_url = ? WHERE _id = 1",
                new Object[]{"Old title", "http://news.example/old/", "http://old.news.example/"});
        PrefUtils.setRevenueShareClientPercentage(50);
        PrefUtils.setShowInterstitialEntryList(false);

        // The application's onCreate followed by MainActivity stands for a new start, and
        // runStartedServices performs the refresh it started.
        RuntimeEnvironment.getApplication().onCreate();
        AndroidSystem.idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidSystem.runStartedServices();

        // res/raw/defaultcontainer_json
        Feed feed = dh.getFeed(1);
        assertEquals("Feed Reader", feed.getTitle());
        assertEquals("http://news.example/feed/", feed.getFeedUrl());
        assertEquals("http://www.news.example/", feed.getSiteLink());
        assertEquals(10, PrefUtils.getRevenueShareClientPercentage());
        assertTrue(PrefUtils.isShowInterstitialEntryList());
        assertEquals("ca-app-pub-0000000000000000/0000000000", PrefUtils.getDeveloperBannerId());

        assertEquals("Feed Reader", main.getSupportActionBar().getTitle().toString());
        // Entry 1 carries the title of the item served at the container's URL, showing that the
        // refresh used the new URL and not the old one.
        assertEquals("Served at the container's URL", dh.getEntry(1).getTitle());
    }
}
