/*
 * Does playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the current one plus string-array resources named in
 * the intent, and SAVE writes the current playlist to a file. A successful load or expand replaces
 * the static currentPlaylist, which SAVE and EXPAND read later. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static query helpers can read it from any
 * context, and each outcome is announced by a broadcast. CANCEL is acted on as it arrives in
 * onStartCommand, flagging the loader and expander so the queued work sees it.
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

public class Audio180626_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and by code that calls the static
     * getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent. In the shown code nothing sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio180626_PlaylistManager() {
        super("Audio180626_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or interrupted. A cancel
     * or interrupt leaves the status as the caller set it (LOADING); a failed read gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        long now;
        long lastModified;
        long age;

        /* Allocate a PlaylistLoader instance */
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The time is taken before the read, so the age is measured from the start of the
            // load.
            now = System.currentTimeMillis();
            playlistStore.readFromFile(this, filename);
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                // Either the thread was cancelled, or interrupted while doing
                // something else, before the
                // store playlist from the file completed.
                if (playlistStore.isFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                lastModified = playlistStore.timestamp;
                age = now - lastModified;
                // A max age of zero or less turns the age check off. With one day allowed
                // (86,400,000 ms), a file modified 7,200,000 ms ago is FRESH. A timestamp in the
                // future gives a negative age, which counts as STALE.
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    playlist = playlistStore.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                } else {
                    updateStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that updateStatus last committed. It gives UNKNOWN when no status has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus;
        SharedPreferences preferences;

        readStatus = PlaylistStatus.UNKNOWN;

        preferences = context.getSharedPreferences("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // constant.
                readStatus = PlaylistStatus.valueOf(name);
            }
        }
        return readStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty list or filename skips the write and goes straight to ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(list);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.writeToFile(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                // Broadcast message that the playlist has been saved
                Intent playlistBroadcast = new Intent();
                playlistBroadcast
                        .setAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistBroadcast.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(playlistBroadcast);
                // The early return keeps a successful save from reaching the error status below.
                return;
            } catch (IOException e) {
                // An IOException during the write falls through to the ERROR_SAVING path.
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is saved with commit(), a write that blocks until it is stored, so the
     * static readers see it as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent playlistBroadcast = new Intent();
        playlistBroadcast.setAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.ERROR");
        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status field, so updateStatus must be called first for the
        // broadcast to report the new state.
        playlistBroadcast.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            playlistBroadcast.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            playlistBroadcast.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        sendBroadcast(playlistBroadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * The following helpers return true only for the listed states. A stored status that is not a
     * valid name makes readStatus throw.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING. Otherwise a pending or running load
        // is marked CANCELLED, and a live expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            /*
             * DO REQUESTED ACTION - - - - - - - - - - - - - - - - - - - - - - -
			 */
            if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.action.LOAD".equals(action)) {
                Playlist newList;
                String filename;
                long maxAgeMilliSecs;

                // LOADING is recorded before the filename is checked, so even a missing filename
                // passes through LOADING before ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);

                filename = intent
                        .getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                maxAgeMilliSecs = intent.getLongExtra(
                        "com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    newList = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel from any source, the flag, the loader or the expander, is reported
                    // as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newList != null) {
                        // Broadcast message that a playlist has been loaded
                        Intent playlistBroadcast = new Intent();
                        playlistBroadcast
                                .setAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist see the new list.
                        currentPlaylist = newList;
                        playlistBroadcast
                                .putExtra(
                                        "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(playlistBroadcast);
                    } else {
                        // Could not load playlist
                        Intent playlistBroadcast = new Intent();
                        playlistBroadcast
                                .setAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is the one loadPlaylist left behind, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        playlistBroadcast.putExtra(
                                "com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS",
                                status.name());
                        playlistBroadcast
                                .putExtra(
                                        "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(playlistBroadcast);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

				/*
                 * The expand playlist action makes the assumption that the base
				 * playlist has been supplied (either by loading a basic play-list
				 * from file or by other means). If it is null an error is generated.
				 */
                Playlist expandedList;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                boolean saveAfterExpanding;
                Playlist basePlaylist;
                String playlistId;
                String filename;
                Resources resources;

                // The current playlist is copied into a local once, so later writes to the static
                // field don't change this run.
                basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id; // Get the playlist id

                    // Each resource id defaults to 0 when its extra is missing.
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // doesn't exist.
                    filesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent
                            .getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, which passes the empty-string test. savePlaylist
                    // then reports ERROR_SAVING for it.
                    saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        expandedList = null;
                        // Reported once: the result checks below are skipped.
                        return;
                    } else {
                        resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    basePlaylist.id,
                                    basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander copies the base playlist's descriptive fields
                                // before the tracks from the four parallel resource arrays are
                                // added and the result is built.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.artist = basePlaylist.artist;
                                expander.year = basePlaylist.year;
                                expander.genre = basePlaylist.genre;
                                expander.imageUrl = basePlaylist.imageUrl;

                                expandedList = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedList = null;
                            }
                        } else {
                            expandedList = null;
                        }
                    }

                    // A cancel that reached the expander during the build wins over a built list.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedList != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Broadcast message that a playlist has been expanded
                        Intent playlistBroadcast = new Intent();
                        playlistBroadcast.setAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedList;
                        playlistBroadcast.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
                        sendBroadcast(playlistBroadcast);
                        // The save runs only after the EXPANDED broadcast has been sent, so
                        // listeners get PLAYLIST_EXPANDED before any save result.
                        if (saveAfterExpanding)
                            savePlaylist(expandedList, filename);
                    } else {
                        // Expanded playlist did not load
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // has neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

				/*
                 * The save-playlist action makes the assumption that the target
				 * playlist is the current playlist, and that its build has been
				 * completed (all tracks added). It will generate an error if the
				 * playlist has not been successfully loaded or expanded (the
				 * playlist will be null).
				 */
                Playlist saveList;
                String filename;

                // SAVE always writes whatever currentPlaylist holds at this moment, whether it
                // came from a load, an expand or setCurrentPlaylist.
                saveList = currentPlaylist;
                filename = intent
                        .getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");

                savePlaylist(saveList, filename);
            } else if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() without an id asks the service to stop now rather than after the
                // remaining queued intents.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued too. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
