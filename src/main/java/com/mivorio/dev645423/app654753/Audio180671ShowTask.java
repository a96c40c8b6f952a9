/*
 * Opens DIALOG_SHOW_TRACK_INFO for an Audio180671 item from the item alone, with no TrackInfo
 * involved, after closing DIALOG_LOADING_TRACK_INFO and resetting the screen's track-info state.
 */
package com.mivorio.dev645423.app654753;

final class Audio180671ShowTask implements Runnable {
    private final Audio180671 activity;
    private final AudioItem item;

    Audio180671ShowTask(Audio180671 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // The dialog always gets only the item's title and description; artist, album, year and
        // shoutcast stay blank.
        activity.removeDialog(Audio180671.DIALOG_LOADING_TRACK_INFO);
        activity.resetTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are set, whereas
        // Audio180671TrackInfoListener calls it after filling them.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is already true by the time showDialog opens the dialog.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio180671.DIALOG_SHOW_TRACK_INFO);
    }
}
