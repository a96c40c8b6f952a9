package com.mivorio.dev645423.app654753;

/**
 * The shortest audio screen (ShortAudioActivity): its playlist comes through
 * Audio180689_PlaylistManager, a tap plays the track through AudioService, and the context menu's
 * track info runs through Audio180689$16..$19 to dialog 2. It holds the members those pieces call.
 */
public class Audio180689 extends ShortAudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /** The stream whose status page failed (set by Audio180689$16); it is not looked up again. */
    volatile String lastHtml;

    public Audio180689() {
        super("Audio180689", Audio180689_PlaylistManager.class, R.string.Audio180689_activity_title,
                R.layout.audio_list_row_audio180689, R.array.Audio180689_track_files, R.array.Audio180689_track_titles,
                R.array.Audio180689_track_descriptions, R.array.Audio180689_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio180689_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio180689_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLastBadStream() {
        return lastHtml;
    }

    @Override
    Downloader.DownloadListener newStreamStatusPiece(AudioItem item) {
        return new Audio180689$16(this, item);
    }

    @Override
    TrackInfoListener newTagsPiece(AudioItem item) {
        return new Audio180689$17(this, item);
    }

    @Override
    Runnable newTitleOnlyPiece(AudioItem item) {
        return new Audio180689$18(this, item);
    }

    @Override
    Runnable newErrorPiece() {
        return new Audio180689$19(this);
    }

    @Override
    void refreshDialogViews() {
        updateTrackInfoState();
    }

    @Override
    void setStreamStatus(String title, String status) {
        if (title != null)
            trackTitle = title;
        trackShoutcast = status;
    }

    void clearTrackInfo() {
        resetLookup();
    }

    /** Puts the track* fields into the dialog's views; an empty row is hidden. */
    void updateTrackInfoState() {
        showTrackInfoViews(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }

    void updateDialog() {
        removeTrackInfoDialog();
    }
}
