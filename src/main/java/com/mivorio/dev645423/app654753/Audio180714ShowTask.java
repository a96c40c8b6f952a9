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
        activity.releasePlayer();
        activity.checkPowerManager();

        activity.fileName = item.path;
        activity.trackTitle = "";
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.description = item.description;

        activity.transcodeAndPlay();

        activity.loaded = true;

        activity.showDialog(2);
    }

}
