/*
 * Runs when a track-info lookup for one AudioItem ends. It fills the activity's trackInfo* fields
 * and shows DIALOG_SHOW_TRACK_INFO. Title and description always come from the item; artist, album
 * and year come only from a non-null TrackInfo.
 */
package com.mivorio.dev645423.app654753;

final class Audio180671TrackInfoListener implements TrackInfoListener {
    private final Audio180671 activity;
    private final AudioItem item;

    Audio180671TrackInfoListener(Audio180671 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The loading dialog is removed before the track-info dialog is shown.
        activity.removeDialog(Audio180671.DIALOG_LOADING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo means the tags could not be read, so the three tag fields become empty
        // strings instead of keeping a previous track's values.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio180671.DIALOG_SHOW_TRACK_INFO);
    }
}
