/*
 * Drives the Audio180714 screen through Robolectric the way a user would, then checks what reaches
 * the audio player, the cache service and the playlist manager. setUp builds the playlist manager
 * first and routes every intent started for it through handles, which records the action in
 * managerActions before handing it to the manager, and only then opens the screen. Almost every
 * user action is followed by deliverStarted before any assertion, so the checks run after the
 * services have acted. The track-info tests share askTrackInfo and finishLookup, which wait on the
 * screen's background lookup and then drain the main looper.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio180714 screen as a user runs it: the real managers, AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio180714ScreenTest extends ScreenTestHost<Audio180714> {

    /**
     * Built as a real service in setUp; the refresh test also calls it directly with the EXPAND
     * intent it pulls off the shadow application.
     */
    private Audio180714_PlaylistManager manager;
    /** The manager's actions, in the order the screen sent them. */
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void setUp() {
        // The manager has to exist before handles and open, because opening the screen can already
        // send it intents.
        manager = Robolectric.buildService(Audio180714_PlaylistManager.class).create().get();
        handles(Audio180714_PlaylistManager.class, intent -> {
            managerActions.add(intent.getAction());
            manager.onHandleIntent(intent);
        });
        open(Audio180714.class);
    }

    /**
     * Rows are zero-based, so playRow(1) plays the second of the four tracks, which is "Tone B" on
     * tone_b.wav.
     */
    private void playRow(int position) {
        row(position).performClick();
        deliverStarted();
    }

    /**
     * Reads the shadow application's started-activity queue, so a second call returns the next
     * activity that was started, not the same one.
     */
    private Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensWithTheTracksAndPlaysATappedRow() {
        assertEquals(app.getString(R.string.Audio180714_activity_title), screen.getTitle().toString());
        // The list holds four tracks: Tone A, Tone B, the remote tone and a live stream. Later
        // tests use item(2) and item(3) for the last two.
        assertEquals(4, screen.recyclerView.getAdapter().getCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());

        playRow(1);
        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // dragging the seek bar seeks the player
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser set to true, because that flag is
        // what tells the listener the user dragged the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The check uses >= because the player keeps running after the seek, while the time label
        // has not yet moved past 0:00.
        assertTrue(audio.getPosition() >= 500);
        assertEquals("0:00", text(R.id.time_current));

        // pause: the play button comes back and the time blinks
        screen.findViewById(R.id.pause).performClick();
        deliverStarted();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Idles 600 ms before the first sample, then takes a second sample 500 ms later. The two
        // samples must differ, so the blink has to toggle within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = visibility(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != visibility(R.id.time_current));

        // next moves the service on to the next row
        screen.findViewById(R.id.next).performClick();
        deliverStarted();
        // Playing row 1 and pressing next has to land on row 2, the remote tone.
        assertEquals("Remote tone", audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle takes one tap to switch on, but repeat takes two taps to reach all-tracks
        // repeat, which is the state the reopened menu is checked for.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // a new screen reads both back from the preferences
        controller.pause().stop().destroy();
        open(Audio180714.class);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        // The repeat mode is stored under the key REPEAT_MODE in the PKG + ".AudioActivity"
        // preferences, as its enum name.
        assertEquals("OFF", app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesStopsAndRefreshes() {
        // Pressing play with no row chosen plays the first track, which is why the share text
        // names "Tone A".
        screen.findViewById(R.id.play).performClick();
        deliverStarted();
        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        deliverStarted();
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // refresh: the spinner turns while the manager expands the list again
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs, the menu item shows an action view as its spinner. It is removed
        // only after the manager handles EXPAND and the main looper is idled.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(PKG + ".Audio180714.PlaylistManager.action.EXPAND", expand.getAction());
        // The shadow application only records started services, so the test runs the EXPAND intent
        // through the manager itself.
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(4, screen.recyclerView.getAdapter().getCount());
    }

    /** The user's answer to the storage request, as the framework hands it back. */
    private void answerStoragePermission(int result) {
        // Builds the result in the same shape the framework returns for a permission request:
        // parallel arrays of permission names and results.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        // Passes the request code of the screen's last permission request, so the answer reaches
        // the callback that is waiting for it.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(screen).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void contextMenuSharesATrackAndSetsItAsNotificationSound() {
        // contextItem(position, id) picks a row and a menu action. Action 4 shares the track, and
        // for the remote tone the shared text is its title followed by its URL.
        screen.onContextItemSelected(contextItem(2, 4));
        assertEquals(app.getString(R.string.listening_to,
                "Remote tone http://127.0.0.1:8765/Audio180714/remote.wav"),
                startedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // storage permission refused: nothing is set
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Action 2 sets the track as the notification sound. It asks for storage permission with
        // request code 2.
        screen.onContextItemSelected(contextItem(0, 2));
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        deliverStarted();
        // A denied answer must start nothing whose class name ends in SetRingtoneService.
        assertTrue(otherStarts.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));

        // write settings first (confirm, the system screen, allowed), then storage granted:
        // SetRingtoneService gets the track, its folder and the type
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Activities left over from the earlier share are cleared, so the next started activity
        // read is the settings screen.
        shadowOf(app).clearNextStartedActivities();
        screen.onContextItemSelected(contextItem(0, 2));
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from the settings screen after write access is granted moves the flow on to
        // the storage request, which is then answered as granted.
        shadowOf(screen).receiveResult(settings, 0, null);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        deliverStarted();
        // The last start in otherStarts is taken, since the flow only starts SetRingtoneService
        // after both grants.
        Intent set = otherStarts.get(otherStarts.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("tone_a.wav", ((AudioItem) set.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals("Audio180714/playlist_654753_645423_180714",
                set.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void bindsTheCacheServiceLoadsItsIndexAndMarksThePlayingTrack() throws Exception {
        // Opening the screen already asks the cache service to load its index from
        // Audio180714_cache.dat.
        assertTrue(otherStarts.stream().anyMatch(i -> "Audio180714_cache.dat".equals(
                i.getStringExtra(PKG + ".extra.FILENAME"))));
        playRow(1);
        // back in front: the cache service connects again and the sync task marks the playing track
        // the playlist is saved on stop and loaded again on restart
        controller.pause().stop();
        deliverStarted();
        assertTrue(managerActions.contains(PKG + ".Audio180714.PlaylistManager.action.SAVE"));
        // Cleared so the LOAD check below only counts actions sent after the restart.
        managerActions.clear();
        controller.restart().resume();
        deliverStarted();
        assertTrue(managerActions.contains(PKG + ".Audio180714.PlaylistManager.action.LOAD"));
        // Called a second time for services started while the first round was being handled.
        deliverStarted();
        // Marking the playing track happens asynchronously. The loop polls up to 100 times with 20
        // ms sleeps, about 2 seconds, idling the main looper between checks.
        for (int i = 0; i < 100 && cache.getState("tone_b.wav") != CacheItem.CacheState.PLAYING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.PLAYING, cache.getState("tone_b.wav"));
    }

    // ---- track info (context item 6): dialog 3 while looking up, then dialog 2

    private void askTrackInfo(int position) {
        // Context action 6 asks for track info. Dialog 3 is the wait dialog, and it must be up at
        // once.
        screen.onContextItemSelected(contextItem(position, 6));
        assertNotNull(shadowOf(screen).getDialogById(3));
    }

    private void finishLookup() throws Exception {
        // The task can be null, because a stream already known to be bad is answered without any
        // lookup.
        if (screen.trackInfoTask != null)
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        // Idled after the task ends so the result posted to the main thread can open dialog 2.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamInfoShowsItsStatusPage() throws Exception {
        // serveStatus takes a status code, a page body, a request counter and an optional latch
        // that holds the response back. The last comma-separated field, "Song A", is what the
        // title line must end with.
        item(3).uri = serveStatus(200,
                "<html><body>12,1,40,100,11,128,Song A</body></html>", new AtomicInteger(), null);
        // Row 0 is looked up and its dialog dismissed first, so the later checks prove that the
        // old result is not shown again for row 3.
        askTrackInfo(0); // an earlier lookup's dialog is not shown again
        finishLookup();
        shadowOf(screen).getDialogById(2).dismiss();
        askTrackInfo(3);
        finishLookup();

        assertFalse(showing(3));
        assertTrue(showing(2));
        assertTrue(infoText(R.id.title_text).endsWith("Song A"));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertNull(infoText(R.id.artist_text));
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        tagAssets("Maker", "Tones", "2018");
        askTrackInfo(0);
        finishLookup();

        assertFalse(showing(3));
        assertToneATagsShown();

        // turned while looking up: the lookup runs again
        askTrackInfoAndTurn(0);
        finishLookup();
        assertToneATagsShown();
    }

    @Test
    public void failingStreamIsKeptAndNotAskedAgain() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // hits counts requests to the stream. It must still be 1 at the end, which shows the
        // second ask sent no request.
        String stream = serveStatus(404, "gone", hits, null);
        item(3).uri = stream;
        askTrackInfo(3);
        finishLookup();
        assertFalse(showing(3));
        assertEquals(stream, screen.lastBadStream);
        assertEquals("Live stream", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));

        // the known-bad stream opens at once with its title and description, without a request
        shadowOf(screen).getDialogById(2).dismiss();
        askTrackInfo(3);
        // No task is created for a stream already recorded in lastBadStream.
        assertNull(screen.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(2));
        assertEquals("A stream served over HTTP", infoText(R.id.description_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedClosesTheWaitWithAToast() {
        // Pointing row 0 at an asset that does not exist makes the lookup fail. The wait dialog
        // closes, no info dialog opens and a toast is shown.
        item(0).uri = "missing.wav";
        askTrackInfo(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showing(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResultArrivingAfterTheWaitWasCancelledIsDropped() throws Exception {
        // The latch holds the server's answer back until the wait dialog has been cancelled.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger hits = new AtomicInteger();
        item(3).uri =
                serveStatus(200, "<html><body>1,1,1,1,1,64,Late</body></html>", hits, release);
        askTrackInfo(3);
        // Waits up to 100 × 20 ms for the request to reach the server, so the cancel really
        // happens while the lookup is in flight.
        for (int i = 0; i < 100 && hits.get() == 0; i++)
            Thread.sleep(20);
        shadowOf(screen).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling clears trackInfoItem. That cleared field is what lets the late result be
        // ignored.
        assertNull(screen.trackInfoItem);
        release.countDown();
        // Gives the released result about 500 ms, in 50 ms steps with looper idles, to arrive and
        // be dropped.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(showing(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void theRowsFollowTheCacheFileOnceItHasLoaded() throws Exception {
        rowsFollowTheLoadedCacheFile("Audio180714_cache.dat");
    }

    @Test
    public void aQueuedTrackIsDownloadedOnlyWithAConnectedNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original network is kept in a variable so it can be put back later in this test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String remote = item(2).uri;
        // Seeds the cache file with the remote track marked QUEUED and not cached. The stop and
        // restart cycle then makes the screen load that file again.
        loadCache("Audio180714_cache.dat", cached(remote, false, "QUEUED"));
        controller.pause().stop();
        controller.restart().resume();
        deliverStarted();
        assertFalse(otherStarts.stream().anyMatch(i -> i.getComponent().getClassName().equals(FileDownloader.class.getName())));

        // With the network restored, the same restart must start a download whose FROM_URI is the
        // queued track.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.pause().stop();
        controller.restart().resume();
        deliverStarted();
        assertTrue(otherStarts.stream().anyMatch(i -> remote.equals(i.getStringExtra(PKG + ".extra.FROM_URI"))));
    }
}
