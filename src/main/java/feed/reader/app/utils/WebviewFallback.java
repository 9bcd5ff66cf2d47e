package feed.reader.app.utils;

import android.app.Activity;
import android.net.Uri;

/**
 * A fallback that opens the external browser when Custom Tabs is not available.
 */
public class WebviewFallback implements CustomTabsUtils.CustomTabFallback {
    @Override
    public void openUri(Activity activity, Uri uri) {
        // The uri must be non-null, and it is passed on as its string form.
        AppUtils.openExternalBrowser(activity, uri.toString());
    }
}
