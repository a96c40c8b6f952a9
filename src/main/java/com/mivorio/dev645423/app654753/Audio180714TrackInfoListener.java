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
        activity.releasePlayer();

        activity.fileName = item.path;

        if (trackInfo != null) {
            activity.trackTitle = trackInfo.title;
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
        }
        else {
            activity.trackTitle = "";
            activity.artist = "";
            activity.album = "";
        }

        activity.genre = "";
        activity.description = item.description;

        activity.transcodeAndPlay();

        activity.loaded = true;

        activity.checkPowerManager();
        activity.showDialog(2);
    }

}
