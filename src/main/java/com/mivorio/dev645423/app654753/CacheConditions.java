package com.mivorio.dev645423.app654753;

/**
 * The cache conditions one screen checks: storage as CachePolicy sees it, and whether queued
 * downloads may start (always, as there is no setting for it).
 */
public final class CacheConditions {

    private CacheConditions() {
    }

    public static boolean isStorageAvailable() {
        return CachePolicy.isStorageAvailable();
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
