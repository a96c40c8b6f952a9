/*
 * Sends intents straight to a real AudioCacheService and follows every service it starts, so
 * downloads, deletes, saves and loads run end to end against a local HTTP server. The server
 * offers three paths: a small audio body, an HTML page and a slow stream that keeps sending. send
 * hands an intent to the cache service, and run passes on each started service intent after a
 * Parcel round trip, reusing one service instance per class. await repeats run until a condition
 * holds or 10 seconds pass, and results are read back from the service's getters and from the
 * recorded broadcasts.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev645423.app654753.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's own intents, run through the real AudioCacheLoader, AudioCacheSaver and
 * FileDownloader against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private static final String P = "com.mivorio.dev645423.app654753.";
    /**
     * Twelve bytes used as the audio body. The download test compares the cached file with it byte
     * for byte.
     */
    private static final byte[] SONG = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, created on first use, so later intents reach the same
     * object the way they would reach a running service.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    private HttpServer server;
    private String base;
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page.wav", exchange -> {
            byte[] html = "<html>moved</html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            // A length of 0 tells HttpServer to send the body in chunks, so the stream has no
            // fixed end. Its 400 writes, 25 ms apart, last about 10 seconds, which keeps the
            // download in DOWNLOADING while another is queued and both are cancelled.
            exchange.sendResponseHeaders(200, 0);
            // keeps sending until the client goes away
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 400; i++) {
                    out.write(SONG);
                    out.flush();
                    Thread.sleep(25);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Without an executor, HttpServer runs handlers one at a time on its own thread, so the
        // slow handler would hold up every other request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolderAndMarksItCached() throws Exception {
        String uri = base + "/song.wav";
        // AUTOPLAY is set so the test can check that the DOWNLOADED broadcast carries it back.
        send(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true));
        await(() -> cacheService.isCached(uri));

        File file = new File(cacheService.getPath(uri));
        assertEquals(new File(cacheService.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, cacheService.getState(uri));
        // The downloader's Accept header is captured by the /song.wav handler.
        assertEquals("audio/*", acceptHeader);
        Intent downloaded = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void anHtmlAnswerIsRefusedWithError() {
        // The server answers 200, but with an HTML content type. That must end in ERROR, leave no
        // file behind, and put the content type in the error message.
        String uri = base + "/page.wav";
        send(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        await(() -> cacheService.getState(uri) == CacheState.ERROR);

        assertFalse(cacheService.isCached(uri));
        assertFalse(new File(cacheService.getPath(uri)).exists());
        Intent error = lastBroadcast(P + "AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/song.wav";
        // The file is written and registered by hand, so DELETE is the only thing that can remove
        // it.
        File file = new File(cacheService.createPath(uri));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(SONG);
        }
        cacheService.setPath(uri, file.getPath());
        cacheService.setCached(uri, true);

        send(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri));
        await(() -> !cacheService.isCached(uri));

        assertFalse(file.exists());
        assertEquals(CacheState.READY, cacheService.getState(uri));
        assertEquals(uri, lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void saveCacheThenLoadCacheGivesTheSameMap() {
        String a = base + "/song.wav";
        // The second URI contains a space and only ever gets a state. After loading, its path
        // comes back as an empty string.
        String b = base + "/other track.wav";
        cacheService.setPath(a, cacheService.createPath(a));
        cacheService.setCached(a, true);
        cacheService.setState(a, CacheState.DOWNLOADED);
        cacheService.setPosition(a, 4200);
        cacheService.setState(b, CacheState.QUEUED);

        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "Test_cache.dat"));
        await(() -> hasBroadcast(P + "AudioCache.broadcast.SAVED"));
        assertTrue(new File(app.getFilesDir(), "Test_cache.dat").exists());

        // A fresh service starts with an empty map, so everything checked below must have come
        // from Test_cache.dat.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        send(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "Test_cache.dat"));
        await(() -> hasBroadcast(P + "AudioCache.broadcast.LOADED"));

        CacheItem item = cacheService.getItem(a);
        assertEquals(cacheService.createPath(a), item.path);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(4200, item.position);
        assertEquals(CacheState.QUEUED, cacheService.getState(b));
        assertEquals("", cacheService.getPath(b));
    }

    @Test
    public void aMissingCacheFileLoadsAsAnEmptyMapThatIsSavedOnDestroy() {
        // New_cache.dat does not exist, yet LOADED is still broadcast. The entry set afterwards
        // must then be written by onDestroy.
        send(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "New_cache.dat"));
        await(() -> hasBroadcast(P + "AudioCache.broadcast.LOADED"));
        cacheService.setCached(base + "/song.wav", true);

        cacheService.onDestroy();
        await(() -> new File(app.getFilesDir(), "New_cache.dat").length() > 0);
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        String slow = base + "/slow.wav";
        String queued = base + "/song.wav";
        // download returns true when it accepts the request. The await makes sure the slow stream
        // is actually running before the second request.
        assertTrue(cacheService.download(slow, false, false));
        await(() -> cacheService.getState(slow) == CacheState.DOWNLOADING);
        assertTrue(cacheService.download(queued, false, false));
        // One pass of run: while the slow download is still going, the second one stays QUEUED.
        run();
        assertEquals(CacheState.QUEUED, cacheService.getState(queued));

        // The queued download is cancelled before the running one, so it never gets the chance to
        // start. Both have to end in CANCELLED.
        cacheService.cancelDownload(queued);
        cacheService.cancelDownload(slow);
        await(() -> cacheService.getState(queued) == CacheState.CANCELLED
                && cacheService.getState(slow) == CacheState.CANCELLED);
        assertFalse(cacheService.isCached(queued));
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly with flags 0 and startId 1. Services it starts in turn are
        // picked up later by run.
        cacheService.onStartCommand(intent, 0, 1);
    }

    /** Starts what was started the way the system would, each intent crossing a Parcel. */
    private void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The Parcel round trip means each service receives the same kind of copy the system
            // would deliver, so extras that do not survive parceling fail here.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Lets the app's own Parcelable extras be read back from the unparceled intent.
            delivered.setExtrasClassLoader(getClass().getClassLoader());
            Class<?> cls;
            try {
                cls = Class.forName(delivered.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                // A started component whose class cannot be loaded fails the test instead of being
                // skipped.
                throw new AssertionError(e);
            }
            Service service = running.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
                running.put(cls, service);
            }
            service.onStartCommand(delivered, 0, 1);
        }
        // Idled after the queue is empty, so results the services posted to the main thread, such
        // as broadcasts, are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) {
        // Gives the condition 10 seconds. run is called before each check, so services started
        // meanwhile keep moving while the test polls every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    private boolean hasBroadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last match, so the newest broadcast of that action is returned, and the test
        // fails with the action as its message if none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found = intent;
        assertTrue(action, found != null);
        return found;
    }
}
