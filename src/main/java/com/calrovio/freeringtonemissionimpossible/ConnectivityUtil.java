/*
 * Answers from the network state at the moment of each call, with nothing cached: isAvailable
 * needs a connected active network, and canDownload also needs external storage mounted.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether the network, and the storage that downloads go to, can be used now. */
final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    static boolean isAvailable() {
        Context context = ActivityThread.currentApplication();
        // A missing application context or connectivity service gives false here rather than an
        // exception.
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static boolean canDownload() {
        return isAvailable() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
