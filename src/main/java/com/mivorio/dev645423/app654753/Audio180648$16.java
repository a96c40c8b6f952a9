package com.mivorio.dev645423.app654753;

final class Audio180648$16 implements Downloader.DownloadListener {
    final Audio180648 this$0;
    final AudioItem val$a;

    Audio180648$16(Audio180648 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public void onDownloaded(FetchResult result) {
        this.this$0.showTrackInfo(this.val$a, result);
    }

    @Override
    public void onDownloadStatus(String response, int code) {
        // Only error codes -3 and -1 keep the response text; every other code is ignored.
        switch(code) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = response;
            default:
        }
    }
}
