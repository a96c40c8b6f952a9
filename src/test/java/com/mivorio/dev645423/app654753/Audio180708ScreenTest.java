/*
 * Exercises the Audio180708 screen end to end under Robolectric with the real playlist manager,
 * which setUp wraps so each action the screen sends is recorded in managerActions before it is
 * handled. The tests cover the initial expand and save, and row playback, seeking, pausing and
 * track skipping. They also cover shuffle and repeat persistence, options menu share,
 * go-to-current, stop and refresh, and the notification sound flow. That flow asks for write
 * settings through a confirm dialog and the system screen, then asks for storage. Cache marks with
 * and without a backing file are checked, along with the track info lookup. The lookup shows
 * dialog 3 while running, then dialog 2, and askTrackInfo waits on screen.infoTask.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio180708 screen as a user runs it: the real manager, AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio180708ScreenTest extends ScreenTestHost<Audio180708> {

    /**
     * A loopback uri used as the cache key and in share text for row 2's "Remote tone".
     */
    private static final String REMOTE = "http://127.0.0.1:8765/Audio180708/remote.wav";

    /**
     * The manager is created once per test. The recording handler passes each intent on to it
     * after logging the action.
     */
    private Audio180708_PlaylistManager manager;
    /** The manager's actions, in the order the screen sent them. */
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio180708_PlaylistManager.class).create().get();
        // The action is logged before it is handled, so managerActions keeps the order the screen
        // sent them even if handling fails.
        handles(Audio180708_PlaylistManager.class, intent -> {
            managerActions.add(intent.getAction());
            manager.onHandleIntent(intent);
        });
        open(Audio180708.class);
    }

    @Test
    public void opensWithTheTracksAndPlaysATappedRow() {
        assertEquals(app.getString(R.string.Audio180708_activity_title), screen.getTitle().toString());
        assertEquals(4, screen.recycler.getAdapter().getCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // NOT_LOADED -> EXPAND, saved after expanding
        assertEquals(PlaylistStatus.SAVED, Audio180708_PlaylistManager.readStatus(screen));
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());

        row(1).performClick();
        deliverStarted();
        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        // The total time is shown as minutes and two-digit seconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, audio.getPosition());

        // paused: play comes back and the time blinks
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = visibility(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != visibility(R.id.time_current));

        // In this list, next from Tone B reaches "Remote tone", and prev goes back to Tone B.
        click(R.id.next);
        assertEquals("Remote tone", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone B", audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        open(Audio180708.class);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // Turning both off stores "SEQUENTIAL" under PLAYLIST_MODE and "OFF" under REPEAT_MODE in
        // the shared PKG + ".AudioActivity" preferences.
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals("SEQUENTIAL", app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
        assertEquals("OFF", app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesStopsAndRefreshes() {
        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        // With nothing played yet, the share text names the app.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        deliverStarted();
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With a track playing, the title fills listening_to and the uri is appended after a space
        // outside the formatted string. The context menu share below puts both inside the argument
        // instead.
        assertEquals(app.getString(R.string.listening_to, "Remote tone") + " " + REMOTE,
                share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        deliverStarted();
        assertTrue(audio.isStopped());
        // After stop the play button is back, and tapping it plays again.
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());

        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        deliverStarted();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(4, screen.recycler.getAdapter().getCount());
    }

    @Test
    public void contextMenuSharesATrackAndSetsItAsNotificationSound() {
        screen.onContextItemSelected(contextItem(2, 4));
        assertEquals(app.getString(R.string.listening_to, "Remote tone " + REMOTE),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // write settings first (confirm, the system screen), then storage: granted
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Storage is also denied, so the flow must pass through both steps before anything starts.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(0, 2));
        // Confirming the write-settings dialog opens the system's manage-write-settings screen.
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Allowing write settings and returning from that screen continues the flow to the storage
        // request with code 2.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        deliverStarted();
        // The last started intent must be SetRingtoneService, carrying the row's item, this
        // playlist's folder and TYPE_NOTIFICATION.
        Intent set = otherStarts.get(otherStarts.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("tone_a.wav", ((AudioItem) set.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals("Audio180708/playlist_654753_645423_180708",
                set.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));

        // the storage rationale refused: nothing more is started
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The count is taken before the rationale is refused, so any start from item 3 on row 1
        // would raise it.
        int started = otherStarts.size();
        screen.onContextItemSelected(contextItem(1, 3));
        // Refusing the rationale dialog starts nothing more.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        deliverStarted();
        assertEquals(started, otherStarts.size());
    }

    @Test
    public void bindsTheCacheAndItsTaskMarksRows() throws Exception {
        // The cache service was started with this screen's cache file name as its FILENAME extra.
        assertTrue(otherStarts.stream().anyMatch(i -> "Audio180708_cache.dat".equals(
                i.getStringExtra(PKG + ".extra.FILENAME"))));
        // a row marked cached whose file is gone loses the mark; the playing row is marked playing
        cache.setCached(REMOTE, true);
        row(1).performClick();
        deliverStarted();
        // the playlist is saved on stop and loaded again on restart
        controller.pause().stop();
        deliverStarted();
        // Stopping sends SAVE. The log is cleared so that the LOAD check counts only actions sent
        // by the restart.
        assertTrue(managerActions.contains(PKG + ".Audio180708.PlaylistManager.action.SAVE"));
        managerActions.clear();
        controller.restart().resume();
        deliverStarted();
        assertTrue(managerActions.contains(PKG + ".Audio180708.PlaylistManager.action.LOAD"));
        deliverStarted();
        // Polls up to 100 times, sleeping 20 ms each time, until the playing track's state is
        // PLAYING, idling the main looper each time.
        for (int i = 0; i < 100 && cache.getState("tone_b.wav") != CacheItem.CacheState.PLAYING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.PLAYING, cache.getState("tone_b.wav"));
        assertFalse(cache.getItem(REMOTE).cached);
    }

    @Test
    public void aCachedTrackWithItsFileKeepsItsMarkOnItsRow() throws Exception {
        // A real empty file at the cache's own path for REMOTE, recorded as its path, makes the
        // cached mark valid.
        java.io.File file = new java.io.File(cache.createPath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setPath(REMOTE, file.getPath());
        cache.setCached(REMOTE, true);
        controller.pause().stop();
        controller.start().resume();
        deliverStarted();
        // A fixed ten rounds of sleeping and idling is used, since the expected outcome is that
        // nothing changes.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cache.getItem(REMOTE).cached);
        // Row 2, the remote track, shows the cached colour 0xFF1E88E5, while row 3 has no state
        // colour.
        assertEquals(0xFF1E88E5, stateColor(row(2)));
        assertEquals(android.graphics.Color.TRANSPARENT, stateColor(row(3)));
    }

    // ---- track info (context item 6): dialog 3 while looking up, then dialog 2

    private void askTrackInfo(int position) throws Exception {
        screen.onContextItemSelected(contextItem(position, 6));
        assertNotNull(shadowOf(screen).getDialogById(3));
        // infoTask is absent when the lookup is skipped. Otherwise the helper waits up to 10 s and
        // then idles so the posted result runs.
        if (screen.infoTask != null)
            screen.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamInfoShowsItsStatusPage() throws Exception {
        // The counter is passed to serveStatus but not checked here.
        item(3).uri = serveStatus(200, "<html><body>12,1,40,100,11,128,Song A</body></html>", new AtomicInteger(), null);
        askTrackInfo(0); // an earlier lookup's dialog is not shown again
        // The first lookup's dialog is dismissed so that the checks below see the stream's dialog.
        shadowOf(screen).getDialogById(2).dismiss();
        askTrackInfo(3);
        assertFalse(showing(3));
        assertTrue(showing(2));
        assertTrue(infoText(R.id.title_text).endsWith("Song A"));
        String status = infoText(R.id.shoutcast_text);
        // From this body, the listener line is filled with 12 and 11, and the bitrate line with
        // 128.
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 11)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failingStreamIsKeptAndShownWithTitleAndDescriptionOnly() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // The counter records how many requests reach the 404 status page.
        String stream = serveStatus(404, "gone", hits, null);
        item(3).uri = stream;
        askTrackInfo(3);
        assertFalse(showing(3));
        assertEquals(stream, screen.lastBadStream);
        assertEquals("Live stream", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));

        // the known-bad stream is not asked again
        shadowOf(screen).getDialogById(2).dismiss();
        askTrackInfo(3);
        assertTrue(showing(2));
        assertFalse(showing(3));
        assertEquals("A stream served over HTTP", infoText(R.id.description_text));
        // Only one request was made, because lastBadStream kept the second ask from querying
        // again.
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
        // After the turn, the test waits on the screen's infoTask before checking that the tags
        // are shown again.
        screen.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertToneATagsShown();
    }

    @Test
    public void anAssetThatCannotBeOpenedClosesTheWaitWithAToast() throws Exception {
        // "missing.wav" cannot be opened, so the wait closes with a toast and no info dialog is
        // built.
        item(0).uri = "missing.wav";
        askTrackInfo(0);
        assertFalse(showing(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoWithoutAPendingItemClosesTheWaitWithAToast() {
        // Dialog 3 is shown with no track chosen, so there is no pending item. It closes at once
        // with the could-not-get-selected-item toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showing(3));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowsFollowTheCacheFileOnceItHasLoaded() throws Exception {
        // Uses this screen's cache file name.
        rowsFollowTheLoadedCacheFile("Audio180708_cache.dat");
    }
}
