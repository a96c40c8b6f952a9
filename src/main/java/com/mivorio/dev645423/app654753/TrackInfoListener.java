package com.mivorio.dev645423.app654753;

/**
 * Receives the tags of an asset or remote track; info is null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
