/*
 * Receives looked-up TrackInfo for one AudioItem and shows it in the activity's track-info dialog
 * in place of the getting-track-info dialog. Title and description always come from the item.
 * Year, artist and album come from the TrackInfo, or are blank when it is null, and shoutcast is
 * always blank.
 */
package com.mivorio.dev645423.app654753;

final class Audio180714TrackInfoListener implements TrackInfoListener {

    private final Audio180714   activity;
    private final AudioItem     item;

    Audio180714TrackInfoListener(Audio180714 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio180714.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoYear = trackInfo.year;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
        }
        else {
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.resetTrackInfoScroll();

        activity.showingTrackInfo = true;

        // Unlike Audio180714ShowTask, the dialog is prepared here after the fields have been set.
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio180714.DIALOG_TRACK_INFO);
    }

}
