package com.mivorio.dev645423.app654753;

/**
 * Hears every change of an entry's CacheState in a CacheStore.
 */
public interface CacheListener {
    void onStateChanged(String uriString, CacheItem.CacheState cacheState);
}
