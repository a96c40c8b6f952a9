/*
 * Links a Downloader to an Audio180714 screen for one AudioItem. A finished download is handed to
 * the activity's track-info dialog together with that item, and a failing stream's uri is recorded
 * on the activity as lastBadStream.
 */
package com.mivorio.dev645423.app654753;

final class Audio180714DownloadListener implements Downloader.DownloadListener {

    private final Audio180714   activity;
    private final AudioItem     item;

    Audio180714DownloadListener(Audio180714 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(FetchResult result) {
        activity.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onDownloadStatus(String uri, int status) {
        // Only STATUS_BAD_PAGE and STATUS_NO_PAGE record the stream's uri; every other status is
        // ignored.
        switch (status) {
            case Downloader.STATUS_BAD_PAGE:
            case Downloader.STATUS_NO_PAGE:
                activity.lastBadStream = uri;
        }
    }

}
