/*
 * Runs playlist work on a background worker thread, picking a load, expand, save or cancel step
 * from each incoming intent's action. Every step records a status in a volatile field and in
 * private shared preferences, so other components can check progress through the static helpers.
 * Data passes through one static current playlist: a load sets it, an expand reads and replaces
 * it, and a save writes it to a file. Outcomes go out as broadcasts carrying a filename, a status
 * or a playlist id. A cancel is caught in onStartCommand on the main thread, which flags the
 * running loader or expander and stops the service.
 */
package com.mivorio.dev645423.app654753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180714_PlaylistManager extends IntentService{

    /**
     * Static, so it outlives any one service instance and is shared with callers in the package;
     * LOAD and EXPAND replace it, SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev645423.app654753.Audio180714.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread, and cancellation writes must be seen by the
     * worker.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio180714_PlaylistManager() {
        super("Audio180714_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file was read, was not cancelled and is fresh enough, and sets the
     * status that the caller's not-loaded broadcast reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before reading, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStorage.readFromFile(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {   // don't return playlist if loading operation was cancelled or had error
                    long age = now - playlistStorage.timestamp;
                    // A max age of zero or less turns the age check off. With the one-day default
                    // of 86,400,000 ms, a file stamped two days ago has an age of 172,800,000 and
                    // is STALE. A timestamp in the future gives a negative age, which is also
                    // STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);      // playlist was too old
                    }
                } else if (playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from preferences rather than from a live instance, so it still answers
     * after the service has stopped. It returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            storedStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING, with an
     * error broadcast whose filename may be absent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.writeToFile(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                // Send broadcast with the filename
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also reached when writeToFile throws IOException, since success stays false.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first so that broadcastError, which reads the field, reports the same value.
     * commit writes synchronously, so the stored status is on disk before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These three checks read only the last stored status, so they reflect whatever step was
     * recorded most recently by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here; only a pending or running load is marked
        // CANCELLED, and the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");
                // One day is the default when the intent gives no max age.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back. Any one of the instance
                    // flag, the loader state or the expander state is enough.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Send broadcast with the filename
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else  {  // playlist == null; not found, stale or failed to load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename never touches storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFilename = intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");
                    // Only an empty string fails the first test. A missing filename (null) with
                    // the flag set still asks to save, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier in this instance's life aborts before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Reported once: the result checks below are skipped.
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander keeps the source playlist's id and name, so the
                            // expanded playlist's id matches the one reported in errors.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Location and config fields are copied from the current playlist,
                                // so the expanded one points at the same data.
                                expander.path = playlist.assetFolder;
                                expander.dataLocation = playlist.dataLocation;
                                expander.dataLocationLow = playlist.dataLocationLow;
                                expander.config = playlist.config;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel delivered through onStartCommand while addTracks runs marks the
                    // expander cancelled, and that wins even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send broadcast with the playlist ID
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in LOAD, so receivers read the
                        // expanded playlist.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                        // Saving runs after the EXPANDED broadcast, so the stored status moves
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {  // playlist == null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL act while the worker
     * is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.action.CANCEL".equals(action)) {
                // Never reset, so any later LOAD or EXPAND handled by this same instance is
                // reported as cancelled.
                cancelled = true;       // flag checked while loading or expanding
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();             // stop the service
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
