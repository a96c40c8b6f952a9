package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * When the audio cache may be used. The storage checks read the state of the external storage
 * that holds the cache folder; the app has no settings screen for caching, so the caching
 * settings are on.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** The cache folder can be written: the external storage is mounted read-write. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be read: the external storage is mounted, read-write or read-only. */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** The system has a connected network, as the connectivity service of the app's context tells. */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) MivorioApplication.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
