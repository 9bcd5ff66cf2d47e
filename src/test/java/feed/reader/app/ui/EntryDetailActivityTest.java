/*
 * Tests EntryDetailActivity as it is reached from MainActivity. startWithEntries stores four World
 * entries and opens that tab, tap clicks a card and returns the intent it started, and start
 * builds and idles the detail activity from that intent. webView and html read the page the pager
 * currently shows, through the data last passed to loadDataWithBaseURL. The tests cover the page
 * markup and theme colour, marking entries read, paging with its "World n/4" subtitle, and the
 * volume keys. They also cover menu actions that act in place or restart the activity, link
 * handling in the WebView client, and the context menu with its storage permission flow.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.customtabs.CustomTabsService;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import feed.reader.app.AndroidSystem;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Entry;
import feed.reader.app.enums.Theme;
import feed.reader.app.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryDetailActivityTest {

    /**
     * Used to read the stored state of entries, such as unread and favourite, after the activity
     * acts on them.
     */
    private DatabaseHelper dh;

    @Before
    public void setUp() throws Exception {
        AndroidSystem.forgetDatabase();
        dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores "Title 1".."Title 3" (ids 1-3, March 1-3 2024) and "No content" (id 4, no author, date
     * or content, so newest) in World, starts the app and selects the World tab.
     */
    public static MainActivity startWithEntries() {
        DatabaseHelper dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 3; i++) {
            // The dates run 2024-03-01 to 2024-03-03, so Title 3 is newer than Title 1.
            dh.insertEntry(new Entry(2, 1, "Title " + i, "Author " + i, "2024-03-0" + i + " 10:00:00",
                    "http://news.example/" + i, "", "<p>Body " + i + "</p>"));
        }
        // Null author, date and content test the page's empty blocks. The helper's comment places
        // this entry first.
        dh.insertEntry(new Entry(2, 1, "No content", null, null, "http://news.example/4", null, null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidSystem.idle();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        AndroidSystem.idle();
        return main;
    }

    /** Taps the card titled title in the shown tab; returns the intent that the tap started. */
    public static Intent tap(MainActivity main, String title) {
        RecyclerView list = currentPage(main).getView().findViewById(R.id.recycler_view_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.titleTextView);
            if (title.equals(titleView.getText().toString())) {
                // The click goes to the card's cardRoot view, which starts the detail activity.
                list.getChildAt(i).findViewById(R.id.cardRoot).performClick();
            }
        }
        // Returns null when no matching card was on screen, since nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    static EntryDetailActivity start(Intent intent) {
        // setup() runs create, start and resume. Idling afterwards lets the pager load its page
        // before the page is read.
        EntryDetailActivity activity = Robolectric.buildActivity(EntryDetailActivity.class, intent).setup().get();
        AndroidSystem.idle();
        return activity;
    }

    public static Fragment currentPage(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // instantiateItem gives the fragment the pager already holds for the shown position.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    static WebView webView(Activity activity) {
        return currentPage(activity).getView().findViewById(R.id.entry_detail_WebView);
    }

    public static String html(Activity activity) {
        // The page is fed to the WebView as a string. data is the HTML of the most recent load.
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    private static void menu(EntryDetailActivity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Calls the activity's menu handler directly with the item from its options menu, as a tap
        // on that item would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        AndroidSystem.idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidSystem.idle();
    }

    private static String subtitle(EntryDetailActivity activity) {
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    private static boolean key(EntryDetailActivity activity, int keyCode) {
        // The return value is whether the activity consumed the key.
        boolean consumed = activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        AndroidSystem.idle();
        return consumed;
    }

    @Test
    public void tappedEntryOpensItsPageMarkedReadAndPagesThroughTheList() {
        // The theme is set before the app starts, so the page is built with the dark colours.
        PrefUtils.setAppTheme(Theme.DARK);
        EntryDetailActivity activity = start(tap(startWithEntries(), "Title 2"));

        String page = html(activity);
        assertTrue(page, page.contains("<a href=\"http://news.example/2\">Title 2</a>"));
        // The date 2024-03-02 10:00:00 is shown as "Mar 2, 2024" next to the author.
        assertTrue(page, page.contains("<span id=\"entryAuthor\">Author 2</span> <span id=\"entryDate\">Mar 2, 2024</span>"));
        assertTrue(page, page.contains("<div class=\"content_x\"><p>Body 2</p></div>"));
        int background = ContextCompat.getColor(activity, R.color.entry_detail_background_dark);
        // The mask 0xFFFFFF drops the colour's alpha byte, and %06X prints the remaining six hex
        // digits in upper case.
        assertTrue(page, page.contains(String.format("body {background:#%06X!important;", 0xFFFFFF & background)));
        assertTrue(page, page.contains("body{font-size:18px;}"));
        // Opening an entry marks only the entry shown; Title 1 is still unread.
        assertFalse(dh.getEntry(2).isUnread());
        assertTrue(dh.getEntry(1).isUnread());
        // The list is newest first: No content, Title 3, Title 2, Title 1. So Title 2 is third of
        // four.
        assertEquals("World 3/4", subtitle(activity));

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The next pager item is the older Title 1, at 4/4. Showing it marks that entry read as
        // well.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AndroidSystem.idle();
        assertEquals("World 4/4", subtitle(activity));
        assertTrue(html(activity).contains("Title 1</a>"));
        assertFalse(dh.getEntry(1).isUnread());

        // The volume keys move only once their menu item is checked.
        assertFalse(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
        menu(activity, R.id.menu_use_volume_keys);
        confirm();
        // Once the item is checked, volume up moves back one page (4/4 to 3/4) and volume down
        // moves forward again.
        assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("World 3/4", subtitle(activity));
        assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("World 4/4", subtitle(activity));
    }

    @Test
    public void menuActsOnTheShownEntryAndRestartsForFontSizeAndToolbar() {
        EntryDetailActivity activity = start(tap(startWithEntries(), "Title 2"));

        menu(activity, R.id.menu_toggle_favorite);
        assertTrue(dh.getEntry(2).isFavorite());
        menu(activity, R.id.menu_toggle_favorite);
        assertFalse(dh.getEntry(2).isFavorite());

        menu(activity, R.id.menu_share);
        // Sharing starts a chooser. The send intent with the entry link is carried in its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://news.example/2", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, R.id.menu_open_in_browser);
        assertEquals("http://news.example/2", shadowOf(activity).getNextStartedActivity().getDataString());

        // Refresh must make a new load call (assertNotSame) with the same HTML as before.
        ShadowWebView.LoadDataWithBaseURL before = shadowOf(webView(activity)).getLastLoadDataWithBaseURL();
        menu(activity, R.id.menu_refresh);
        assertNotSame(before, shadowOf(webView(activity)).getLastLoadDataWithBaseURL());
        assertEquals(before.data, html(activity));

        menu(activity, R.id.menu_font_size);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        AndroidSystem.idle();
        // Changing the font size finishes this activity and starts a new one. start() builds that
        // new one from the recorded intent.
        assertTrue(activity.isFinishing());
        activity = start(shadowOf(activity).getNextStartedActivity());
        assertTrue(html(activity).contains("body{font-size:24px;}"));

        // After confirming, hiding the toolbar also restarts the activity. The new layout wraps
        // the WebView in a NestedScrollView and keeps the toolbar in the AppBarLayout, on the same
        // entry.
        menu(activity, R.id.menu_hide_toolbar);
        confirm();
        activity = start(shadowOf(activity).getNextStartedActivity());
        assertTrue(webView(activity).getParent() instanceof NestedScrollView);
        assertTrue(activity.findViewById(R.id.toolbar).getParent() instanceof AppBarLayout);
        assertTrue(html(activity).contains("Title 2</a>"));
    }

    @Test
    public void entryWithoutContentOpensAndItsLinksAndContextMenuWork() {
        EntryDetailActivity activity = start(tap(startWithEntries(), "No content"));
        assertEquals("World 1/4", subtitle(activity));
        // The null content and the missing author and date leave the subheader and content blocks
        // empty, with nothing in them.
        assertTrue(html(activity).contains("<div class=\"subheader_x\"></div><div class=\"content_x\"></div>"));

        // Links: an 11-character YouTube id plays; others open in a custom tab when a browser
        // offers them, else in the browser.
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the client handled the link itself. The short youtu.be link opens as the full
        // watch URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://youtu.be/abcdefghijk"));
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // A vnd.youtube: link with an eleven-character id also opens the watch URL.
        client.shouldOverrideUrlLoading(webView, "vnd.youtube:abcdefghijk");
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // A ten-character id does not count as a video, so the link opens unchanged. No browser
        // yet offers custom tabs, so it goes to the browser.
        client.shouldOverrideUrlLoading(webView, "https://www.youtube.com/watch?v=abcdefghij");
        assertEquals("https://www.youtube.com/watch?v=abcdefghij",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Registers a package with a CustomTabsService. From here on, ordinary links open as a
        // custom tab of that package.
        ComponentName browser = new ComponentName("browser.example", "browser.example.TabsService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(browser,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        client.shouldOverrideUrlLoading(webView, "http://other.example/page");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://other.example/page", tab.getDataString());
        assertEquals("browser.example", tab.getPackage());

        // Link: no save item; copy puts the link on the clipboard.
        ContextMenuBuilder menu = contextMenu(webView, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://news.example/link");
        assertFalse(menu.findItem(R.id.context_selection_save_image).isVisible());
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(R.id.context_selection_copy_url));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://news.example/link", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void saveImageOnAPageReachedBySwipingAsksForStorageThenSavesOrOpensThatImage() {
        EntryDetailActivity activity = start(tap(startWithEntries(), "Title 3"));
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // From Title 3 the next page is Title 2. The image menu must act on the page reached by
        // the swipe.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AndroidSystem.idle();

        // An image hit shows the save item and retitles the copy item for an image URL.
        ContextMenuBuilder menu = contextMenu(webView(activity), WebView.HitTestResult.IMAGE_TYPE, "http://news.example/a.png");
        assertTrue(menu.findItem(R.id.context_selection_save_image).isVisible());
        assertEquals(activity.getString(R.string.context_copy_image_url),
                menu.findItem(R.id.context_selection_copy_url).getTitle().toString());
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(R.id.context_selection_save_image));
        // Saving first asks for write access to storage, with the activity's own request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(EntryDetailActivity.WRITE_EXTERNAL_STORAGE, request.requestCode);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("http://news.example/a.png", shadowOf(activity).getNextStartedActivity().getDataString());
        // The grant is recorded in the application before the granted result, so the activity's
        // permission check then passes and one download is queued.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    private static ContextMenuBuilder contextMenu(WebView webView, int type, String extra) {
        // The hit test result set here is what the WebView's context menu reads when the menu is
        // built.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        ContextMenuBuilder menu = new ContextMenuBuilder(webView.getContext());
        webView.createContextMenu(menu);
        return menu;
    }
}
