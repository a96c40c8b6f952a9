package com.mivorio.dev645423.app654753;

/**
 * The tags of an asset or remote track, as AssetTrackInfoTask and RemoteTrackInfoTask read them.
 * A missing tag is "".
 */
class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
