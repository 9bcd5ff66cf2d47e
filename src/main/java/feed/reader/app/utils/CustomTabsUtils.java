package feed.reader.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Opens a URL in a Custom Tab when an installed browser supports them, otherwise in the fallback.
 */
public class CustomTabsUtils {

    private CustomTabsUtils() {
    }

    /**
     * Called when no browser supporting Custom Tabs is installed.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                                     CustomTabFallback fallback) {
        String packageName = getPackageNameToUse(activity);

        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    /**
     * Returns the package of the first installed service that handles Custom Tabs, or null.
     */
    private static String getPackageNameToUse(Activity activity) {
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        List<ResolveInfo> resolvedList = activity.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (resolvedList != null && !resolvedList.isEmpty()) {
            return resolvedList.get(0).serviceInfo.packageName;
        }
        return null;
    }
}
