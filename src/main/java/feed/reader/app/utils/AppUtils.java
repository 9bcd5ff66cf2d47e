package feed.reader.app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.enums.Theme;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.ui.SettingsActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import timber.log.Timber;

public class AppUtils {

    private AppUtils() {
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTablet() {
        return MyApplication.getInstance().getContext().getResources()
                .getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Applies the stored theme, BLUE_GREY when none or an unknown one is stored. Must run before
     * super.onCreate. A drawer activity also gets a transparent status bar on Lollipop and later,
     * so the DrawerLayout draws under it.
     */
    public static void setAppTheme(Activity activity, boolean isDrawerActivity) {
        Theme theme = Theme.BLUE_GREY;
        try {
            theme = Theme.valueOf(PrefUtils.getAppTheme());
        } catch (Exception e) {
            Timber.e("setAppTheme() error= %s", e.getMessage());
        }
        activity.setTheme(theme.getStyle());

        if (isDrawerActivity && hasLollipop()) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Colour resource ids for the swipe refresh layouts: the spinner colours for true, the spinner
     * background for false.
     */
    public static int getSwipeRefreshColor(boolean isColorScheme) {
        return isColorScheme ? R.color.swipe_refresh_color_scheme : R.color.swipe_refresh_background;
    }

    /**
     * Colour resource id shown while an image loads or when it fails.
     */
    public static int getPlaceholderColor(boolean isDark) {
        return isDark ? R.color.placeholder_dark : R.color.placeholder_light;
    }

    /**
     * Stores the current number of unread entries.
     */
    public static void setLastUnreadEntriesCount() {
        DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
        PrefUtils.setLastUnreadEntriesCount(dh.getCountUnreadEntries(false));
    }

    /**
     * Short view count: 999 stays "999", 1234 gives "1.2K", 2500000 gives "2.5M".
     */
    public static String formatViews(long views) {
        if (views < 1000) {
            return String.valueOf(views);
        }
        final String[] suffixes = {"K", "M", "B", "T"};
        double value = views;
        int i = -1;
        // 999.95 and up would print as "1000.0", so it moves to the next unit
        while (value >= 999.95 && i < suffixes.length - 1) {
            value /= 1000;
            i++;
        }
        return String.format("%.1f%s", value, suffixes[i]);
    }

    /**
     * GETs the url and parses the body as a JSON object. Returns null on any failure, including
     * an empty url.
     */
    public static JSONObject getJSONObject(String url) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Timber.e("getJSONObject() error= %s", e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    public static void share(Activity activity, String subject, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
            Timber.e("share() error= %s", e.getMessage());
        }
    }

    public static void copyUrl(String url) {
        try {
            ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstance().getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("url", url));
        } catch (Exception e) {
            Timber.e("copyUrl() error= %s", e.getMessage());
        }
    }

    /**
     * Opens the url in a Custom Tab, or in the external browser when no browser supports them.
     */
    public static void chromeCustomTabs(Activity activity, String url) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            CustomTabsUtils.openCustomTab(activity, customTabsIntent, Uri.parse(url), new WebviewFallback());
        } catch (Exception e) {
            Timber.e("chromeCustomTabs() error= %s", e.getMessage());
        }
    }

    public static void openExternalBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Timber.e("openExternalBrowser() error= %s", e.getMessage());
        }
    }

    /**
     * Downloads the url into the public Downloads folder. On Marshmallow and later, without the
     * storage permission it is requested instead; EntryDetailActivity then calls
     * EntryDetailFragment.downloadFile(boolean) with the answer.
     */
    public static void downloadFile(Activity activity, String url, String filename) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        EntryDetailActivity.WRITE_EXTERNAL_STORAGE);
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } catch (Exception e) {
            Timber.e("downloadFile() error= %s", e.getMessage());
        }
    }

    /**
     * Plays the video in the YouTube app, or on the YouTube site when no app handles it.
     */
    public static void inAppYouTube(Activity activity, String videoId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.e("inAppYouTube() error= %s", e.getMessage());
        }
    }

    /**
     * Opens the search of the YouTube app, or the YouTube results page when the app is missing.
     */
    public static void inAppYouTubeSearch(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEARCH);
            intent.setPackage("com.google.android.youtube");
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results"));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            Timber.e("inAppYouTubeSearch() error= %s", e.getMessage());
        }
    }

    public static void openSettingsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static void onActivityEnterExit(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Tints the item's icon white for the toolbar. An item without icon is left alone.
     */
    public static void tintMenuItemIcon(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            Drawable wrapped = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(wrapped, Color.WHITE);
            item.setIcon(wrapped);
        }
    }
}
