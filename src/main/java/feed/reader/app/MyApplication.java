package feed.reader.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import feed.reader.app.utils.PrefUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Application class: holds the instance, the typeface cache and the selected entry id, plants the
 * log tree and starts the remote config.
 */
public class MyApplication extends Application {
    private static MyApplication mInstance;
    private static final Map<String, Typeface> sTypefaceCache = new HashMap<>();

    /**
     * Entry id picked on the detail screen of category 1, taken and reset by the entry list.
     */
    public int mSelectedEntryId;

    public static MyApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // The tree is planted once per process.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        // MainActivity.onResume clears this flag before running the app rater, so it is set again
        // on each launch and the rater counts launches across starts.
        PrefUtils.setIsPopupAppRater(true);

        new RemoteConfig().googleTagManager(this);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * No analytics service here: events are logged.
     */
    public void trackEvent(String category, String action, String label) {
        Timber.d("trackEvent() category= %s, action= %s, label= %s", category, action, label);
    }

    public void trackScreenView(String screenName) {
        Timber.d("trackScreenView() screenName= %s", screenName);
    }

    /**
     * Loads a typeface from the assets once and returns the cached one afterwards.
     */
    public static Typeface getOrCreateTypeface(Context context, String assetPath) {
        synchronized (sTypefaceCache) {
            Typeface typeface = sTypefaceCache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                sTypefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
