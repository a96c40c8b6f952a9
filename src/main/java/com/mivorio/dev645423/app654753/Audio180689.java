package com.mivorio.dev645423.app654753;

import android.widget.Toast;

/**
 * The shortest audio screen (ShortAudioActivity): its playlist comes through
 * Audio180689_PlaylistManager, a tap plays the track through AudioService, and the context menu's
 * track info runs through its download listener, track-info listener, show task and error task to
 * DIALOG_TRACK_INFO. It holds the track* fields they fill.
 */
public class Audio180689 extends ShortAudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /** The stream whose status page failed (set by its download listener); it is not looked up again. */
    volatile String lastBadStream;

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
        return lastBadStream;
    }

    /**
     * Download listener for one AudioItem. It passes the result to showTrackInfo and records the URL
     * for some status values.
     */
    @Override
    Downloader.DownloadListener newDownloadListener(final AudioItem item) {
        return new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(FetchResult downloadResult) {
                showTrackInfo(item, downloadResult);
            }

            @Override
            public void onDownloadStatus(String uri, int status) {
                // Statuses STATUS_NO_PAGE and STATUS_BAD_PAGE both store the URL in lastBadStream. All
                // other values are ignored.
                switch (status) {
                    case Downloader.STATUS_NO_PAGE:
                    case Downloader.STATUS_BAD_PAGE:
                        lastBadStream = uri;
                }
            }
        };
    }

    @Override
    TrackInfoListener newTrackInfoListener(final AudioItem item) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                // DIALOG_GETTING_TRACK_INFO is removed before the fields are filled and DIALOG_TRACK_INFO
                // is shown. A null trackInfo blanks the artist, album and year so that earlier values are
                // not shown.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetLookup();
                trackTitle = item.title;
                if (trackInfo != null) {
                    trackArtist = trackInfo.artist;
                    trackAlbum = trackInfo.album;
                    trackYear = trackInfo.year;
                } else {
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                }
                trackShoutcast = "";
                trackDescription = item.description;
                refreshDialogViews();
                showingTrackInfo = true;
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
                // Shows the item's own title and description, with artist, album, year and shoutcast left
                // blank.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetLookup();
                removeTrackInfoDialog();
                trackTitle = item.title;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackShoutcast = "";
                trackDescription = item.description;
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
                // DIALOG_GETTING_TRACK_INFO is removed before the message is shown.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(Audio180689.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }

    /** Puts the track* fields into the dialog's views; an empty row is hidden. */
    @Override
    void refreshDialogViews() {
        showTrackInfoViews(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }

    @Override
    void setStreamStatus(String title, String status) {
        if (title != null)
            trackTitle = title;
        trackShoutcast = status;
    }
}
