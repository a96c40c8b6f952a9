package com.mivorio.dev645423.app654753;

import android.widget.Toast;

/**
 * The shortest audio screen (ShortAudioActivity): its playlist comes through
 * Audio180648_PlaylistManager, a tap plays the track through AudioService, and the context menu's
 * track info runs through its download listener, track-info listener, show task and error task to
 * DIALOG_TRACK_INFO. It holds the trackInfo* fields they fill.
 */
public class Audio180648 extends ShortAudioActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The stream whose status page failed (set by its download listener); it is not looked up again. */
    volatile String lastBadStream;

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
        return lastBadStream;
    }

    @Override
    Downloader.DownloadListener newDownloadListener(final AudioItem item) {
        return new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(FetchResult result) {
                showTrackInfo(item, result);
            }

            @Override
            public void onDownloadStatus(String uri, int status) {
                // Only STATUS_BAD_PAGE and STATUS_NO_PAGE keep the uri; every other status is ignored.
                switch (status) {
                    case Downloader.STATUS_BAD_PAGE:
                    case Downloader.STATUS_NO_PAGE:
                        lastBadStream = uri;
                }
            }
        };
    }

    @Override
    TrackInfoListener newTrackInfoListener(final AudioItem item) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetLookup();
                trackInfoTitle = item.title;
                // A null info still opens the dialog, with artist, album and year blank.
                if (info != null) {
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                } else {
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                }

                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                refreshDialogViews();
                showingTrackInfo = true;
                // The old dialog is removed only after the fields are filled and the views refreshed.
                removeTrackInfoDialog();
                showDialog(DIALOG_TRACK_INFO);
            }
        };
    }

    @Override
    Runnable newShowTask(final AudioItem item) {
        return new Runnable() {
            @Override
            public void run() {
                // The dialog always gets only the item's title and description; artist, album, year and
                // shoutcast stay blank.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetLookup();
                removeTrackInfoDialog();
                trackInfoTitle = item.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                refreshDialogViews();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        };
    }

    @Override
    Runnable newErrorTask() {
        return new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Closes DIALOG_GETTING_TRACK_INFO first.
                Toast.makeText(Audio180648.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }

    /** Puts the trackInfo* fields into the dialog's views; an empty row is hidden. */
    @Override
    void refreshDialogViews() {
        showTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    @Override
    void setStreamStatus(String title, String status) {
        if (title != null)
            trackInfoTitle = title;
        trackInfoShoutcast = status;
    }
}
