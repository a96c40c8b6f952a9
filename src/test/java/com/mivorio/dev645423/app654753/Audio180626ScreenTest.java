/*
 * Tests the Audio180626 screen through the helpers it inherits from ScreenTestHost (open,
 * deliverStarted, list, item, text, infoText, contextItem and others). setUp wires the playlist
 * manager's intents to a live instance and opens the screen. Each test then acts on views, menus
 * or context items and checks the player, the texts, the toasts and the intents the screen
 * started. Service work triggered by an action only runs once deliverStarted is called. Track-info
 * tests wait on the screen's trackInfoTask and then idle the main looper so its result reaches the
 * dialogs.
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio180626 screen as the app builds it: the real AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio180626ScreenTest extends ScreenTestHost<Audio180626> {

    @Before
    public void setUp() {
        // The manager is created directly and its onHandleIntent is registered before open, so the
        // intents the screen sends while opening are handled at once; openingShowsTheTracks relies
        // on this to find the playlist SAVED.
        Audio180626_PlaylistManager manager = Robolectric.buildService(Audio180626_PlaylistManager.class).create().get();
        handles(Audio180626_PlaylistManager.class, manager::onHandleIntent);
        open(Audio180626.class);
    }

    /**
     * Clicking alone only queues the services an action starts; deliverStarted runs them so the
     * assertions see their effect.
     */
    private void clickMenu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        deliverStarted();
    }

    private String sharedText() {
        // Each call consumes the next started activity, so every call must follow exactly one
        // share action; an unrelated started activity would fail the ACTION_SEND check.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openingShowsTheTracks() {
        assertEquals(app.getString(R.string.Audio180626_activity_title), screen.getTitle().toString());
        String[] titles = app.getResources().getStringArray(R.array.Audio180626_track_titles);
        // Row count and each row's title must match the resource title array in the same order.
        assertEquals(titles.length, list().getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((AudioItem) list().getAdapter().getItem(i)).title);
        // the playlist went through the manager (NOT_LOADED -> EXPAND) and was saved
        assertEquals(PlaylistStatus.SAVED, Audio180626_PlaylistManager.readStatus(screen));
    }

    @Test
    public void rowTapPlaysSeeksAndBlinksWhenPaused() throws Exception {
        // Builds and clicks the row for position 1, the second track, which the assertions below
        // expect to be tone_b.wav titled Tone B.
        list().getAdapter().getView(1, null, list()).performClick();
        deliverStarted();

        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // TimeFormat turns any duration from 1000 to 1999 ms into "0:01", because it drops the
        // milliseconds and pads the seconds to two digits.
        assertEquals("0:01", text(R.id.time_total));

        // dragging the seek bar seeks the player
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The change listener is called directly with fromUser true, as if dragged; the looper is
        // idled so work posted from the callback runs, and the assertion expects a progress of 600
        // to give a position of 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, audio.getPosition());

        screen.findViewById(R.id.pause).performClick();
        deliverStarted();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // the time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Destroying and reopening checks that both modes come back from storage;
        // onPrepareOptionsMenu is called by hand so the items' checked states are refreshed before
        // being read.
        controller.pause().stop().destroy();
        open(Audio180626.class);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        clickMenu(R.id.shuffle_mode_off);
        clickMenu(R.id.repeat_mode_off);
        // Both modes are stored in the shared preferences file PKG + ".AudioActivity", under
        // PLAYLIST_MODE and REPEAT_MODE.
        assertEquals("SEQUENTIAL", app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
        assertEquals("OFF", app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesStopsAndRefreshes() throws Exception {
        clickMenu(R.id.share);
        // With nothing played yet, the shared text names the app rather than a track.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());

        list().getAdapter().getView(0, null, list()).performClick();
        deliverStarted();
        clickMenu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Tone A"), sharedText());

        clickMenu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The item is taken before the click: its action view is set while the refresh is pending
        // and cleared once deliverStarted has run the reload.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        deliverStarted();
        assertNull(refresh.getActionView());
        assertEquals(4, list().getAdapter().getCount());
    }

    @Test
    public void contextMenuSharesTheTrack() {
        // The share context item acts at once, with no service to deliver, so the started activity
        // is already there.
        assertTrue(screen.onContextItemSelected(contextItem(0, 4)));
        assertEquals(app.getString(R.string.listening_to, "Tone A"), sharedText());
    }

    @Test
    public void setAsNotificationSoundAfterBothPermissions() throws Exception {
        // The write-settings op starts refused and storage denied, so both grants must happen in
        // order before anything is set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(1, 2));

        // write-settings: the confirm dialog, then the system screen
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted; only then is the system settings activity
        // among the started ones.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back, so returning from the settings screen
        // moves on to the storage request.
        shadowOf(screen).receiveResult(settings, 0, null);
        // storage: the runtime request, granted
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result arrives under request code 2, the same number passed as the context item's
        // second argument above.
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The service gets the row-1 item, its folder and the notification ringtone type as extras
        // under PKG + ".SetRingtoneService." keys.
        AudioItem item = set.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone_b.wav", item.uri);
        assertEquals("Audio180626/playlist_654753_645423_180626",
                set.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void setAsAlarmRefusedStartsNothing() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(0, 3));
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });

        Intent next;
        // Drains every started service, so no SetRingtoneService may be queued anywhere after the
        // refusal, not only first.
        while ((next = shadowOf(app).getNextStartedService()) != null)
            assertFalse(SetRingtoneService.class.getName().equals(next.getComponent().getClassName()));
    }

    /** Context item "Track info" on a row; waits for the lookup and returns the dialog shown last. */
    private Dialog trackInfo(int position) throws Exception {
        screen.onContextItemSelected(contextItem(position, 6));
        assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
        // The task can be null when no lookup was started; get blocks until the background work
        // ends, and the idle then runs onPostExecute.
        if (screen.trackInfoTask != null)
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        item(3).uri = serveStatus(200, "<html><body>12,1,40,100,11,128,Artist - Song</body></html>", new AtomicInteger(), null);
        trackInfo(0).dismiss(); // an earlier lookup's dialog is not shown again
        Dialog dialog = trackInfo(3);

        assertTrue(dialog.isShowing());
        // Once the result has arrived, the waiting dialog (id 3) is no longer held by the screen.
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(infoText(R.id.title_text).endsWith("Artist - Song"));
        String status = infoText(R.id.shoutcast_text);
        // The assertions pair the served body's 12 and 11 with the listeners text and its 128 with
        // the bitrate text.
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 11)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Tags set here are what the asset lookup on row 0 is expected to read and show.
        tagAssets("Maker", "Tones", "2018");
        Dialog dialog = trackInfo(0);

        assertTrue(dialog.isShowing());
        assertToneATagsShown();

        // turned while looking up: the lookup runs again
        askTrackInfoAndTurn(0);
        // Waits on the lookup the screen holds after turning, then idles so its result reaches the
        // info dialog.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertToneATagsShown();
    }

    @Test
    public void failingStatusPageClosesTheWaitAndKeepsTheStatus() throws Exception {
        // A 404 gives ShoutcastInfoTask STATUS_NO_PAGE: the listener first gets this stream URI,
        // kept as lastBadStream, then an empty result, so the title falls back to "Live stream"
        // and the status text is null.
        String stream = item(3).uri = serveStatus(404, "gone", new AtomicInteger(), null);
        Dialog dialog = trackInfo(3);

        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(stream, screen.lastBadStream);
        assertEquals("Live stream", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));

        // the known-bad stream is not asked again
        dialog.dismiss();
        trackInfo(3);
        // A second lookup of the stream recorded as bad starts no task at all.
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void trackInfoWithoutAPendingItemClosesTheWaitWithAToast() {
        // Showing the waiting dialog with no track pending closes it at once and shows a toast
        // instead.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowsFollowTheCacheFileOnceItHasLoaded() throws Exception {
        // The shared check is run against this screen's own cache file name.
        rowsFollowTheLoadedCacheFile("Audio180626_cache.dat");
    }
}
