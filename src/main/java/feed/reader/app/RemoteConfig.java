/*
 * Pulls app settings from a Google Tag Manager container and writes any that differ into the local
 * feed database row and the preferences. googleTagManager starts loading the container, preferring
 * a saved or downloaded version over the bundled default, and waits up to ten seconds for the
 * callback. On success the holder is kept in ContainerHolderSingleton, getRemoteConfig reads nine
 * keys into mValue, and compareRemoteAndLocalValues writes each one according to its index. Only
 * after that is a container refresh requested. A failed load changes nothing.
 */
package feed.reader.app;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Feed;
import feed.reader.app.utils.PrefUtils;

import java.util.concurrent.TimeUnit;

public class RemoteConfig {
    private static final String CONTAINER_ID = "GTM-XXXXXX";
    private static final long CONTAINER_OPENING_TIMEOUT = 10L;
    /**
     * Slots by index: 0 to 2 hold the feed title, site URL and feed URL; 3 and 4 hold ad unit ids;
     * 5 holds a number as text; 6 to 8 hold booleans as text. compareRemoteAndLocalValues switches
     * on these same indices, so the order must stay in step with it.
     */
    final String[] mValue = new String[9];

    public void googleTagManager(final Context context) {
        PendingResult<ContainerHolder> pending = TagManager
                .getInstance(context)
                .loadContainerPreferNonDefault(CONTAINER_ID,
                        R.raw.defaultcontainer_json);

        ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // When loading fails or the timeout expires, the status is not a success, so
                // neither the singleton nor any local value is touched.
                if (containerHolder.getStatus().isSuccess()) {
                    ContainerHolderSingleton.setContainerHolder(containerHolder);
                    getRemoteConfig();
                    // Runs after the values are applied, so the current container is read before
                    // it is asked to fetch a newer one.
                    refreshContainerHolder();
                }
            }
        };
        pending.setResultCallback(callback, CONTAINER_OPENING_TIMEOUT, TimeUnit.SECONDS);
    }

    private void getRemoteConfig() {
        Container container = ContainerHolderSingleton.getContainerHolder().getContainer();
        if (container != null) {
            mValue[0] = container.getString("title");
            mValue[1] = container.getString("url");
            mValue[2] = container.getString("feedUrl");

            mValue[3] = container.getString("devBannerId");
            mValue[4] = container.getString("devInterstitialId");

            // String.valueOf on a long or boolean never yields an empty string, so slots 5 to 8
            // always pass the emptiness check below. Empty strings in slots 0 to 4 are skipped and
            // leave the local values as they are.
            mValue[5] = String.valueOf(container.getLong("clientPercentage"));

            mValue[6] = String.valueOf(container.getBoolean("isShowInterstitialEL"));
            mValue[7] = String.valueOf(container.getBoolean("isShowInterstitialYT"));
            mValue[8] = String.valueOf(container.getBoolean("isShowInterstitialYTS"));

            // Only the feed row with id 1 is synced; if it is missing, feed is null and cases 0 to
            // 2 stop without writing.
            Feed feed = DatabaseHelper.getInstance(
                    MyApplication.getInstance().getContext()).getFeed(1);

            for (int i = 0; i < mValue.length; i++) {
                if (!TextUtils.isEmpty(mValue[i])) {
                    compareRemoteAndLocalValues(i, feed);
                }
            }
        }
    }

    private void compareRemoteAndLocalValues(int i, Feed feed) {
        // Trimming means remote values with surrounding spaces, e.g. " News ", are compared and
        // stored as "News".
        String vRemote = mValue[i].trim();
        DatabaseHelper dh;
        SQLiteStatement stmt;
        switch (i) {
            case 0:
                debugKey("remoteGetTitle", vRemote);
                if (feed == null) return;
                if (!feed.getTitle().equals(vRemote)) {
                    dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
                    // Placeholders are bound by 1-based position: 1 is the new value and 2 is the
                    // row id, so only that one row changes.
                    stmt = dh.getDatabase().compileStatement("UPDATE feed SET title = ? WHERE _id = ?");
                    stmt.bindString(1, vRemote);
                    stmt.bindLong(2, feed.getId());
                    stmt.execute();
                    stmt.close();
                }
                break;

            case 1:
                debugKey("remoteGetSiteUrl", vRemote);
                if (feed == null) return;
                // Comparing from the remote side means a null local site link counts as different
                // and is overwritten.
                if (!vRemote.equals(feed.getSiteLink())) {
                    dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
                    stmt = dh.getDatabase().compileStatement("UPDATE feed SET site_url = ? WHERE _id = ?");
                    stmt.bindString(1, vRemote);
                    stmt.bindLong(2, feed.getId());
                    stmt.execute();
                    stmt.close();
                }
                break;

            case 2:
                debugKey("remoteGetFeedUrl", vRemote);
                if (feed == null) return;
                if (!vRemote.equals(feed.getFeedUrl())) {
                    dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
                    stmt = dh.getDatabase().compileStatement("UPDATE feed SET url = ? WHERE _id = ?");
                    stmt.bindString(1, vRemote);
                    stmt.bindLong(2, feed.getId());
                    stmt.execute();
                    stmt.close();
                }
                break;

            case 3:
                debugKey("remoteGetDeveloperBannerIdId", vRemote);
                if (!PrefUtils.getDeveloperBannerId().equals(vRemote)) {
                    PrefUtils.setDeveloperBannerId(vRemote);
                }
                break;

            case 4:
                debugKey("remoteGetDeveloperInterstitialId", vRemote);
                if (!PrefUtils.getDeveloperInterstitialId().equals(vRemote)) {
                    PrefUtils.setDeveloperInterstitialId(vRemote);
                }
                break;

            case 5:
                // Slot 5 came from a long, so it must fit in an int: Integer.parseInt throws
                // NumberFormatException for a value beyond int range, e.g. 3000000000.
                debugKey("remoteGetRevenueShareClientPercentage", Integer.parseInt(vRemote));
                if (PrefUtils.getRevenueShareClientPercentage() != Integer.parseInt(vRemote)) {
                    PrefUtils.setRevenueShareClientPercentage(Integer.parseInt(vRemote));
                }
                break;

            case 6:
                // parseBoolean gives true only for "true" in any letter case; anything else, e.g.
                // "yes", reads as false.
                boolean remoteShowInterstitialEL = Boolean.parseBoolean(vRemote);
                debugKey("remoteShowInterstitialEL", remoteShowInterstitialEL);
                if (PrefUtils.isShowInterstitialEntryList() != remoteShowInterstitialEL) {
                    PrefUtils.setShowInterstitialEntryList(remoteShowInterstitialEL);
                }
                break;

            case 7:
                boolean remoteShowInterstitialYT = Boolean.parseBoolean(vRemote);
                debugKey("remoteShowInterstitialYT", remoteShowInterstitialYT);
                if (PrefUtils.isShowInterstitialYouTube() != remoteShowInterstitialYT) {
                    PrefUtils.setShowInterstitialYouTube(remoteShowInterstitialYT);
                }
                break;

            case 8:
                boolean remoteShowInterstitialYTS = Boolean.parseBoolean(vRemote);
                debugKey("remoteShowInterstitialYTS", remoteShowInterstitialYTS);
                if (PrefUtils.isShowInterstitialYouTubeSearch() != remoteShowInterstitialYTS) {
                    PrefUtils.setShowInterstitialYouTubeSearch(remoteShowInterstitialYTS);
                }
                break;

            default:
                break;
        }
    }

    private void refreshContainerHolder() {
        try {
            // Any exception from the refresh is caught and ignored, so the callback always returns
            // normally.
            ContainerHolderSingleton.getContainerHolder().refresh();
        } catch (Exception e) {
        }
    }

    private void debugKey(String key, Object value) {
    }
}
