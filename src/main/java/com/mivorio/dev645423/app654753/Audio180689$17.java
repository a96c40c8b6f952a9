package com.mivorio.dev645423.app654753;

final class Audio180689$17
	implements TrackInfoListener {

	final AudioItem item;

	final Audio180689 owner;

Audio180689$17(Audio180689 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	// Dialog 3 is removed before the fields are filled and dialog 2 is shown. A null trackInfo
	// blanks the artist, album and year so that earlier values are not shown.
	owner.removeDialog(3);
	owner.clearTrackInfo();
	owner.trackTitle = item.title;
	if (trackInfo != null) {
		owner.trackArtist		= trackInfo.artist;
		owner.trackAlbum		= trackInfo.album;
		owner.trackYear			= trackInfo.year;
	} else {
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
	}
	owner.trackShoutcast	= "";
	owner.trackDescription	= item.description;
	owner.updateTrackInfoState();
	owner.showingTrackInfo = true;
	owner.updateDialog();
	owner.showDialog(2);
}
}
