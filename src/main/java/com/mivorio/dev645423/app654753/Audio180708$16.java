package com.mivorio.dev645423.app654753;

final class Audio180708$16 implements Downloader.DownloadListener {
	final Audio180708 owner;
	final AudioItem item;

	Audio180708$16(Audio180708 audio, AudioItem audioItem) {
		super();
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(FetchResult result) {
		// Completion handling is passed on together with the item this listener was created for.
		this.owner.showTrackInfo(item, result);
		return;
	}

	@Override
	public final void onDownloadStatus(String message, int error_code) {
		// Only codes -1 and -3 store the message in lastHtml; every other code is
		// dropped.
		switch (error_code) {
		case -1:
		case -3:
			this.owner.lastHtml = message;
			break;
		default:
			break;
		}
		return;
	}
}
