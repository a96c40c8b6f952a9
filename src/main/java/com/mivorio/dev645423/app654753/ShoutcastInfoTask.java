package com.mivorio.dev645423.app654753;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the status of a live stream: reads /7.html from the stream's server (same scheme, host
 * and port). On success the listener gets the FetchResult; on failure it first gets the stream URI
 * with Downloader.STATUS_NO_PAGE or STATUS_BAD_PAGE, then FetchResult.empty().
 */
class ShoutcastInfoTask extends TrackInfoTask<String, FetchResult> {

    private final Downloader.DownloadListener listener;
    private String streamUri;
    private int status;

    ShoutcastInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... uris) {
        streamUri = uris[0];
        String page;
        try {
            URL stream = new URL(streamUri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // the server sends the stream itself instead of the page to a client that is no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = Downloader.STATUS_NO_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = Downloader.STATUS_NO_PAGE;
            return null;
        }

        FetchResult result = FetchResult.parse(page);
        if (result == null)
            status = Downloader.STATUS_BAD_PAGE;
        return result;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (result == null) {
            listener.onDownloadStatus(streamUri, status);
            result = FetchResult.empty();
        }
        listener.onDownloaded(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
