/*
 * Shows one stored feed entry in a WebView by looking it up by id, wrapping its title, author,
 * date and content in a themed HTML page, and loading that page with a base URL taken from the
 * entry's own URL. The one-row cursor opened in onCreateView stays open so that later link, menu
 * and resource callbacks can read the entry's URL and title; onDestroy closes it. The built HTML
 * is kept in mData so reloadEntryDetail can redraw the page without another query. Link clicks
 * never navigate inside the WebView: video links go to an in-app player and all others to a custom
 * tab. Image and link long-presses, options-menu actions and downloads share the static fields
 * that hold the last hit-test extra and the pending download.
 */
package feed.reader.app.ui.fragments;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Entry;
import feed.reader.app.enums.EventAction;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.parser.FeedParserHelper;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.PrefUtils;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import org.jsoup.helper.StringUtil;

import timber.log.Timber;

/**
 * A fragment containing a entry detail view.
 */
public class EntryDetailFragment extends Fragment {

    /**
     * Null until an entry row is found in onCreateView, and set back to null in onDetach, so
     * callers check it before use.
     */
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Complete HTML document from the last build, reused unchanged by reloadEntryDetail.
     */
    private String mData;
    /**
     * Static, so every instance of this fragment shares the extra from the most recent
     * context-menu hit test and the file it asked to download: the context item may reach a
     * neighbour page, while the permission answer goes to the page shown.
     */
    private static String mResultExtra = null;
    /**
     * URL and file name of the most recent download request, kept so downloadFile(boolean) can
     * repeat the request or fall back to the browser.
     */
    private static String mUrlToDownload = null;
    private static String mFilenameToDownload;
    /**
     * Single-row cursor for this entry, left open after onCreateView so later callbacks can read
     * "_id", "url" and "title"; closed in onDestroy.
     */
    private Cursor mCursor;
    private int mEntryId;

