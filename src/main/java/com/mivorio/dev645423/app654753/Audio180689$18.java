package com.mivorio.dev645423.app654753;

final class Audio180689$18
	implements Runnable {

	final AudioItem item;

	final Audio180689 owner;

Audio180689$18(Audio180689 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
}

@Override
public final void run() {
	// Shows the item's own title and description, with artist, album, year and shoutcast left
	// blank.
	owner.removeDialog(3);
	owner.clearTrackInfo();
	owner.updateDialog();
	owner.trackTitle		= item.title;
	owner.trackArtist		= "";
	owner.trackAlbum		= "";
	owner.trackYear			= "";
	owner.trackShoutcast	= "";
	owner.trackDescription	= item.description;
	owner.updateTrackInfoState();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
}
}
