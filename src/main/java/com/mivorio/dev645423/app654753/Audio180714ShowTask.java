package com.mivorio.dev645423.app654753;

final class Audio180714ShowTask implements Runnable {

    private final Audio180714   activity;
    private final AudioItem     item;

    Audio180714ShowTask(Audio180714 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }

}
