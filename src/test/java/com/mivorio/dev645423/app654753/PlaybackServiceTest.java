/*
 * Drives AudioService, SoundboardService and SetRingtoneService under Robolectric by calling
 * onStartCommand or onHandleIntent directly with action intents, then checks the broadcasts the
 * shadow application recorded, the shared Playlist, notifications, audio focus and
 * Settings.System. setUp builds a three-track playlist of two asset tones and one remote URL and
 * hands it to a fresh AudioService before each test. send idles the main looper after each command
 * so that work posted there has run before the assertions. The media-info provider makes every
 * source a 1000 ms track, so a test can let a track end by advancing the looper's clock.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService, SoundboardService and SetRingtoneService through their intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * Prefix of every action, extra and broadcast name used with these services.
     */
    private static final String PKG = "com.mivorio.dev645423.app654753";
    /**
     * Asset folder of the playlist; the tones are read from under it, and the ringtone tests pass
     * it as the audio folder.
     */
    private static final String FOLDER = "Audio180708/playlist_654753_645423_180708";
    /**
     * A loopback URL; no server is needed because ShadowMediaPlayer supplies the media info for
     * it.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/Audio180708/remote.wav";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the assets reach the player as file descriptors: every source is a 1 s track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // create() runs only onCreate; commands are fed afterwards through send, not through
        // startCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio180708", "test");
        // The expander's path becomes the asset folder the asset tracks are opened from.
        expander.path = FOLDER;
        // Parallel arrays of URIs, titles, empty descriptions and track types; the remote track
        // sits at index 2, the last index, which the end-of-list tests rely on.
        playlist = expander.addTracks(new String[] { "tone_a.wav", "tone_b.wav", REMOTE },
                new String[] { "Tone A", "Tone B", "Remote" }, new String[] { "", "", "" },
                new String[] { "asset", "asset", "remote" }).build();
        service.setPlaylist(playlist);
    }

    /**
     * Only a non-negative index adds TRACK_INDEX, so -1 sends the action bare, as pause and next
     * are sent. Idling the main looper afterwards lets preparation and broadcasts posted there
     * finish before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0)
            intent.putExtra(PKG + ".extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the state broadcasts sent so far, in order. */
    private List<String> states() {
        // Reads every broadcast the app has sent since the test began and keeps only
        // STATE_CHANGED, so the list is the full history, for example Preparing, Playing, Paused,
        // Playing.
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + ".broadcast.STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra(PKG + ".extra.STATE"));
        }
        return states;
    }

    /**
     * Adds the broadcast prefix to the short name; returns null when no such broadcast was sent.
     */
    private Intent lastBroadcast(String action) {
        return lastBroadcastOf(PKG + ".broadcast." + action);
    }

    @Test
    public void playIntentPlaysTheIndexFromTheAssetFolder() {
        // Index 1 is Tone B, an asset; the expected states show that preparation has finished by
        // the time send returns.
        send(service.getPlayAction(), 1);

        assertEquals(List.of("Preparing", "Playing"), states());
        AudioItem item = lastBroadcast("STATE_CHANGED").getParcelableExtra(PKG + ".extra.CURRENT_ITEM");
        assertEquals("tone_b.wav", item.uri);
        // the list the screens share shows the player's index and state
        assertEquals(1, playlist.getCurrentIndex());
        // The Playlist's playerState is expected to follow the service's state, not only its
        // index.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Tone B", service.getNowPlayingText());
        // The 1000 ms comes from the media-info provider set in setUp.
        assertEquals(1000, service.getDuration());
        // Playing is expected to post exactly one notification.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        AudioItem paused = lastBroadcast("STATE_CHANGED").getParcelableExtra(PKG + ".extra.CURRENT_ITEM");
        assertEquals("tone_a.wav", paused.uri);

        // Play with the same index while paused resumes: the history gains only "Playing", with no
        // second "Preparing".
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void anotherAppTakingTheFocusPausesPlayback() {
        send(service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The shadow keeps the last focus request; calling its listener with AUDIOFOCUS_LOSS plays
        // the part of another app taking the focus.
        shadowOf(audioManager).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void nextAtTheEndStopsWithoutRepeat() {
        // Index 2 is the last track, so next has nowhere to go.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);

        // Without repeat, next past the end stops and clears the current item, and the now-playing
        // text falls back to the no_track string.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAtTheEndWrapsWithRepeatAll() {
        // With ALL_TRACKS, next from index 2 wraps to index 0 and playback continues.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);

        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackEndingWithRepeatOnePlaysItAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // Advancing 1500 ms passes the 1000 ms track length, so the track ends; ONE_TRACK replays
        // index 2, giving a second Preparing and Playing pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void aTrackThatFailsReportsAnErrorAndTheNextOnePlays() {
        // Registering an IOException for the remote URL makes setting that data source fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new java.io.IOException("gone"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);

        // The error message is formatted with the failing track's title, errorCount counts the one
        // failure, and with ALL_TRACKS the service moves on from index 2 to index 0, which plays.
        assertEquals(app.getString(R.string.audio_service_unable_to_play, "Remote"),
                lastBroadcast("ERROR").getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
        assertEquals(1, service.errorCount);
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlaysAUrlAndPausesIt() {
        String url = "http://127.0.0.1:8765/soundboard/clip.wav";
        // Resetting drops the provider set in setUp, so the 2000 ms info added for this URL is
        // what the player reports.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(2000, 0));
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();

        // The URL action carries the clip as the intent's data, not as a playlist index.
        soundboard.onStartCommand(new Intent(PKG + ".soundboard.action.URL", Uri.parse(url), app,
                SoundboardService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(soundboard.isPlaying());
        assertTrue(soundboard.isStreaming());
        assertEquals(2000, soundboard.getDuration());

        // These commands are not followed by idling the looper, so the pause and resume are
        // expected to take effect within onStartCommand itself.
        soundboard.onStartCommand(new Intent(PKG + ".soundboard.action.PAUSE_IF_PLAYING"), 0, 2);
        assertEquals(AudioService.PlaybackState.Paused, soundboard.getState());
        soundboard.onStartCommand(new Intent(PKG + ".soundboard.action.PLAY_IF_PAUSED"), 0, 3);
        assertTrue(soundboard.isPlaying());
    }

    @Test
    public void soundboardPauseAndStopTakeDownItsNotification() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        // The soundboard gets the playlist directly, with no AudioService involved.
        soundboard.setPlaylist(playlist);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent play = new Intent(PKG + ".soundboard.action.PLAY").putExtra(PKG + ".extra.TRACK_INDEX", 1);

        soundboard.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The notification text is the track title followed by the audio_notification_playing
        // string in parentheses.
        assertEquals("Tone B (" + app.getString(R.string.audio_notification_playing) + ")", shadowOf(
                shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        soundboard.onStartCommand(new Intent(PKG + ".soundboard.action.PAUSE"), 0, 2);
        // Pausing the soundboard removes its notification rather than updating it.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Playing again first means STOP is checked against a notification that is showing, not
        // one the pause already removed.
        soundboard.onStartCommand(play, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        soundboard.onStartCommand(new Intent(PKG + ".soundboard.action.STOP"), 0, 4);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * Builds the intent SetRingtoneService reads: the item, the asset folder and a RingtoneManager
     * type.
     */
    private Intent ringtoneIntent(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PKG + ".SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    @Test
    public void anAssetSetAsNotificationSoundIsCopiedOutAndBecomesTheDefault() throws Exception {
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        // As an ASSET track the item's bytes come from tone_a.wav under FOLDER in the app's
        // assets.
        AudioItem item = new AudioItem("tone_a.wav", "Tone A", null, AudioItem.TrackType.ASSET);
        // MediaStore (no provider here) numbers new entries from 1; what is written to it is kept
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Registering the stream captures whatever the service writes to the new entry, so the
        // copy can be compared byte for byte with the asset.
        shadowOf(app.getContentResolver()).registerOutputStream(entry, copy);

        // onHandleIntent runs on the test thread, so all its work has finished when it returns.
        ringtones.onHandleIntent(ringtoneIntent(item, RingtoneManager.TYPE_NOTIFICATION));

        try (InputStream asset = app.getAssets().open(FOLDER + "/tone_a.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
        // The first insert is expected to place the entry under the Notifications relative path
        // and flag it as a notification sound.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // the default sounds live in Settings.System, where RingtoneManager keeps them
        assertEquals(entry.toString(),
                Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // RINGTONE_SET reports success; the missing-file test expects ERROR instead.
        assertNotNull(lastBroadcastOf(PKG + ".SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void aTrackWhoseFileIsMissingGivesError() {
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        // missing.wav is not in the asset folder, so opening it fails.
        AudioItem item = new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET);

        ringtones.onHandleIntent(ringtoneIntent(item, RingtoneManager.TYPE_ALARM));

        assertNotNull(lastBroadcastOf(PKG + ".SetRingtoneService.ERROR"));
        // On failure no default alarm sound is written.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    /**
     * Keeps the last recorded broadcast with the given action; null when none matches.
     */
    private Intent lastBroadcastOf(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                last = intent;
        }
        return last;
    }
}
