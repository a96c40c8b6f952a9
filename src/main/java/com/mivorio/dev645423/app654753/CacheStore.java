package com.mivorio.dev645423.app654753;

/**
 * The audio cache, keyed by track URI. The setters create an entry for a URI that has none.
 */
public interface CacheStore {

    CacheItem getItem(String uriString);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uriString, int progress);

    void setState(String uriString, int progress, CacheItem.CacheState cacheState);

    void setState(String uriString, CacheItem.CacheState cacheState);

    void setPath(String uriString, String path);

    void setCached(String uriString, boolean cached);

    void setPosition(String uriString, int position);

    boolean contains(String uriString);

    boolean isCached(String uriString);

    CacheItem.CacheState getState(String uriString);

    String getPath(String uriString);

    String getFileName(String uriString);

    String createPath(String uriString);
}
