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
		// Fills the same fields as a null TrackInfo would, but access$5200 runs here before the
		// fields are set rather than after.
		this.owner.removeDialog(3);
		Audio180708.access$5000(this.owner);
		Audio180708.access$5200(this.owner);
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoGenre = "";
		owner.infoDescription = this.item.description;
		Audio180708.access$4800(owner);
		owner.trackInfoAvailable = true;
		owner.showDialog(2);
		return;
	}
}
