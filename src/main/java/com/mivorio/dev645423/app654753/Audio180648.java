package com.mivorio.dev645423.app654753;

/**
 * The shortest audio screen (ShortAudioActivity): its playlist comes through
 * Audio180648_PlaylistManager, a tap plays the track through AudioService, and the context menu's
 * track info runs through Audio180648$16..$19 to dialog 2. It holds the members those pieces call.
 */
public class Audio180648 extends ShortAudioActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The stream whose status page failed (set by Audio180648$16); it is not looked up again. */
    volatile String lastBad7Html;

    public Audio180648() {
        super("Audio180648", Audio180648_PlaylistManager.class, R.string.Audio180648_activity_title,
                R.layout.audio_list_row_audio180648, R.array.Audio180648_track_files, R.array.Audio180648_track_titles,
                R.array.Audio180648_track_descriptions, R.array.Audio180648_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio180648_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio180648_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLastBadStream() {
        return lastBad7Html;
    }

    @Override
    Downloader.DownloadListener newStreamStatusPiece(AudioItem item) {
        return new Audio180648$16(this, item);
    }

    @Override
    TrackInfoListener newTagsPiece(AudioItem item) {
        return new Audio180648$17(this, item);
    }

    @Override
    Runnable newTitleOnlyPiece(AudioItem item) {
        return new Audio180648$18(this, item);
    }

    @Override
    Runnable newErrorPiece() {
        return new Audio180648$19(this);
    }

    @Override
    void refreshDialogViews() {
        refreshTrackInfoViews();
    }

    @Override
    void setStreamStatus(String title, String status) {
        if (title != null)
            trackInfoTitle = title;
        trackInfoShoutcast = status;
    }

    void resetTrackInfo() {
        resetLookup();
    }

    /** Puts the trackInfo* fields into the dialog's views; an empty row is hidden. */
    void refreshTrackInfoViews() {
        showTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    void prepareTrackInfoDialog() {
        removeTrackInfoDialog();
    }
}
