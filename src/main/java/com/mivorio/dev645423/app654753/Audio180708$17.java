package com.mivorio.dev645423.app654753;

final class Audio180708$17 implements TrackInfoListener {
	final Audio180708 owner;
	final AudioItem item;

	Audio180708$17(Audio180708 audio, AudioItem audioItem) {
		super();
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		owner.removeDialog(3);

		Audio180708.access$5000(owner);
		owner.infoTitle = item.title;
		if (track_info != null) {
			owner.infoArtist = track_info.artist;
			owner.infoAlbum = track_info.album;
			owner.infoYear = track_info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoGenre = "";
		owner.infoDescription = this.item.description;
		Audio180708.access$4800(owner);
		// trackInfoAvailable is set before access$5200 and before showing dialog 2.
		owner.trackInfoAvailable = true;
		Audio180708.access$5200(owner);
		owner.showDialog(2);
		return;
	}
}
