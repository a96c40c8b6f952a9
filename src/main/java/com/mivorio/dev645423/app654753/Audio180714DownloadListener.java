package com.mivorio.dev645423.app654753;

final class Audio180714DownloadListener implements Downloader.DownloadListener {

    private final Audio180714   activity;
    private final AudioItem     item;

    Audio180714DownloadListener(Audio180714 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(FetchResult result) {
        activity.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onDownloadStatus(String error, int code) {
        // Only codes -3 and -1 record the stream's uri, falling through to the empty default;
        // every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                activity.lastBad7Html = error;
            default:
                ;
        }
    }

}
