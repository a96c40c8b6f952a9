/*
 * Exercises the Audio180671 screen end to end under Robolectric: setUp creates the real playlist
 * manager, routes its intents through handles and opens the screen. The tests cover row playback,
 * seeking and pause blinking, and broadcast filtering by playlist. They also cover shuffle and
 * repeat persisting across a fresh activity, options menu share, stop and refresh, and the context
 * menu's share and notification sound flow with storage permission. Colours from the toolbar
 * swatch, cache row marks and the track info lookup are checked as well. The lookup shows dialog 3
 * while running and dialog 2 with the result, and askTrackInfo waits on screen.trackInfoTask so
 * the outcome is settled before asserting.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio180671 screen as a user runs it: the real manager, AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio180671ScreenTest extends ScreenTestHost<Audio180671> {

    /**
     * A loopback uri that the tests use as a cache key and expect in share text for row 2's
     * "Remote tone".
     */
    private static final String REMOTE = "http://127.0.0.1:8765/Audio180671/remote.wav";

    private Audio180671_PlaylistManager manager;

    @Before
    public void setUp() {
        // The service is created once per test, and its onHandleIntent is registered before open
        // so the screen's first manager request is handled.
        manager = Robolectric.buildService(Audio180671_PlaylistManager.class).create().get();
        handles(Audio180671_PlaylistManager.class, manager::onHandleIntent);
        open(Audio180671.class);
    }

    @Test
    public void opensWithTheTracksAndPlaysATappedRow() {
        assertEquals(app.getString(R.string.Audio180671_activity_title), screen.getTitle().toString());
        assertEquals(4, screen.recyclerView.getAdapter().getCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // The volume keys of this screen adjust the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());

        row(1).performClick();
        deliverStarted();
        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The shadow's listener is called directly as a user change (fromUser true). After idling,
        // the player's position is 500, so a user drag seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, audio.getPosition());

        // paused: play comes back and the time blinks
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Visibility is read after 600 ms and again after another 500 ms. The two reads differ, so
        // the time text toggles within that window while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = visibility(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != visibility(R.id.time_current));

        // From Tone B, prev goes to Tone A and next comes back, which matches the list order.
        click(R.id.prev);
        assertEquals("Tone A", audio.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Tone B", audio.getCurrentItem().title);
    }

    @Test
    public void receiversFollowOnlyThisScreensPlaylist() {
        row(0).performClick();
        deliverStarted();
        // An ERROR broadcast's message replaces the track title, so "cannot play" is what the
        // later check must still find.
        app.sendBroadcast(new Intent(PKG + ".broadcast.ERROR")
                .putExtra(PKG + ".extra.ERROR_MESSAGE", "cannot play"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cannot play", text(R.id.track_title));

        // another screen's list in the player: its broadcasts leave these controls alone
        Playlist other = new Playlist.PlaylistExpander(app).addTracks(app,
                R.array.Audio180626_track_files, R.array.Audio180626_track_titles,
                R.array.Audio180626_track_descriptions, R.array.Audio180626_track_types).build();
        // The player now holds Audio180626's list. A now-playing broadcast for it must not
        // overwrite the "cannot play" title this screen shows.
        audio.setPlaylist(other);
        app.sendBroadcast(new Intent(PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PKG + ".extra.NOW_PLAYING_TEXT", "Other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cannot play", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Two taps on repeat are needed to reach ALL_TRACKS.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The old activity is torn down and a fresh instance is set up. Its checked menu items can
        // then come only from what the first instance persisted.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio180671.class).setup().get();
        deliverStarted();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        // Choosing repeat off stores "OFF" under REPEAT_MODE in the shared PKG + ".AudioActivity"
        // preferences.
        assertEquals("OFF", app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesStopsAndRefreshes() {
        row(0).performClick();
        deliverStarted();
        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        // Sharing sends ACTION_SEND whose text is the listening_to string filled with the playing
        // title.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        deliverStarted();
        assertTrue(audio.isStopped());
        // Once stopped, the title falls back to the no_track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While a refresh runs, the refresh item carries an action view (its spinner). The view is
        // removed once the delivered refresh completes, and the list still has four rows.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        deliverStarted();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(4, screen.recyclerView.getAdapter().getCount());

        // a failed expansion also stops the spinner
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh's service start is cleared so it is never delivered. Only the ERROR
        // broadcast with ERROR_EXPANDING can end the spinner.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(PKG + ".Audio180671.PlaylistManager.broadcast.ERROR")
                .putExtra(PKG + ".PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void contextMenuSharesATrackAndSetsItAsNotificationSound() {
        // Item id 4 on row 2 shares that track, with the title and uri joined by a space inside
        // the listening_to argument.
        screen.onContextItemSelected(contextItem(2, 4));
        assertEquals(app.getString(R.string.listening_to, "Remote tone " + REMOTE),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With storage denied, item 2 asks for it with request code 2.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(0, 2));
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denied result starts no SetRingtoneService.
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        deliverStarted();
        assertTrue(otherStarts.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));
        // the framework's dispatch of a result, which the call above stands for, ends the request
        ReflectionHelpers.setField(screen, "mHasCurrentPermissionsRequest", false);

        // Asking again and granting starts SetRingtoneService with the row's item, this playlist's
        // folder and TYPE_NOTIFICATION. Item 2 therefore sets a notification sound.
        screen.onContextItemSelected(contextItem(0, 2));
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        deliverStarted();
        Intent set = otherStarts.stream().filter(
                i -> i.getComponent().getClassName().endsWith("SetRingtoneService")).findFirst().get();
        assertEquals("tone_a.wav", ((AudioItem) set.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals("Audio180671/playlist_654753_645423_180671",
                set.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void controlsTakeTheirColoursFromTheToolbarStyle() {
        // the toolbar style's colour is the theme's dark blue: white active, muted inactive
        int muted = Color.argb(127, (255 + 0x3F) / 2, (255 + 0x51) / 2, (255 + 0xB5) / 2);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(muted, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // The first argument becomes the controls' background and the second becomes the text
        // colour. The active colour is now green.
        screen.onToolbarSwatchReady(0xFF112233, Color.GREEN);
        assertEquals(0xFF112233, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.GREEN, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
        // The muted colour now averages green with the same dark blue: (0+63)/2=31,
        // (255+81)/2=168, (0+181)/2=90, still at alpha 127.
        int mutedGreen = Color.argb(127, 0x3F / 2, (255 + 0x51) / 2, 0xB5 / 2);
        assertEquals(new PorterDuffColorFilter(mutedGreen, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void bindsTheCacheAndItsTaskMarksRows() throws Exception {
        // The cache service was started with this screen's cache file name as its FILENAME extra.
        assertTrue(otherStarts.stream().anyMatch(i -> "Audio180671_cache.dat".equals(
                i.getStringExtra(PKG + ".extra.FILENAME"))));
        // a row marked cached whose file is gone loses the mark; the playing row is marked playing
        cache.setCached(REMOTE, true);
        row(1).performClick();
        deliverStarted();
        // Stopping and starting again makes the screen's cache task run once more over the rows.
        controller.pause().stop();
        controller.start().resume();
        deliverStarted();
        // Polls up to 100 times, sleeping 20 ms each time, until the playing track's cache state
        // turns PLAYING, idling the main looper so the task's posted result can run.
        for (int i = 0; i < 100 && cache.getState("tone_b.wav") != CacheItem.CacheState.PLAYING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.PLAYING, cache.getState("tone_b.wav"));
        assertFalse(cache.getItem(REMOTE).cached);
    }

    // ---- track info (context item 6): dialog 3 while looking up, then dialog 2

    private void askTrackInfo(int position) throws Exception {
        // Context item id 6 asks for track info. Dialog 3 must exist as soon as the item is
        // selected.
        screen.onContextItemSelected(contextItem(position, 6));
        assertNotNull(shadowOf(screen).getDialogById(3));
        // No task is started when the lookup is skipped, so the wait happens only if one exists.
        // It waits at most 10 s, and the idle then runs the task's main-thread result.
        if (screen.trackInfoTask != null)
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamInfoShowsItsStatusPage() throws Exception {
        // The counter is passed to serveStatus but not checked here.
        item(3).uri = serveStatus(200, "<html><body>12,1,40,100,11,128,Song A</body></html>", new AtomicInteger(), null);
        askTrackInfo(0); // an earlier lookup's dialog is not shown again
        // The dialog from the first lookup is dismissed so that the later showing check refers to
        // the stream's dialog.
        shadowOf(screen).getDialogById(2).dismiss();
        askTrackInfo(3);
        assertFalse(showing(3));
        assertTrue(showing(2));
        assertTrue(infoText(R.id.title_text).endsWith("Song A"));
        // For a stream that answers, the status text opens with the online status string, and the
        // artist view stays empty.
        assertTrue(infoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertNull(infoText(R.id.artist_text));
    }

    @Test
    public void failingStreamIsKeptAndNotAskedAgain() throws Exception {
        // The counter records how many requests reach the status server.
        AtomicInteger hits = new AtomicInteger();
        String stream = serveStatus(404, "gone", hits, null);
        item(3).uri = stream;
        askTrackInfo(3);
        assertFalse(showing(3));
        // A 404 from the status page stores the stream in lastBadStream.
        assertEquals(stream, screen.lastBadStream);
        // The dialog still shows, with the bare title and no status text.
        assertEquals("Live stream", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));

        shadowOf(screen).getDialogById(2).dismiss();
        // The second ask for the same stream shows its description at once. The hit count stays 1,
        // so the status page was not requested again.
        askTrackInfo(3);
        assertTrue(showing(2));
        assertFalse(showing(3));
        assertEquals("A stream served over HTTP", infoText(R.id.description_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        tagAssets("Maker", "Tones", "2018");
        askTrackInfo(0);
        assertFalse(showing(3));
        assertToneATagsShown();

        // turned while looking up: the lookup runs again
        askTrackInfoAndTurn(0);
        // After the turn, the test waits on the screen's trackInfoTask before checking that the
        // tags are shown again.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertToneATagsShown();
    }

    @Test
    public void anAssetThatCannotBeOpenedClosesTheWaitWithAToast() throws Exception {
        // "missing.wav" cannot be opened, so the wait dialog closes, no info dialog is built and a
        // toast reports the failure.
        item(0).uri = "missing.wav";
        askTrackInfo(0);
        assertFalse(showing(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowsFollowTheCacheFileOnceItHasLoaded() throws Exception {
        // Uses this screen's cache file name.
        rowsFollowTheLoadedCacheFile("Audio180671_cache.dat");
    }
}
