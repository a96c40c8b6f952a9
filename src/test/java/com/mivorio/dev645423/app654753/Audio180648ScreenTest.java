/*
 * Checks the Audio180648 and Audio180689 screens under Robolectric, each wired to its own playlist
 * manager service, which is built and created in setUp. Each test opens a screen through the host
 * and then asserts on its list, the player, the manager's stored status or its dialogs.
 * opensExpandedAndSavedThenLoaded opens a screen twice to check that the first start saves the
 * playlist and the second loads it. askTrackInfo and assetInfoShowsItsTags drive the track info
 * lookup that both screens share.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/** The two shortest screens, Audio180648 and Audio180689, with their real managers and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio180648ScreenTest extends ScreenTestHost<Activity> {

    @Before
    public void setUp() {
        // Each manager's onHandleIntent is passed to handles under its own class, so either
        // screen's manager requests reach a live instance.
        handles(Audio180648_PlaylistManager.class,
                Robolectric.buildService(Audio180648_PlaylistManager.class).create().get()::onHandleIntent);
        handles(Audio180689_PlaylistManager.class,
                Robolectric.buildService(Audio180689_PlaylistManager.class).create().get()::onHandleIntent);
    }

    private String status(String number) {
        // The preferences file name is built from the number, so "180648" reads PKG +
        // ".Audio180648.PlaylistManager". The result is null when STATUS was never written.
        return app.getSharedPreferences(PKG + ".Audio" + number + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private void opensExpandedAndSavedThenLoaded(Class<? extends Activity> screenClass, String number) {
        // first start: no file, so the manager expands the arrays and saves them
        open(screenClass);
        assertEquals("Audio " + number, screen.getTitle().toString());
        // The screen's track arrays give four rows, and row 1 is the second track, "Tone B".
        assertEquals(4, list().getCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("SAVED", status(number));
        // Saving leaves a file named from the number, such as Audio180648_playlist.json, in the
        // app's files directory.
        assertTrue(new File(app.getFilesDir(), "Audio" + number + "_playlist.json").exists());

        // next start: the saved file is loaded
        open(screenClass);
        // The file written by the first open is what makes the status FRESH here instead of SAVED.
        assertEquals("FRESH", status(number));
        assertEquals(4, list().getCount());
    }

    /** Asks track info from the row's context menu and waits for the lookup to end in dialog 2. */
    private void askTrackInfo(int position) throws Exception {
        // The item is looked up with Menu.NONE as its id, and its title must match the track info
        // string.
        MenuItem trackInfo = contextItem(position, Menu.NONE);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
        screen.onContextItemSelected(trackInfo);
        // Dialog 3 is the waiting dialog and shows at once, before the lookup ends.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        // Polls at most 250 times, sleeping 20 ms each time (about 5 s), and idles the main looper
        // so that results posted from the lookup can run. It stops early once dialog 2 shows.
        for (int i = 0; i < 250 && !showing(2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(showing(3));
    }

    private void assetInfoShowsItsTags(Class<? extends Activity> screenClass) throws Exception {
        // The tags are set before the screen opens.
        tagAssets("Maker", "Tones", "2018");
        open(screenClass);

        askTrackInfo(0);
        assertTrue(showing(2));
        assertToneATagsShown();
        // For an asset the stream status view stays hidden.
        assertEquals(View.GONE, shadowOf(screen).getDialogById(2).findViewById(R.id.shoutcast_text).getVisibility());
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
    public void aTapPlaysTheTrackAndShowsItsRowPlaying() {
        open(Audio180648.class);
        row(1).performClick();
        deliverStarted();
        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
        // 0xFF43A047 is the colour the tapped row shows once its track is playing.
        assertEquals(0xFF43A047, stateColor(shownRow(1)));
    }

    @Test
    public void audio180648AssetTrackInfoShowsItsTags() throws Exception {
        assetInfoShowsItsTags(Audio180648.class);
    }

    @Test
    public void audio180648StreamInfoShowsItsStatusPage() throws Exception {
        open(Audio180648.class);
        // Row 3's uri is replaced with a local status server, and the counter passed in is not
        // checked here. From this body the title ends with the last field, "Song A", and the
        // bitrate line shows 128.
        item(3).uri = serveStatus(200, "<html><body>12,1,40,100,11,128,Song A</body></html>", new AtomicInteger(), null);
        askTrackInfo(3);
        assertTrue(infoText(R.id.title_text).startsWith("Live stream"));
        assertTrue(infoText(R.id.title_text).endsWith("Song A"));
        assertTrue(infoText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        // A stream's info hides the artist view.
        assertEquals(View.GONE, shadowOf(screen).getDialogById(2).findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void audio180689AssetTrackInfoShowsItsTags() throws Exception {
        assetInfoShowsItsTags(Audio180689.class);
    }
}
