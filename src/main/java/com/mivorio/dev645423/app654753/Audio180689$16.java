package com.mivorio.dev645423.app654753;

/**
 * Download listener for one AudioItem. It passes the result to the owner and records the URL for
 * some status values.
 */
final class Audio180689$16
	implements Downloader.DownloadListener {

	final AudioItem item;

	final Audio180689 owner;

Audio180689$16(Audio180689 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
}

@Override
public final void onDownloaded(FetchResult downloadResult) {
	owner.showTrackInfo(item, downloadResult);
}

@Override
public final void onDownloadStatus(String url, int status) {
	// Statuses -1 and -3 both store the URL in owner.lastHtml. All other values are ignored.
	switch (status) {
		case -1:
		case -3:
			owner.lastHtml = url;
	}
}
}
