package com.mivorio.dev645423.app654753;

import android.text.Html;

/**
 * The status of a SHOUTcast stream, from the seven values of its server's /7.html page: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
final class FetchResult {

    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    FetchResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "no result"; callers compare with it by identity. */
    static FetchResult empty() {
        return EMPTY;
    }

    /** The song title, "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page, for example
     * {@code <html><body>12,1,40,100,11,128,Artist - Song</body></html>}; null when it does not
     * hold the seven values. The song title may itself contain commas.
     */
    static FetchResult parse(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length != 7)
            return null;
        try {
            return new FetchResult(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
