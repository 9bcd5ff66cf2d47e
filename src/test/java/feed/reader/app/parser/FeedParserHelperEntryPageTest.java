/*
 * Checks two helpers of the entry page: createDocHtml, which builds the HTML page for one entry,
 * and getYoutubeVideoId, which pulls the video id from a link. For createDocHtml the tests show
 * that the title is HTML-escaped wherever it appears, that the subheader and content markup go in
 * unchanged, and that the share link is percent-encoded. They also show that the extra CSS comes
 * after the base style rules. The all-null call shows the empty blocks the page keeps. For
 * getYoutubeVideoId the tests show that watch, short and embed links give exactly eleven
 * characters, and that anything else gives an empty string.
 */
package feed.reader.app.parser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import feed.reader.app.AndroidSystem;

import static feed.reader.app.parser.FeedParserHelper.createDocHtml;
import static feed.reader.app.parser.FeedParserHelper.getYoutubeVideoId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The entry page builder and the YouTube link rules that the entry page rests on. */
@RunWith(RobolectricTestRunner.class)
public class FeedParserHelperEntryPageTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the state forgetDatabase leaves and not
        // from what an earlier test stored.
        AndroidSystem.forgetDatabase();
    }

    @Test
    public void pageHoldsEncodedTitleRawMarkupButtonsAndCssAfterTheBaseStyle() {
        // The arguments are, in order: title, subheader markup, link, content markup and extra
        // CSS. The title holds &, < and > to show that it is escaped, and the link holds & to show
        // that it becomes &amp; in an href but %26 in the mail link.
        String page = createDocHtml("Q&A <live>", "<span id=\"entryDate\">now</span>",
                "http://news.example/a?x=1&y=2", "<p>Body</p>", "body{font-size:24px;}");

        assertTrue(page, page.contains("<title>Q&amp;A &lt;live&gt;</title>"));
        assertTrue(page, page.contains("<h1 class=\"header_x\"><a href=\"http://news.example/a?x=1&amp;y=2\">"
                + "Q&amp;A &lt;live&gt;</a></h1>"));
        assertTrue(page, page.contains("<div class=\"subheader_x\"><span id=\"entryDate\">now</span></div>"));
        assertTrue(page, page.contains("<div class=\"content_x\"><p>Body</p></div>"));
        // In the mailto link "&" becomes %26, "<" becomes %3C, a space becomes %20, ":" becomes
        // %3A and "/" becomes %2F, while the &amp; between subject and body is the escaped
        // separator of the href itself.
        assertTrue(page, page.contains("<a class=\"buttonShare\" href=\"mailto:?subject=Q%26A%20%3Clive%3E"
                + "&amp;body=http%3A%2F%2Fnews.example%2Fa%3Fx%3D1%26y%3D2\">"));
        assertTrue(page, page.contains("<a class=\"buttonVisitWeb\" href=\"http://news.example/a?x=1&amp;y=2\">"));
        // The override must follow the base rules to win.
        assertTrue(page.indexOf("body{font-size:24px;}</style>") > page.indexOf("body{margin:0;"));

        // No url: a plain title and no buttons; missing parts leave empty blocks.
        page = createDocHtml(null, null, null, null, null);
        assertTrue(page, page.contains("<title></title>"));
        assertTrue(page, page.contains("<h1 class=\"header_x\"></h1><div class=\"subheader_x\"></div>"
                + "<div class=\"content_x\"></div></body>"));
        assertFalse(page, page.contains("<div class=\"buttons_x\">"));
    }

    @Test
    public void youtubeVideoIdIsTheElevenCharacterIdOfWatchShortAndEmbedLinks() {
        // Worked case: the v parameter holds exactly eleven characters, so all of them come back.
        assertEquals("abcdefghijk", getYoutubeVideoId("https://www.youtube.com/watch?v=abcdefghijk"));
        // The v parameter is found anywhere in the query and ends at the next &. Underscore and
        // hyphen count as id characters.
        assertEquals("abc_def-ghi", getYoutubeVideoId("https://m.youtube.com/watch?feature=share&v=abc_def-ghi&t=5"));
        assertEquals("abcdefghijk", getYoutubeVideoId("https://youtu.be/abcdefghijk?t=10"));
        assertEquals("abcdefghijk", getYoutubeVideoId("https://www.youtube.com/embed/abcdefghijk"));
        // Too short, too long, not a video link, nothing.
        assertEquals("", getYoutubeVideoId("https://www.youtube.com/watch?v=abcdefghij"));
        // Twelve characters are rejected too; the eleven are not cut from a longer value.
        assertEquals("", getYoutubeVideoId("https://www.youtube.com/watch?v=abcdefghijkl"));
        assertEquals("", getYoutubeVideoId("https://www.youtube.com/channel/abcdefghijk"));
        // A watch path with a v parameter on another host is not a YouTube link, so the result is
        // empty.
        assertEquals("", getYoutubeVideoId("http://news.example/watch?v=abcdefghijk"));
        assertEquals("", getYoutubeVideoId(null));
    }
}
