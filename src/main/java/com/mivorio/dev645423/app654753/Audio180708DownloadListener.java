package com.mivorio.dev645423.app654753;

final class Audio180708DownloadListener implements Downloader.DownloadListener {
	private final Audio180708 activity;
	private final AudioItem item;

	Audio180708DownloadListener(Audio180708 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(FetchResult result) {
		// Completion handling is passed on together with the item this listener was created for.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(String uri, int status) {
		// Only STATUS_NO_PAGE and STATUS_BAD_PAGE record the stream's uri in lastBadStream;
		// every other status is dropped.
		switch (status) {
		case Downloader.STATUS_NO_PAGE:
		case Downloader.STATUS_BAD_PAGE:
			activity.lastBadStream = uri;
			break;
		default:
			break;
		}
	}
}
