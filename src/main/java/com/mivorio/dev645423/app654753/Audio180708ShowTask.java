package com.mivorio.dev645423.app654753;

final class Audio180708ShowTask implements Runnable {
	private final Audio180708 activity;
	private final AudioItem item;

	Audio180708ShowTask(Audio180708 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as a null TrackInfo would, but prepareTrackInfoDialog runs here before the
		// fields are set rather than after.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
