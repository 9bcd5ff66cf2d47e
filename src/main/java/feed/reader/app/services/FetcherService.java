/*
 * Handles each fetch request on the IntentService worker thread. It reads the category and feed
 * ids, announces the start, raises the syncing flag and looks up the feed. It then downloads the
 * feed's XML, hands it to FeedParser, trims the feed's stored entries and refreshes the unread
 * count. A failure anywhere in that chain is logged and swallowed, so the syncing flag is still
 * cleared and the finish broadcast still follows.
 */
package feed.reader.app.services;

import android.app.IntentService;
import android.content.Intent;

import feed.reader.app.MyApplication;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Feed;
import feed.reader.app.parser.FeedParser;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Downloads one feed and stores its entries. SYNC_START and SYNC_FINISH are broadcast with the
 * request's i:categoryId and i:feedId; SYNC_FINISH is sent even when the download or parse fails.
 */
public class FetcherService extends IntentService {

    public static final String ACTION_FETCH_ENTRIES = "feed.reader.app.service.action.FETCH_ENTRIES";

    private static final int TIMEOUT = 30000;

    public FetcherService() {
        super("FetcherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action returns before either broadcast, so listeners see
        // neither a start nor a finish.
        if (intent == null || !ACTION_FETCH_ENTRIES.equals(intent.getAction())) {
            return;
        }

        // Missing extras read as 0, and feed 0 is passed to getFeed like any other id.
        int categoryId = intent.getIntExtra("i:categoryId", 0);
        int feedId = intent.getIntExtra("i:feedId", 0);

        sendBroadcast(new Intent("SYNC_START").putExtra("i:categoryId", categoryId).putExtra("i:feedId", feedId));
        PrefUtils.setIsSyncing(true);

        try {
            DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
            Feed feed = dh.getFeed(feedId);

            // An unknown feed downloads nothing, yet the unread count is still refreshed.
            if (feed != null) {
                String xml = download(feed.getFeedUrl());
                new FeedParser().parseXml(feedId, xml, false);
                dh.deleteExcessEntries(feedId);
            }

            AppUtils.setLastUnreadEntriesCount();
        } catch (Exception e) {
            Timber.e("onHandleIntent() error= %s", e.getMessage());
        }

        PrefUtils.setIsSyncing(false);
        sendBroadcast(new Intent("SYNC_FINISH").putExtra("i:categoryId", categoryId).putExtra("i:feedId", feedId));
    }

    /**
     * Body of the url as text. The charset comes from the Content-Type header, UTF-8 when it
     * names none.
     */
    private static String download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            String charset = "UTF-8";
            String contentType = connection.getContentType();
            if (contentType != null && contentType.toLowerCase().contains("charset=")) {
                // Example: for text/xml; charset="ISO-8859-1"; x=y the code takes the rest after
                // charset=, removes the quotes, cuts at the first semicolon and trims, which gives
                // ISO-8859-1.
                charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8)
                        .replace("\"", "").split(";")[0].trim();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // An unknown charset name makes this throw, which lands in the catch of onHandleIntent
            // with nothing parsed.
            return out.toString(charset);
        } finally {
            // Runs on success and on any failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
