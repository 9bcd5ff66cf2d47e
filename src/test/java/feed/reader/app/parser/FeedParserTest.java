/*
 * Runs hand-written RSS and Atom documents through FeedParser.parseXml for feed 1, then reads
 * single columns of the stored entries back by title. The tests show which picture becomes
 * image_url, what content is stored, and which category_id an item gets. Both parse and column use
 * the same application database, which setUp resets before each test. Because rows are found by
 * title, the titles inside one test must be distinct.
 */
package feed.reader.app.parser;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.reader.app.AndroidSystem;
import feed.reader.app.database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The fallbacks FeedParser and FeedParserHelper apply to each item before it is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    /**
     * Opens an RSS 2.0 channel and declares the content: and media: prefixes that the items use.
     * Each test appends its own items and closes the channel and rss elements itself.
     */
    private static final String RSS = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>";

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
    }

    @Test
    public void imageComesFromTheFirstUsableImgElseFromMediaOrEnclosureMarkup() {
        // Five items, each reaching a different step of the image choice: img in content,
        // media:content, media:thumbnail, enclosure, and no picture at all.
        parse(RSS
                // data: and 1x1 pictures are skipped, a relative src is resolved against the link,
                // content:encoded wins over description and an img in it over media markup.
                + "<item><title>Img</title><link>http://news.example/2024/a/</link>"
                + "<description>Short</description><media:content url=\"http://news.example/m.jpg\" medium=\"image\"/>"
                + "<content:encoded><![CDATA[<p>Long</p><img src=\"data:image/gif;base64,R0lG\"/>"
                + "<img src=\"/pixel.gif\" width=\"1\" height=\"1\"/><img src=\"../pics/a.jpg\"/>]]></content:encoded></item>"
                + "<item><title>Media</title><link>http://news.example/b</link><description>Plain</description>"
                + "<media:content url=\"http://news.example/b.mp4\" medium=\"video\"/>"
                + "<media:content url=\"http://news.example/b.jpg\" type=\"image/jpeg\"/></item>"
                + "<item><title>Thumbnail</title><link>http://news.example/c</link><media:thumbnail url=\"http://news.example/c.jpg\"/></item>"
                + "<item><title>Enclosure</title><link>http://news.example/d</link><enclosure url=\"http://news.example/d.png\" type=\"image/png\"/></item>"
                + "<item><title>None</title><link>http://news.example/e</link><description>Text only</description></item>"
                + "</channel></rss>");

        assertEquals("http://news.example/2024/pics/a.jpg", column("image_url", "Img"));
        // The stored content comes from content:encoded, not the description, and no img tag is
        // added in front because the picture was already in the markup.
        assertTrue(column("content", "Img").startsWith("<p>Long</p>"));
        // The video media:content is passed over, and the next one, typed image/jpeg, supplies the
        // picture.
        assertEquals("http://news.example/b.jpg", column("image_url", "Media"));
        // A picture found in the markup is put before the content, so the entry page shows it.
        assertEquals(FeedParserHelper.imageTag("http://news.example/b.jpg") + "Plain", column("content", "Media"));
        assertEquals("http://news.example/c.jpg", column("image_url", "Thumbnail"));
        assertEquals("http://news.example/d.png", column("image_url", "Enclosure"));
        // With no picture anywhere, image_url is an empty string and the description is stored
        // unchanged.
        assertEquals("", column("image_url", "None"));
        assertEquals("Text only", column("content", "None"));
    }

    @Test
    public void podcastsCategoriesAndMissingTitlesFollowTheirRules() {
        // The first item has no title, an upper-case category and an audio enclosure. The second
        // has a category the app does not know.
        parse(RSS
                + "<item><link>http://news.example/air</link><category>SCIENCE</category><description>Episode</description>"
                + "<enclosure url=\"http://news.example/air.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Weather</title><link>http://news.example/w</link><category>Weather</category></item>"
                + "</channel></rss>");
        // An Atom entry goes through the same parseXml call. Its term "technology" maps to
        // category 3, and its enclosure link carries a video type.
        parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Clip</title>"
                + "<link rel=\"alternate\" href=\"http://news.example/clip\"/><category term=\"technology\"/>"
                + "<link rel=\"enclosure\" type=\"video/mp4\" href=\"http://news.example/clip.mp4\"/></entry></feed>");

        // A missing title takes the platform's "<Untitled>" without its brackets.
        assertEquals("4", column("category_id", "Untitled"));
        // An audio enclosure adds a player with preload none, plus a link labelled with the file
        // name taken from the url.
        assertTrue(column("content", "Untitled").contains("<audio controls preload=\"none\" src=\"http://news.example/air.mp3\"></audio>"));
        assertTrue(column("content", "Untitled").contains(">air.mp3</a>"));
        // An unknown category falls back to the feed's id, 1, the all-entries tab.
        assertEquals("1", column("category_id", "Weather"));
        assertEquals("3", column("category_id", "Clip"));
        assertTrue(column("content", "Clip").contains("<video controls preload=\"none\" src=\"http://news.example/clip.mp4\"></video>"));
        // A video enclosure is not treated as a picture, so image_url stays empty.
        assertEquals("", column("image_url", "Clip"));
    }

    private static void parse(String xml) {
        // Parses as feed 1 and fails the test at once if parseXml reports failure.
        assertTrue(new FeedParser().parseXml(1, xml, false));
    }

    /** One column of the stored entry with the given title. */
    private static String column(String name, String title) {
        // The title is passed as a bound argument, but the column name is joined into the SQL, so
        // only fixed column names are passed here.
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .rawQuery("SELECT " + name + " FROM entries WHERE title = ?", new String[]{title});
        try {
            // moveToFirst is false when no entry has this title; the message then names the title
            // that was never stored.
            assertTrue("stored: " + title, cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            // The cursor is closed in finally, so it is also released when the assertion above
            // throws.
            cursor.close();
        }
    }
}
