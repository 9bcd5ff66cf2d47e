/*
 * Checks that the entry list draws unread and read entries with different asset fonts, and that
 * MyApplication and TypefaceUtils hand out cached Typeface objects. Two entries are inserted
 * through DatabaseHelper and one is marked read before MainActivity is built, so the list's
 * current page binds both rows during setup and idle.
 */
package feed.reader.app.utils;

import android.app.Application;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.reader.app.AndroidSystem;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Entry;
import feed.reader.app.ui.EntryDetailActivityTest;
import feed.reader.app.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TypefaceUtilsTest {

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
    }

    @Test
    public void entryListDrawsUnreadAndReadTitlesWithTheAssetFonts() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper dh = DatabaseHelper.getInstance(app);
        dh.insertEntry(new Entry(2, 1, "Unread", "", "2024-03-02 10:00:00", "http://news.example/1", "", ""));
        dh.insertEntry(new Entry(2, 1, "Read", "", "2024-03-01 10:00:00", "http://news.example/2", "", ""));
        // Marks id 2 as read; the assertions below expect that row to be the one titled "Read".
        dh.updateEntryUnreadById(2, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidSystem.idle();

        RecyclerView list = EntryDetailActivityTest.currentPage(main).getView().findViewById(R.id.recycler_view_list);
        // The entry with the later timestamp is expected at row 0, so row 0 is "Unread" and row 1
        // is "Read".
        assertEquals(2, list.getChildCount());
        // Row 0 (unread) uses the regular Roboto Slab title and Roboto date fonts, row 1 (read)
        // the light ones.
        String[][] fonts = {{"RobotoSlab-Regular", "Roboto-Regular"}, {"RobotoSlab-Light", "Roboto-Light"}};
        for (int i = 0; i < 2; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.titleTextView);
            TextView date = list.getChildAt(i).findViewById(R.id.dateTextView);
            assertEquals(i == 0 ? "Unread" : "Read", title.getText().toString());
            // The same objects again: loaded from the assets once, then cached.
            assertSame(MyApplication.getOrCreateTypeface(app, "fonts/" + fonts[i][0] + ".ttf"), title.getTypeface());
            assertSame(MyApplication.getOrCreateTypeface(app, "fonts/" + fonts[i][1] + ".ttf"), date.getTypeface());
        }
        // The regular and light getters return different objects, and the regular one is not
        // Typeface.DEFAULT.
        assertNotSame(TypefaceUtils.getRobotoSlabRegular(), TypefaceUtils.getRobotoSlabLight());
        assertNotSame(Typeface.DEFAULT, TypefaceUtils.getRobotoSlabRegular());
    }
}
