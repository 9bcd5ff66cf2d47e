/*
 * Checks a first launch of the main screen on a forgotten database: the activity is built and
 * started, queued work is drained, then the action bar title, one tab per entry of the category
 * string array in the same order, the first stored feed and the two stored YouTube playlists are
 * checked.
 */
package feed.reader.app.ui;

import android.support.design.widget.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import feed.reader.app.AndroidSystem;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.YouTubeType;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() throws Exception {
        // Runs before the test, so the seeded feed and playlists asserted below come from this
        // test's own start-up.
        AndroidSystem.forgetDatabase();
    }

    @Test
    public void firstStartSeedsTheDatabaseAndShowsOneTabPerCategory() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs create, start and resume; idle() then lets the work queued during start-up
        // run before any view or row is read.
        AndroidSystem.idle();

        assertEquals("Feed Reader", activity.getSupportActionBar().getTitle().toString());
        String[] categories = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.array_categories);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(categories.length, tabs.getTabCount());
        for (int i = 0; i < categories.length; i++) {
            assertEquals(categories[i], tabs.getTabAt(i).getText().toString());
        }

        DatabaseHelper dh = DatabaseHelper.getInstance(activity);
        assertEquals("http://news.example/feed/", dh.getFeed(1).getFeedUrl());
        List<YouTubeType> playlists = dh.getYouTubeTypes("SELECT * FROM youtube_type ORDER BY _id");
        assertEquals(2, playlists.size());
    }
}
