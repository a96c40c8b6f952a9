package com.mivorio.dev645423.app654753;

/**
 * What a playlist and the expander that builds it both carry: the id and name, the play modes,
 * the owning screen and the metadata the playlist managers copy from the base list into the
 * expanded one. The expander's build copies it all at once.
 */
abstract class PlaylistInfo {

    public String id;
    public String name;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
    public String activityClassName;

    public String album;
    public String artist;
    public String year;
    public String genre;
    public String imageUrl;
    public String title;
    public String description;
    public String artworkUrl;
    public String author;
    public String copyright;
    public int thumbnailRes;
    public int audioTypeRes;
    public String durationUnits;
    public int keywordRes;
    public long createdAt;
    public String sourceFile;
    public long updatedAt;
    public int version;
    public String dataLocation;
    public String dataLocationLow;
    public String config;

    void copyInfo(PlaylistInfo from) {
        id = from.id;
        name = from.name;
        repeatMode = from.repeatMode;
        order = from.order;
        activityClassName = from.activityClassName;
        album = from.album;
        artist = from.artist;
        year = from.year;
        genre = from.genre;
        imageUrl = from.imageUrl;
        title = from.title;
        description = from.description;
        artworkUrl = from.artworkUrl;
        author = from.author;
        copyright = from.copyright;
        thumbnailRes = from.thumbnailRes;
        audioTypeRes = from.audioTypeRes;
        durationUnits = from.durationUnits;
        keywordRes = from.keywordRes;
        createdAt = from.createdAt;
        sourceFile = from.sourceFile;
        updatedAt = from.updatedAt;
        version = from.version;
        dataLocation = from.dataLocation;
        dataLocationLow = from.dataLocationLow;
        config = from.config;
    }
}
