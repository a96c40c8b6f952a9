package com.mivorio.dev645423.app654753;

final class Audio180714TrackInfoListener implements TrackInfoListener {

    private final Audio180714   activity;
    private final AudioItem     item;

    Audio180714TrackInfoListener(Audio180714 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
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

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

}
