package com.mivorio.dev645423.app654753;

final class Audio180671DownloadListener implements Downloader.DownloadListener {
    private final Audio180671 activity;
    private final AudioItem item;

    Audio180671DownloadListener(Audio180671 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onDownloaded(FetchResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public void onDownloadStatus(String uri, int status) {
        // Only a bad or missing status page records the stream's uri; every other status is
        // ignored.
        switch(status) {
            case Downloader.STATUS_BAD_PAGE:
            case Downloader.STATUS_NO_PAGE:
                activity.lastBadStream = uri;
        }
    }
}