    /**
     * Passes the id through the argument bundle under "b:entryId", the same key
     * onSaveInstanceState writes, so onCreateView can read it from either source.
     */
    public static EntryDetailFragment newInstance(int entryId) {
        EntryDetailFragment frag = new EntryDetailFragment();
        Bundle b = new Bundle();
        b.putInt("b:entryId", entryId);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the favorite, share, browser and refresh items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        // The saved state is read first; the arguments are read only when that leaves the id at
        // zero or below, as on a first creation.
        if (savedInstanceState != null) {
            mEntryId = savedInstanceState.getInt("b:entryId");
        }

        if (mEntryId <= 0) {
            mEntryId = getArguments().getInt("b:entryId");
        }

        int layout;
        // The hide-toolbar preference picks the nested-scroll layout; both layouts must provide
        // the progress_bar and entry_detail_WebView ids used below.
        if (PrefUtils.hideToolBar()) {
            layout = R.layout.fragment_entry_detail_nestedscrollview;
        } else {
            layout = R.layout.fragment_entry_detail;
        }

        view = inflater.inflate(layout, container, false);

        DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
        // A recreated view gets a new cursor, so the previous one is closed first.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        // The LEFT JOIN keeps the entry row even when no feed row matches its feed_id; columns are
        // qualified because both tables share names such as _id.
        mCursor = dh.getDatabase().query(
                // tables
                "entries LEFT JOIN feed ON (feed_id = feed._id)",
                // columns
                new String[]{
                        "entries._id",
                        "entries.title",
                        "entries.author",
                        "entries.date",
                        "entries.url",
                        "entries.content"},
                // selection such as query
                "entries._id = ?",
                // args for selection
                new String[]{
                        String.valueOf(mEntryId)},
                // group by
                null,
                // having
                null,
                // order by
                null);

        mCursor.moveToFirst();

        // moveToFirst fails on an empty result, so isFirst is true only when a row with this id
        // exists; without one, the layout comes back with no WebView set up and mWebView stays
        // null.
        boolean isFound = mCursor.isFirst();
        if (isFound) {
            String entryTitle = mCursor.getString(mCursor.getColumnIndex("title"));
            String entryAuthor = mCursor.getString(mCursor.getColumnIndex("author"));
            String entryDate = mCursor.getString(mCursor.getColumnIndex("date"));
            String entryUrl = mCursor.getString(mCursor.getColumnIndex("url"));
            String entryContent = mCursor.getString(mCursor.getColumnIndex("content"));

            mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            mWebView = (WebView) view.findViewById(R.id.entry_detail_WebView);
            // Long-presses on the WebView then reach onCreateContextMenu.
            registerForContextMenu(mWebView);
            mWebView.setWebViewClient(new MyWebViewClient());
            mWebView.setWebChromeClient(new MyWebChromeClient());
            mWebView.setDownloadListener(mDownloadListener);

            // Software rendering is used only when the hardware-acceleration preference is off and
            // the toolbar is shown; on the nested-scroll layout the default layer is kept.
            if (!PrefUtils.isHardwareAccelerated() && !PrefUtils.hideToolBar()) {
                try {
                    // Turn off HW acceleration
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                } catch (Exception e) {
                    Timber.e("setLayerType() error= %s", e.getMessage());
                }
            }

            // Resolve the theme colors used by the CSS override
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.entryDetailBackground, typedValue, true);
            int colorBG = typedValue.data;
            // The mask drops the alpha byte so the CSS gets a six-digit RGB value; for example a
            // color of 0xFF303030 becomes "#303030". The same TypedValue is reused below, so each
            // value is read right after its own resolveAttribute.
            String bgHexColor = String.format("#%06X", (0xFFFFFF & colorBG));
            // Painting the WebView background with the theme color as well as the CSS keeps the
            // same color showing before the HTML has loaded.
            mWebView.setBackgroundColor(colorBG);

            getActivity().getTheme().resolveAttribute(R.attr.entryDetailColor, typedValue, true);
            String textHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));

            getActivity().getTheme().resolveAttribute(R.attr.entryDetailHeaderColor, typedValue, true);
            String headerHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));

            getActivity().getTheme().resolveAttribute(R.attr.entryDetailSubHeaderColor, typedValue, true);
            String subHeaderHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));

            getActivity().getTheme().resolveAttribute(R.attr.entryDetailLinkColor, typedValue, true);
            String linkHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));

            getActivity().getTheme().resolveAttribute(R.attr.entryDetailButtonColor, typedValue, true);
            String buttonHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));

            getActivity().getTheme().resolveAttribute(R.attr.entryDetailButtonBorderColor, typedValue, true);
            String btnBorderHexColor = String.format("#%06X", (0xFFFFFF & typedValue.data));

            // Every color rule uses !important so the theme colors win over inline styles in the
            // feed content; the border-color rules have no such marker.
            String cssOverride = "body {background:" + bgHexColor
                    + "!important;"
                    + "color:" + textHexColor + "!important;" + "}";
            cssOverride += ".header_x a,h1,h2,h3,h4,h5,h6{color:" + headerHexColor + "!important;}";
            cssOverride += ".subheader_x{color:" + subHeaderHexColor + "!important;}";
            cssOverride += ".podCast_x{border-color:" + btnBorderHexColor + ";}";
            cssOverride += ".buttonShare,.buttonVisitWeb{border-color:" + btnBorderHexColor + ";color:" + buttonHexColor + "!important;}";
            cssOverride += "a:link{color:" + linkHexColor + ";}a:visited{color:" + linkHexColor + ";}";

            // Body font size by preference, larger on tablets
            switch (Integer.parseInt(PrefUtils.getEntryDetailFontSize())) {
                case 0:
                    if (AppUtils.isTablet()) {
                        cssOverride += "body{font-size:18px;}";
                    } else {
                        cssOverride += "body{font-size:14px;}";
                    }
                    break;
                case 1:
                    if (AppUtils.isTablet()) {
                        cssOverride += "body{font-size:20px;}";
                    } else {
                        cssOverride += "body{font-size:16px;}";
                    }
                    break;
                case 2:
                    if (AppUtils.isTablet()) {
                        cssOverride += "body{font-size:22px;}";
                    } else {
                        cssOverride += "body{font-size:18px;}";
                    }
                    break;
                case 3:
                    if (AppUtils.isTablet()) {
                        cssOverride += "body{font-size:24px;}";
                    } else {
                        cssOverride += "body{font-size:20px;}";
                    }
                    break;
                case 4:
                    if (AppUtils.isTablet()) {
                        cssOverride += "body{font-size:28px;}";
                    } else {
                        cssOverride += "body{font-size:24px;}";
                    }
                    break;
                default:
                    if (AppUtils.isTablet()) {
                        cssOverride += "body{font-size:22px;}";
                    } else {
                        cssOverride += "body{font-size:18px;}";
                    }
                    break;
            }

            // Show pretty time when possible
            try {
                // A timestamp that yields 0 millis is treated as unparsed, and the flipped form of
                // the raw date string is used in its place; if that is also empty, the raw string
                // stays.
                long millis = MyDateUtils.timestampToMillis(entryDate, 0L);
                CharSequence prettyDate = DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                if (millis != 0 && !TextUtils.isEmpty(prettyDate)) {
                    entryDate = prettyDate.toString();
                } else {
                    String flippedDate = MyDateUtils.flipDateTime(entryDate);
                    if (!TextUtils.isEmpty(flippedDate)) {
                        entryDate = flippedDate;
                    }
                }
            } catch (Exception e) {
                Timber.e("onCreateView() error= %s", e.getMessage());
            }

            // The override is always non-empty here, so this branch never runs with the rules
            // built above.
            if (TextUtils.isEmpty(cssOverride.trim())) {
                cssOverride = "";
            }

            if (TextUtils.isEmpty(entryAuthor)) {
                entryAuthor = "";
            } else {
                // Author and date are HTML-encoded before being wrapped in spans, so markup in
                // those database fields shows as text; the author span ends with a space that
                // separates it from the date.
                entryAuthor = "<span id=\"entryAuthor\">" + TextUtils.htmlEncode(entryAuthor) + "</span> ";
            }

            if (TextUtils.isEmpty(entryDate)) {
                entryDate = "";
            } else {
                entryDate = "<span id=\"entryDate\">" + TextUtils.htmlEncode(entryDate) + "</span>";
            }

            // An empty author or date adds nothing, so the subheader may be only one of the spans
            // or empty.
            String subHeader = String.format(Locale.US, "%s%s", entryAuthor, entryDate);
            mData = FeedParserHelper.createDocHtml(entryTitle, subHeader, entryUrl, entryContent, cssOverride);

            displayEntryDetail(entryUrl, mData);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore the id ahead of the original arguments.
        outState.putInt("b:entryId", mEntryId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v != null) {
            try {
                // Only the entry WebView gets a menu; for a hit type other than an image or a link
                // anchor, no items are added and no menu appears.
                if (v.getId() == R.id.entry_detail_WebView) {
                    WebView.HitTestResult result = ((WebView) v).getHitTestResult();

                    if (result != null) {
                        mResultExtra = result.getExtra();

                        if (!TextUtils.isEmpty(mResultExtra)
                                && !mResultExtra.startsWith("file:///")) {
                            // Image hits show the save-image item and retitle the copy item as
                            // copying the image URL; plain link hits get the same menu without the
                            // save item.
                            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                getActivity().getMenuInflater().inflate(R.menu.context_entry, menu);
                                menu.setHeaderTitle(mResultExtra);
                                menu.findItem(R.id.context_selection_save_image).setVisible(true);
                                menu.findItem(R.id.context_selection_copy_url).setTitle(R.string.context_copy_image_url);

                            } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                                getActivity().getMenuInflater().inflate(R.menu.context_entry, menu);
                                menu.setHeaderTitle(mResultExtra);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e("onCreateContextMenu() error= %s", e.getMessage());
            }

            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        if (item != null) {
            try {
                // The analytics event is sent only when the cursor row's _id matches this
                // fragment's id; its label is the hit extra followed by the entry URL.
                if (mCursor != null && !mCursor.isClosed()) {
                    int entryId = mCursor.getInt(mCursor.getColumnIndex("_id"));

                    if (getEntryId() == entryId) {
                        if (!TextUtils.isEmpty(mResultExtra)) {
                            String entryUrl = mCursor.getString(mCursor.getColumnIndex("url"));
                            String label = String.format("%s ~ From:%s", mResultExtra, entryUrl);
                            EntryDetailActivity.trackEvent(item.getTitle().toString(), label);
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e("onContextItemSelected() error= %s", e.getMessage());
            }

            // Every handled item returns true, even when there is no extra and nothing happens;
            // other ids go to the superclass.
            switch (item.getItemId()) {
                case R.id.context_selection_save_image:
                    if (!TextUtils.isEmpty(mResultExtra)) { // href
                        String filename = URLUtil.guessFileName(mResultExtra, null, null);
                        // The URL and name go to the static fields before the download starts, so
                        // downloadFile(boolean) can repeat or redirect the same request.
                        mUrlToDownload = mResultExtra;
                        mFilenameToDownload = filename;
                        AppUtils.downloadFile(getActivity(), mUrlToDownload, mFilenameToDownload);
                    }
                    ret = true;
                    break;
                case R.id.context_selection_share:
                    if (!TextUtils.isEmpty(mResultExtra)) { // href
                        AppUtils.share(getActivity(), "", mResultExtra);
                    }
                    ret = true;
                    break;
                case R.id.context_selection_copy_url:
                    if (!TextUtils.isEmpty(mResultExtra)) { // href
                        AppUtils.copyUrl(mResultExtra);
                    }
                    ret = true;
                    break;
                case R.id.context_selection_open_in_browser:
                    if (!TextUtils.isEmpty(mResultExtra)) { // href
                        openInAppBrowser(mResultExtra);
                    }
                    ret = true;
                    break;
                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        if (item != null) {
            // The entry is read from the database on every menu click, so the favorite state
            // toggled below is the current stored value.
            DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
            Entry entry = dh.getEntry(getEntryId());

            try {
                if (mCursor != null && !mCursor.isClosed()) {
                    int entryId = mCursor.getInt(mCursor.getColumnIndex("_id"));

                    if (getEntryId() == entryId && entry != null) {
                        EntryDetailActivity.trackEvent(item.getTitle().toString(), entry.getUrl());
                    }
                }
            } catch (Exception e) {
                Timber.e("onOptionsItemSelected() error= %s", e.getMessage());
            }

            switch (item.getItemId()) {
                case R.id.menu_toggle_favorite:
                    if (entry != null) {
                        // The options menu is rebuilt only when a row was updated, so a failed
                        // update leaves the favorite state shown as it was.
                        int updateResult = dh.updateEntryFavoriteById(entry.getId(), !entry.isFavorite());
                        if (updateResult > 0) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                    ret = true;
                    break;
                case R.id.menu_share:
                    if (entry != null) {
                        AppUtils.share(getActivity(), entry.getTitle(), entry.getUrl());
                    }
                    ret = true;
                    break;
                case R.id.menu_open_in_browser:
                    if (entry != null) {
                        AppUtils.chromeCustomTabs(getActivity(), entry.getUrl());
                    }
                    ret = true;
                    break;
                case R.id.menu_refresh:
                    // Redraws the cached HTML; it does not query the database again.
                    reloadEntryDetail();
                    ret = true;
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The cursor is closed here and not in onDetach, so WebView callbacks that run before
            // destruction can still read it.
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        } catch (Exception e) {
            Timber.e("onDestroy error= %s", e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            if (mWebView != null) {
                // The blank page and the cleared clients stop further loading and callbacks before
                // destroy; nulling the field afterwards makes reloadEntryDetail skip its work.
                mWebView.loadUrl("about:blank");
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
            Timber.e("onDetach error= %s", e.getMessage());
        }
    }

    /**
     * The id restored in onCreateView; it stays zero if read before that runs without arguments.
     */
    public int getEntryId() {
        return mEntryId;
    }

    /**
     * Only the protocol and host of the entry URL serve as the base, so path and query are dropped
     * and relative links and images in the content resolve against the site root. If the URL
     * cannot be parsed, the base stays null and the page still loads.
     */
    private void displayEntryDetail(String url, String data) {
        String host = null;
        try {
            // Try to extract base url if possible
            URL mUrl = new URL(url);
            host = mUrl.getProtocol() + "://" + mUrl.getHost();
        } catch (Exception e) {
            Timber.e("displayEntryDetail(0) error= %s", e.getMessage());
        }

        try {
            // Load the generated HTML with the entry's base url as UTF-8
            mWebView.loadDataWithBaseURL(host, data, MyWebViewClient.MIME_TYPE, MyWebViewClient.ENCODING, null);
        } catch (Exception e) {
            Timber.e("displayEntryDetail() error= %s", e.getMessage());
        }
    }

    /**
     * The page is redrawn only when the WebView exists, the cursor is open, and both the stored
     * URL and the cached HTML are non-empty; otherwise nothing happens.
     */
    public void reloadEntryDetail() {
        try {
            String entryUrl = "";
            if (mWebView != null && mCursor != null && !mCursor.isClosed()) {
                entryUrl = mCursor.getString(mCursor.getColumnIndex("url"));
                if (!TextUtils.isEmpty(entryUrl) && !TextUtils.isEmpty(mData)) {
                    displayEntryDetail(entryUrl, mData);
                }
            }
        } catch (Exception e) {
            Timber.e("displayEntryDetail() error= %s", e.getMessage());
        }
    }

    /**
     * Records the URL and the name guessed from the content disposition and MIME type before
     * starting, so downloadFile(boolean) can act on the same file later; the name is stored even
     * when the URL is empty.
     */
    private final DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            mFilenameToDownload = filename;
            mUrlToDownload = url;

            if (!TextUtils.isEmpty(url)) {
                AppUtils.downloadFile(getActivity(), url, filename);
            }
        }
    };

    /**
     * Tracks load progress on the bar and hides it at 100, showing it again at any lower value, so
     * a reload brings it back.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            try {
                mProgressBar.setProgress(progress);

                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Timber.e("onProgressChanged() error= %s", e.getMessage());
            }
        }

    }

    private class MyWebViewClient extends WebViewClient {
        public static final String MIME_TYPE = "text/html";
        public static final String ENCODING = "utf-8";

        /**
         * The host starts as the whole URL, so a URL that java.net.URL rejects, such as one with
         * the "vnd.youtube:" scheme, is matched against its full text. Every path returns true, so
         * the WebView never navigates away from the generated page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = url;
            URL mUrl;

            try {
                mUrl = new URL(url);
                host = mUrl.getHost();
            } catch (Exception e) {
                Timber.e("shouldOverrideUrlLoading() error= %s, url= %s", e.getMessage(), url);
            }

            if (host.contains("youtube.com") || host.contains("youtu.be") || url.startsWith("vnd.youtube:")) {
                String videoId = FeedParserHelper.getYoutubeVideoId(url);
                // For the "vnd.youtube:" scheme, the id is whatever follows the prefix, replacing
                // any id the helper found.
                if (url.startsWith("vnd.youtube:")) {
                    videoId = url.replace("vnd.youtube:", "");
                }

                // Only an id of exactly 11 characters after trimming goes to the in-app player;
                // other video-site links open in the custom tab.
                if (!TextUtils.isEmpty(videoId) && videoId.trim().length() == 11) {
                    try {
                        if (mCursor != null && !mCursor.isClosed()) {
                            String postUrl = mCursor.getString(mCursor.getColumnIndex("url"));
                            String videoUrl = String.format("https://youtu.be/%s", videoId);
                            String label = String.format("Post:%s ~ Video:%s", postUrl, videoUrl);

                            MyApplication.getInstance().trackEvent(
                                    EventCategory.EntryDetail.name(),
                                    EventAction.onPlay.name(), label);
                        }
                    } catch (Exception e) {
                        Timber.e("shouldOverrideUrlLoading(0) error= %s", e.getMessage());
                    }

                    // YouTube links with a valid video id are played in-app
                    AppUtils.inAppYouTube(getActivity(), videoId);
                } else {
                    openInAppBrowser(url);
                }

                return true;
            } else {
                try {
                    if (mCursor != null && !mCursor.isClosed()) {
                        String postTitle = mCursor.getString(mCursor.getColumnIndex("title"));
                        String postUrl = mCursor.getString(mCursor.getColumnIndex("url"));
                        String label = String.format("%s ~ %s", postTitle, postUrl);

                        // The open-in-browser event is sent only when the clicked link is the
                        // entry's own URL.
                        if (url.equals(postUrl)) {
                            EntryDetailActivity.trackEvent(getString(R.string.open_in_browser), label);
                        }
                    }
                } catch (Exception e) {
                    Timber.e("shouldOverrideUrlLoading(2) error= %s", e.getMessage());
                }

                openInAppBrowser(url);
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (url.contains("youtube.com")) {
                try {
                    String decodedURL = URLDecoder.decode(url, "utf-8");
                    if (decodedURL.contains("youtube.com/get_video_info")) {
                        // The id is the text between "video_id=" and the next "&" of the decoded
                        // request URL.
                        int idPos = decodedURL.indexOf("video_id=") + "video_id=".length();
                        String videoId = decodedURL.substring(idPos, decodedURL.indexOf("&", idPos));
                        if (!TextUtils.isEmpty(videoId) && videoId.trim().length() == 11) {
                            try {
                                if (mCursor != null && !mCursor.isClosed()) {
                                    String postUrl = mCursor.getString(mCursor.getColumnIndex("url"));
                                    String videoUrl = String.format("https://youtu.be/%s", videoId);
                                    String label = String.format("Post:%s ~ Video:%s", postUrl, videoUrl);

                                    MyApplication.getInstance().trackEvent(
                                            EventCategory.EntryDetail.name(),
                                            EventAction.onPlay.name(), label);
                                }
                            } catch (Exception e) {
                                Timber.e("onLoadResource(0) error= %s", e.getMessage());
                            }

                            // The page is redrawn from cached HTML before playback moves to the
                            // in-app player.
                            reloadEntryDetail();
                            AppUtils.inAppYouTube(getActivity(), videoId);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while decoding or cutting out the id redraws the page and opens
                    // the raw resource URL in the custom tab.
                    reloadEntryDetail();
                    openInAppBrowser(url);
                    Timber.e("onLoadResource(1) error=%s", e.getMessage());
                }
            } else if (url.contains("vimeo.com")) {
                try {
                    String decodedURL = URLDecoder.decode(url, "utf-8");
                    // Only decoded player URLs that contain "outro" are acted on; the id is the
                    // text between "video/" and the next "/", and it must be all digits before the
                    // page is redrawn and the video page opened.
                    if (decodedURL.contains("player.vimeo.com/v2/video/") && decodedURL.contains("outro")) {
                        int idPos = decodedURL.indexOf("video/") + "video/".length();
                        String videoId = decodedURL.substring(idPos, decodedURL.indexOf("/", idPos));
                        if (StringUtil.isNumeric(videoId)) {
                            String vimeoURL = "http://vimeo.com/" + videoId;

                            reloadEntryDetail();
                            openInAppBrowser(vimeoURL);
                        }
                    }
                } catch (Exception e) {
                    reloadEntryDetail();
                    openInAppBrowser(url);
                    Timber.e("onLoadResource(2) error=%s", e.getMessage());
                }
            }

            // The superclass is called for every resource, whether or not it was matched above.
            super.onLoadResource(view, url);
        }
    }

    /**
     * Acts on the last stored download: when allowed is true it repeats the download to the stored
     * file name, and when false it opens the same URL in the custom tab. With no stored URL it
     * does nothing.
     */
    public void downloadFile(boolean allowed) {
        if (allowed) {
            if (!TextUtils.isEmpty(mUrlToDownload)) {
                AppUtils.downloadFile(getActivity(), mUrlToDownload, mFilenameToDownload);
            }
        } else {
            // Without permission, fall back to opening the file url in the browser
            if (!TextUtils.isEmpty(mUrlToDownload)) {
                openInAppBrowser(mUrlToDownload);
            }
        }
    }

    /**
     * Every external link in this fragment ends here, so all of them open in a custom tab and not
     * inside the WebView.
     */
    private void openInAppBrowser(String url) {
        AppUtils.chromeCustomTabs(getActivity(), url);
    }
}
