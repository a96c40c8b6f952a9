/*
 * Runnable that replaces the getting-track-info dialog with the track-info dialog filled from the
 * item alone. Title and description come from the AudioItem, and year, artist, album and shoutcast
 * are blanked. The fields are set after prepareTrackInfoDialog and before showDialog.
 */
package com.mivorio.dev645423.app654753;

final class Audio180714ShowTask implements Runnable {

    private final Audio180714   activity;
    private final AudioItem     item;

    Audio180714ShowTask(Audio180714 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio180714.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.resetTrackInfoScroll();

        // The flag is set before showDialog so the activity knows track info is on screen.
        activity.showingTrackInfo = true;

        activity.showDialog(Audio180714.DIALOG_TRACK_INFO);
    }

}
