/*
 * On a finished track-info lookup, removes dialog 3, fills the activity's info* fields from the
 * AudioItem and its tags, and shows dialog 2.
 */
package com.mivorio.dev645423.app654753;

final class Audio180708TrackInfoListener implements TrackInfoListener {
	private final Audio180708 activity;
	private final AudioItem item;

	Audio180708TrackInfoListener(Audio180708 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.resetTrackInfo();
		activity.infoTitle = item.title;
		// A null TrackInfo leaves the three tag fields empty.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.resetTrackInfoScroll();
		// showingTrackInfo is set before prepareTrackInfoDialog and before showing dialog 2.
		activity.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after every field is set, whereas Audio180708ShowTask
		// calls it before setting them.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
