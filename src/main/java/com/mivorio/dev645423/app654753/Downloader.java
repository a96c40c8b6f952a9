package com.mivorio.dev645423.app654753;

/**
 * Holds the callback of the stream-status lookup (ShoutcastInfoTask) and the status codes it
 * reports.
 */
final class Downloader {

    /** No status page: the server could not be reached or answered with an HTTP error. */
    static final int STATUS_NO_PAGE = -1;
    /** The server answered with a page that is not the status line. */
    static final int STATUS_BAD_PAGE = -3;

    private Downloader() {
    }

    interface DownloadListener {
        /** The stream status; FetchResult.empty() when the lookup failed. */
        void onDownloaded(FetchResult result);

        /** Before a failed lookup's result: the stream URI that was looked up and the status. */
        void onDownloadStatus(String uri, int status);
    }
}
