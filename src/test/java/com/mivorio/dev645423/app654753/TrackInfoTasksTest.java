/*
 * Tests two background tasks. ShoutcastInfoTask reads a status page from a local HTTP server and
 * reports to a Downloader.DownloadListener. AssetTrackInfoTask reads tags from an
 * AssetFileDescriptor through MediaMetadataRetriever. Each test runs a task, waits for it in
 * finish, and then checks what its listener collected.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Holds only the latest server, because serveStatusPage overwrites it; a test that serves
     * twice must stop the first server itself.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when a test served nothing, as in the asset test.
        if (server != null)
            server.stop(0);
    }

    /** Serves the given /7.html answer; returns the stream URI on that server. */
    private String serveStatusPage(final int code, final String page) throws Exception {
        server = ScreenTestHost.statusServer(code, page, new AtomicInteger(), null);
        // The task is given only this /stream URI, so it must find the status page on the same
        // host and port by itself.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to 10 seconds for the background work; a TimeoutException fails the test
        // instead of hanging it.
        task.get(10, TimeUnit.SECONDS);
        // Runs the work queued on the main looper, such as onPostExecute, so the listener calls
        // arrive before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a ShoutcastInfoTask reports. */
    private static class Recorder implements Downloader.DownloadListener {
        final List<FetchResult> results = new ArrayList<>();
        /**
         * Entries read "status uri", so a test can compare the whole list's toString in one
         * assert.
         */
        final List<String> statuses = new ArrayList<>();

        @Override
        public void onDownloaded(FetchResult result) {
            results.add(result);
        }

        @Override
        public void onDownloadStatus(String uri, int status) {
            statuses.add(status + " " + uri);
        }
    }

    private Recorder lookUp(String streamUri) throws Exception {
        Recorder recorder = new Recorder();
        ShoutcastInfoTask task = new ShoutcastInfoTask(recorder);
        task.execute(streamUri);
        finish(task);
        return recorder;
    }

    @Test
    public void streamTaskParsesStatusPage() throws Exception {
        // The body holds six numbers and then a title that contains a comma and &amp;. Expecting
        // "Artist & Band - Song, Live" means the parser keeps everything after the sixth comma and
        // decodes the entity. The fields run 12 current, 1 status, 40 peak, 100 max, 11 unique and
        // 128 bitrate.
        String stream = serveStatusPage(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,11,128,Artist &amp; Band - Song, Live</body></html>");

        Recorder recorder = lookUp(stream);

        // A page that parses reports no status at all.
        assertEquals(0, recorder.statuses.size());
        FetchResult result = recorder.results.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(11, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist & Band - Song, Live", result.getSongTitle());
    }

    @Test
    public void failingStatusPageReportsStatusThenEmptyResult() throws Exception {
        String stream = serveStatusPage(404, "not found");
        Recorder recorder = lookUp(stream);
        // An HTTP 404 gives status -1 for the stream URI, followed by the empty result.
        assertEquals("[-1 " + stream + "]", recorder.statuses.toString());
        // assertSame requires empty() to return one shared instance each time.
        assertSame(FetchResult.empty(), recorder.results.get(0));
        server.stop(0);

        stream = serveStatusPage(200, "<html><body>no status here</body></html>");
        recorder = lookUp(stream);
        // A 200 page without the comma list gives status -3 instead.
        assertEquals("[-3 " + stream + "]", recorder.statuses.toString());
        assertSame(FetchResult.empty(), recorder.results.get(0));
    }

    @Test
    public void assetTaskReadsTagsAndClosesDescriptor() throws Exception {
        File file = File.createTempFile("track", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // Robolectric's retriever looks tags up by descriptor, offset and length, so these must
        // equal what the task passes to setDataSource, or no tags are found. The 64 zero bytes are
        // never parsed.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        final List<TrackInfo> infos = new ArrayList<>();
        AssetTrackInfoTask task = new AssetTrackInfoTask(infos::add);
        task.execute(fd);
        finish(task);

        TrackInfo info = infos.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Maker", info.artist);
        // No album was registered, and the task turns the missing value into an empty string, not
        // null.
        assertEquals("", info.album);
        assertEquals("2018", info.year);
        // The task must close the descriptor once it has read the tags.
        assertFalse(fd.getFileDescriptor().valid());
    }
}
