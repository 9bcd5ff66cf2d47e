/*
 * Reports whether the device has a connected network, reading the connectivity service through the
 * application's context.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import feed.reader.app.MyApplication;

import timber.log.Timber;

public class NetworkUtils {

    /**
     * True when the active network is connected. Any error counts as not connected.
     */
    public static boolean isConnected() {
        // Starts false so that a null manager, a missing context or any exception all end as not
        // connected.
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A null active network means there is no connection at all.
            isConnected = networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            Timber.e("isConnected() error= %s", e.getMessage());
        }
        return isConnected;
    }
}
