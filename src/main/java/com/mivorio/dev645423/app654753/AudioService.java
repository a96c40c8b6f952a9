package com.mivorio.dev645423.app654753;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service the audio screens bind and start. It plays the tracks of the playlist it
 * was given with setPlaylist, by the index its play intent carries, moves through the list by the
 * list's order and repeat mode (the list's own moveNext/movePrevious rules), and tells the screens
 * what happens by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    public enum FocusState {
        LOST, GAINED
    }

    static final String ACTION_PLAY = "com.mivorio.dev645423.app654753.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev645423.app654753.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev645423.app654753.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev645423.app654753.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev645423.app654753.audio.action.PREVIOUS";
    static final String ACTION_REWIND = "com.mivorio.dev645423.app654753.audio.action.REWIND";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev645423.app654753.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev645423.app654753.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev645423.app654753.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev645423.app654753.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev645423.app654753.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev645423.app654753.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev645423.app654753.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev645423.app654753.broadcast.ERROR";

    // a track that fails is skipped for the next one while fewer errors than this happened since
    // the screen last reset errorCount (it does so whenever it hands over a list)
    static final int MAX_ERRORS = 3;

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState focusState = FocusState.LOST;
    AudioFocusController controller;
    int errorCount;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    private AudioItem currentItem;
    private boolean streaming;
    private String notificationMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new AudioFocusController(this);
        player = new AudioPlayer(this, this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
                playFromIntent(intent);
            else if (ACTION_PAUSE.equals(action))
                pause(true);
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_NEXT.equals(action))
                next();
            else if (ACTION_PREVIOUS.equals(action))
                previous();
            else if (ACTION_REWIND.equals(action))
                rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.release();
        player = null;
        if (focusState == FocusState.GAINED)
            controller.abandonFocus();
        hideNotification();
        super.onDestroy();
    }

    // ---- what the screens call on the bound service

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list the play intents' indexes refer to. The service plays from this very instance, so
     * its current index and playerState follow the player.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playbackState;
            if (autoPlay && playbackState == PlaybackState.Stopped && playlist.getCurrentItem() != null)
                playItem(playlist.getCurrentItem());
        }
    }

    /** Whether a list handed over with setPlaylist starts playing at once while nothing plays. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track comes from the network rather than from an asset or a file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** A track is prepared, so its duration and position mean something. */
    public boolean hasCurrentTrack() {
        return currentItem != null && player != null && player.isPrepared();
    }

    /** @return the position in ms, or -1 when unknown */
    public int getPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in ms, or -1 when unknown (also for a live stream) */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? getCurrentStreamTitle() : getString(R.string.no_track);
    }

    public void seekTo(int position) {
        if (player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
            onTrackProgress(getNowPlayingText(), position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // ---- what a subclass may change

    /** Sent as extra.PLAYER_TYPE with each state change. */
    int getServiceType() {
        return 0;
    }

    /** 0: a track that ends is followed by the next one of the list; otherwise playback stops. */
    int getPlaybackMode() {
        return 0;
    }

    /** Gets the player ready for another track: the old one goes, and the audio focus is asked for. */
    void resetPlaybackState() {
        if (player != null)
            player.reset();
        gainFocus();
    }

    /**
     * Plays the list's track at extra.TRACK_INDEX (the list's current index when missing, the first
     * track of the order when there is none). The track already loaded there goes on playing, or
     * resumes when paused; so does the loaded track (also a URL) when the intent has no index.
     */
    void playFromIntent(Intent intent) {
        if (!intent.hasExtra(EXTRA_TRACK_INDEX) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused)
                resume();
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            if (!playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                stop();
                return;
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (playbackState != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            if (playbackState == PlaybackState.Paused)
                resume();
            return;
        }
        playItem(item);
    }

    protected void onTrackProgress(String name, long time) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, (int) time);
        sendBroadcast(intent);
    }

    protected void onTrackError(String error) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(intent);
    }

    /** Hooks for a subclass; pause and stop hide the notification themselves. */
    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    /** Another track has been loaded. */
    protected void onPlaybackSkipped() {
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
    }

    protected void onPlaybackRewound() {
        onTrackProgress(getNowPlayingText(), 0);
    }

    /** AudioPlayer has prepared the track and started it. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationMessage(getNowPlayingText());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK keeps moveNext on the same track, which then plays again
        if (getPlaybackMode() == 0 && isPlaylistTrack()
                && playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED))
            playItem(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        return true;
    }

    /** Sets the state and tells the receivers; the list being played shows it too. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getServiceType());
        if (currentItem != null)
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    void setNotificationMessage(String message) {
        notificationMessage = message;
    }

    /** The current track's title, or its uri when it has none; null when nothing is loaded. */
    String getCurrentStreamTitle() {
        if (currentItem == null)
            return null;
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationMessage)
                .setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** @param abandonFocus true for a pause asked for by the user: other apps may then play */
    void pause(boolean abandonFocus) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            hideNotification();
            onPlaybackPaused();
        }
        if (abandonFocus && focusState == FocusState.GAINED) {
            controller.abandonFocus();
            focusState = FocusState.LOST;
        }
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused())
            playFromIntent(intent);
    }

    void next() {
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL))
            playItem(playlist.getCurrentItem());
        else
            stop();
    }

    /** At the start of the list (without ALL_TRACKS) the current track goes back to 0:00. */
    void previous() {
        if (playlist != null && playlist.movePrevious())
            playItem(playlist.getCurrentItem());
        else
            rewind();
    }

    void rewind() {
        if (player != null && player.supports(AudioPlayer.Capability.SEEK_TO))
            player.seekTo(0);
        onPlaybackRewound();
    }

    void stop() {
        if (player != null)
            player.reset();
        currentItem = null;
        streaming = false;
        setPlaybackState(PlaybackState.Stopped);
        // an empty text: the screens show "no track"
        sendNowPlayingText("");
        hideNotification();
        onPlaybackStopped();
        if (focusState == FocusState.GAINED) {
            controller.abandonFocus();
            focusState = FocusState.LOST;
        }
    }

    /** Plays the URL the intent's data holds. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null)
            playItem(new AudioItem(url, null, null, AudioItem.TrackType.REMOTE));
    }

    // ---- the player

    private void playItem(AudioItem item) {
        boolean trackChanged = !AudioItem.areSameTrack(item, currentItem);
        resetPlaybackState();
        currentItem = item;
        try {
            if (item.isAsset()) {
                streaming = false;
                String folder = playlist != null ? playlist.assetFolder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                player.play(getAssets().openFd(path));
            } else if (item.uri.startsWith("file:")) {
                streaming = false;
                player.play(Uri.parse(item.uri).getPath());
            } else if (item.uri.startsWith("/")) {
                streaming = false;
                player.play(item.uri);
            } else {
                streaming = true;
                player.play(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            trackFailed();
            return;
        }
        // the new title is in place before the receivers ask for it
        setPlaybackState(PlaybackState.Preparing);
        sendNowPlayingText(getNowPlayingText());
        if (trackChanged)
            onPlaybackSkipped();
    }

    private void resume() {
        gainFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        showNotification();
    }

    /** Reports the current track's failure, then plays the list's next track while the error budget lasts. */
    private void trackFailed() {
        errorCount++;
        String error = getString(R.string.audio_service_unable_to_play, getCurrentStreamTitle());
        if (getPlaybackMode() == 0 && isPlaylistTrack() && errorCount < MAX_ERRORS
                && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
            onTrackError(error);
            playItem(playlist.getCurrentItem());
        } else {
            // the error comes after the stop's empty text, so its message stays on the screens
            stop();
            onTrackError(error);
        }
    }

    /** The current item is the list's current track (and not a URL played on its own). */
    private boolean isPlaylistTrack() {
        return playlist != null && AudioItem.areSameTrack(playlist.getCurrentItem(), currentItem);
    }

    private void gainFocus() {
        if (focusState != FocusState.GAINED && controller != null) {
            if (controller.requestFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.GAINED;
        }
    }

    private void hideNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(NOTIFICATION_ID);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
