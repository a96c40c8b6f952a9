package com.mivorio.dev645423.app654753;

final class Audio180708$18 implements Runnable {
	final Audio180708 owner;
	final AudioItem item;

	Audio180708$18(Audio180708 audio, AudioItem audioItem) {
		super();
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fills the same fields as a null TrackInfo would, but prepareTrackInfoDialog runs here before the
		// fields are set rather than after.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.prepareTrackInfoDialog();
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = this.item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		return;
	}
}
