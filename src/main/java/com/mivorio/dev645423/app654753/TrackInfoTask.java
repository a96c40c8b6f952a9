package com.mivorio.dev645423.app654753;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups behind the "getting track info" dialog. Each lookup runs off the
 * main thread and calls its listener from onPostExecute, on the main thread. A task stopped with
 * cancel(boolean) calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the title, artist, album and year tags from a retriever whose data source is set, then
     * releases it. A missing tag reads as "".
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            return new TrackInfo(
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
