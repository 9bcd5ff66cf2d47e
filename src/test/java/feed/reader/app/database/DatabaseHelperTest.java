/*
 * Exercises DatabaseHelper on a fresh database for each test. Rows go in through insertEntry, with
 * ids counted from 1. The tests then check the counts returned by the mark-as-read methods and
 * each entry's unread flag. Cases include oldest-first order, the All category, entries of another
 * feed, duplicate URLs and favorites.
 */
package feed.reader.app.database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.reader.app.AndroidSystem;
import feed.reader.app.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The read-state rules under the entry list's mark-as-read actions and the unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper dh;

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
        dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Stores an unread entry of feed 1 dated on the given day of June 2018; ids count from 1. */
    private void entry(int categoryId, int day) {
        // The URL is built from the category and day, so a second call with the same pair reuses a
        // URL.
        dh.insertEntry(new Entry(categoryId, 1, "Day " + day, "", String.format("2018-06-%02d 10:00:00", day),
                "http://news.example/" + categoryId + "/" + day, null, ""));
    }

    /**
     * Index id - 1 holds the unread flag of entry id, for ids 1 to count.
     */
    private boolean[] unread(int count) {
        boolean[] unread = new boolean[count];
        for (int id = 1; id <= count; id++) {
            unread[id - 1] = dh.getEntry(id).isUnread();
        }
        return unread;
    }

    @Test
    public void markAboveMarksTheNewerEntriesOfTheCategoryOrTheOlderOnesWhenOldestComeFirst() {
        entry(2, 1);
        entry(2, 2);
        entry(2, 3);
        entry(3, 4);
        entry(2, 2); // same url as id 2: an update, no new row
        dh.insertEntry(new Entry(2, 1, "Same time", "", "2018-06-02 10:00:00", "http://news.example/same", null, ""));

        // Newest first, only entry 3 (day 3) lies above entry 2 in category 2. Entry 5 has the
        // same time as entry 2 and stays unread, and entry 4 is in category 3.
        assertEquals(1, dh.markAboveEntriesRead(2, 2));
        assertEquals("[true, true, false, true, true]", java.util.Arrays.toString(unread(5)));

        PrefUtils.setIsOldestFirst(true);
        // Oldest first, above means earlier, which here is only entry 1 (day 1). Entry 5, at the
        // same time as entry 2, again stays unread.
        assertEquals(1, dh.markAboveEntriesRead(2, 2));
        assertFalse(dh.getEntry(1).isUnread());
        assertTrue(dh.getEntry(5).isUnread());

        // the All tab (category 1) reaches every category of feed 1
        assertEquals(2, dh.markAboveEntriesRead(4, 1));
        // The call before marks entries 2 and 5, the unread entries dated before entry 4. An id
        // with no row, such as 99, marks nothing.
        assertEquals(0, dh.markAboveEntriesRead(99, 1));
    }

    @Test
    public void markAllInTheAllTabReadsEveryCategoryOfTheFeedButNoOtherFeed() {
        entry(2, 1);
        entry(3, 2);
        dh.insertEntry(new Entry(2, 2, "Other feed", "", "2018-06-03 10:00:00", "http://news.example/x", null, ""));

        // Category 1 marks both feed-1 entries, across categories 2 and 3, while entry 3 of feed 2
        // stays unread.
        assertEquals(2, dh.markEntriesRead(1));
        assertEquals(0, dh.getUnreadEntriesCount(1));
        assertTrue(dh.getEntry(3).isUnread());
    }

    @Test
    public void unreadCountTakesAnArticleStoredTwiceOnceAndCanCountOnlyFavorites() {
        entry(2, 1);
        entry(2, 2);
        // Repeats entry 1's URL under another feed and category, so it gets its own row 3. The
        // unread count still gives 2, not 3.
        dh.insertEntry(new Entry(3, 2, "Day 1 again", "", "2018-06-01 10:00:00", "http://news.example/2/1", null, ""));
        assertEquals(2, dh.getCountUnreadEntries(false));

        dh.updateEntryFavoriteById(2, true);
        dh.updateEntryFavoriteById(3, true);
        // Favorites 2 and 3 are both unread, giving 2. Reading entry 2 leaves 1.
        assertEquals(2, dh.getCountUnreadEntries(true));
        dh.updateEntryUnreadById(2, false);
        assertEquals(1, dh.getCountUnreadEntries(true));
    }
}
