package com.mivorio.dev645423.app654753;

/**
 * One entry of the audio cache: where the downloaded copy of a URI lives, whether it is complete
 * (cached), its cache or playback state, the download progress and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    public String path = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
