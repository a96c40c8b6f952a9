package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The Audio180626 screen as the app builds it: the real AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio180626ScreenTest {

    private static final String PKG = "com.mivorio.dev645423.app654753";
    private static final String STREAM = "http://127.0.0.1:8765/Audio180626/stream";

    private Application app;
    private AudioService audioService;
    private ActivityController<Audio180626> controller;
    private Audio180626 activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PKG + ".audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        open();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio180626.class).setup();
        activity = controller.get();
        runServices();
    }

    /**
     * Runs what the screen started: its playlist manager and the audio service. The cache
     * service's own helpers are not needed here and are left unrun.
     */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio180626_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio180626_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MenuItem contextItem(int group, int position) {
        return new RoboMenu(activity).add(group, position, 0, "item");
    }

    private void clickMenu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openingShowsTheTracks() {
        assertEquals(app.getString(R.string.Audio180626_activity_title), activity.getTitle().toString());
        String[] titles = app.getResources().getStringArray(R.array.Audio180626_track_titles);
        assertEquals(titles.length, list().getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((AudioItem) list().getAdapter().getItem(i)).title);
        // the playlist went through the manager (NOT_LOADED -> EXPAND) and was saved
        assertEquals(PlaylistStatus.SAVED, Audio180626_PlaylistManager.readStatus(activity));
    }

    @Test
    public void rowTapPlaysSeeksAndBlinksWhenPaused() throws Exception {
        list().getAdapter().getView(1, null, list()).performClick();
        runServices();

        assertTrue(audioService.isPlaying());
        assertEquals("tone_b.wav", audioService.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:01", text(R.id.time_total));

        // dragging the seek bar seeks the player
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, audioService.getPosition());

        activity.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // the time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() throws Exception {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        clickMenu(R.id.shuffle_mode_off);
        clickMenu(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
        assertEquals("OFF", app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesStopsAndRefreshes() throws Exception {
        clickMenu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());

        list().getAdapter().getView(0, null, list()).performClick();
        runServices();
        clickMenu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Tone A"), sharedText());

        clickMenu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
        assertEquals(4, list().getAdapter().getCount());
    }

    @Test
    public void contextMenuSharesTheTrack() {
        assertTrue(activity.onContextItemSelected(contextItem(4, 0)));
        assertEquals(app.getString(R.string.listening_to, "Tone A"), sharedText());
    }

    /** Settings.System.canWrite answers from the WRITE_SETTINGS app op. */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsNotificationSoundAfterBothPermissions() throws Exception {
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(contextItem(2, 1));

        // write-settings: the confirm dialog, then the system screen
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        // storage: the runtime request, granted
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone_b.wav", item.uri);
        assertEquals("Audio180626/playlist_654753_645423_180626",
                set.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void setAsAlarmRefusedStartsNothing() {
        allowWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(contextItem(3, 0));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });

        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null)
            assertFalse(SetRingtoneService.class.getName().equals(next.getComponent().getClassName()));
    }

    /** Serves /7.html on 127.0.0.1:8765, the server of the list's live stream. */
    private void serveStatusPage(int code, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Context item "Track info" on a row; waits for the lookup and returns the dialog shown last. */
    private Dialog trackInfo(int position) throws Exception {
        activity.onContextItemSelected(contextItem(6, position));
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        if (activity.trackInfoTask != null)
            activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getDialogById(2);
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        serveStatusPage(200, "<html><body>12,1,40,100,11,128,Artist - Song</body></html>");
        trackInfo(0).dismiss(); // an earlier lookup's dialog is not shown again
        Dialog dialog = trackInfo(3);

        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("Artist - Song"));
        String status = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 11)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Dialog dialog = trackInfo(0);

        assertTrue(dialog.isShowing());
        assertEquals("Tone A", dialogText(dialog, R.id.title_text));
        assertEquals("Maker", dialogText(dialog, R.id.artist_text));
        assertEquals("Tones", dialogText(dialog, R.id.album_text));
        assertEquals("2018", dialogText(dialog, R.id.year_text));
        assertEquals("440 Hz, one second", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void failingStatusPageClosesTheWaitAndKeepsTheStatus() throws Exception {
        serveStatusPage(404, "gone");
        Dialog dialog = trackInfo(3);

        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(STREAM, activity.lastBad7Html);
        assertEquals("Live stream", dialogText(dialog, R.id.title_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));

        // the known-bad stream is not asked again
        dialog.dismiss();
        trackInfo(3);
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void trackInfoWithoutAPendingItemClosesTheWaitWithAToast() {
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
