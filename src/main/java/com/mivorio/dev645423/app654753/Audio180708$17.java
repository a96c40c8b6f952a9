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

		owner.resetTrackInfo();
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
		owner.infoShoutcast = "";
		owner.infoDescription = this.item.description;
		owner.refreshTrackInfoViews();
		// showingTrackInfo is set before prepareTrackInfoDialog and before showing dialog 2.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		return;
	}
}
