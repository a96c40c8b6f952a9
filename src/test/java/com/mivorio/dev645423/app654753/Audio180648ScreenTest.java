package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The two shortest screens, Audio180648 and Audio180689, with their real managers and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio180648ScreenTest {

    private static final String PKG = "com.mivorio.dev645423.app654753";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio180648_PlaylistManager manager648;
    private Audio180689_PlaylistManager manager689;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        manager648 = Robolectric.buildService(Audio180648_PlaylistManager.class).create().get();
        manager689 = Robolectric.buildService(Audio180689_PlaylistManager.class).create().get();
        Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Hands what the screen started to the real managers and player, until nothing more is started. */
    private void deliverStarted() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (cls.equals(Audio180648_PlaylistManager.class.getName()))
                manager648.onHandleIntent(intent);
            else if (cls.equals(Audio180689_PlaylistManager.class.getName()))
                manager689.onHandleIntent(intent);
            else if (cls.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity open(Class<? extends Activity> screenClass) {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        deliverStarted();
        return screen;
    }

    private static ListAdapter list(Activity screen) {
        return ((ListView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static View row(Activity screen, int position) {
        return list(screen).getView(position, null, (ListView) screen.findViewById(R.id.recycler));
    }

    private String status(String number) {
        return app.getSharedPreferences(PKG + ".Audio" + number + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private void opensExpandedAndSavedThenLoaded(Class<? extends Activity> screenClass, String number) {
        // first start: no file, so the manager expands the arrays and saves them
        Activity screen = open(screenClass);
        assertEquals("Audio " + number, screen.getTitle().toString());
        assertEquals(4, list(screen).getCount());
        assertEquals("Tone B", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("SAVED", status(number));
        assertTrue(new File(app.getFilesDir(), "Audio" + number + "_playlist.json").exists());

        // next start: the saved file is loaded
        screen = open(screenClass);
        assertEquals("FRESH", status(number));
        assertEquals(4, list(screen).getCount());
    }

    /** Asks track info from the row's context menu and waits for the lookup to end in dialog 2. */
    private static void askTrackInfo(Activity screen, int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
        screen.onContextItemSelected(trackInfo);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        for (int i = 0; i < 250 && !showing(screen, 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(showing(screen, 3));
    }

    private void assetInfoShowsItsTags(Class<? extends Activity> screenClass) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Activity screen = open(screenClass);

        askTrackInfo(screen, 0);
        assertTrue(showing(screen, 2));
        assertEquals("Tone A", infoText(screen, R.id.title_text));
        assertEquals("Maker", infoText(screen, R.id.artist_text));
        assertEquals("Tones", infoText(screen, R.id.album_text));
        assertEquals("2018", infoText(screen, R.id.year_text));
        assertEquals("440 Hz, one second", infoText(screen, R.id.description_text));
        assertEquals(View.GONE, shadowOf(screen).getDialogById(2).findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static boolean showing(Activity screen, int id) {
        Dialog dialog = shadowOf(screen).getDialogById(id);
        return dialog != null && dialog.isShowing();
    }

    private static String infoText(Activity screen, int id) {
        return ((TextView) shadowOf(screen).getDialogById(2).findViewById(id)).getText().toString();
    }

    @Test
    public void audio180648OpensWithItsTracksExpandedAndSavedThenLoaded() {
        opensExpandedAndSavedThenLoaded(Audio180648.class, "180648");
    }

    @Test
    public void audio180689OpensWithItsTracksExpandedAndSavedThenLoaded() {
        opensExpandedAndSavedThenLoaded(Audio180689.class, "180689");
    }

    @Test
    public void aTapPlaysTheTrack() {
        Activity screen = open(Audio180648.class);
        row(screen, 1).performClick();
        deliverStarted();
        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void audio180648AssetTrackInfoShowsItsTags() throws Exception {
        assetInfoShowsItsTags(Audio180648.class);
    }

    @Test
    public void audio180648StreamInfoShowsItsStatusPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,11,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Activity screen = open(Audio180648.class);
            ((AudioItem) list(screen).getItem(3)).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            askTrackInfo(screen, 3);
            assertTrue(infoText(screen, R.id.title_text).startsWith("Live stream"));
            assertTrue(infoText(screen, R.id.title_text).endsWith("Song A"));
            assertTrue(infoText(screen, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
            assertEquals(View.GONE, shadowOf(screen).getDialogById(2).findViewById(R.id.artist_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void audio180689AssetTrackInfoShowsItsTags() throws Exception {
        assetInfoShowsItsTags(Audio180689.class);
    }
}
