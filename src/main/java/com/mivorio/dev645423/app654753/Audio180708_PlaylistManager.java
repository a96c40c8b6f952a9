/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist through a
 * Playlist.PlaylistLoader, EXPAND builds a new playlist from the loaded one plus four string-array
 * resources through a Playlist.PlaylistExpander, and SAVE writes the loaded playlist back to a
 * file. Each outcome is sent as a broadcast. Each status change is kept both in the status field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is... helpers. The loaded playlist sits in a static field shared across instances and with
 * getLoadedPlaylist and setLoadedPlaylist callers, so EXPAND and SAVE act on whatever was stored
 * there last. CANCEL is handled in onStartCommand, which flags the service and marks the current
 * loader or expander while a queued job may still be running.
 */
package com.mivorio.dev645423.app654753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class Audio180708_PlaylistManager extends IntentService
{
    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy and onStartCommand
     * read it on the main thread; other components read the preferences copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in the shown code, so once set,
     * every later LOAD on this instance reports CANCELLED_LOADING and every EXPAND reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance: a playlist stored by LOAD or EXPAND on one
     * instance is what SAVE or EXPAND on a later instance works on.
     */
    private static Playlist loadedPlaylist;

    /**
     * Replaced by every load and save, so it holds whichever loader ran last; onStartCommand and
     * onDestroy cancel it by setting its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio180708_PlaylistManager()
    {
        super("Audio180708_PlaylistManager");
    }

    // The default maximum age for using saved playlist is currently 24 hours.
    private Playlist
    loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
        // Returns null when the file is stale, missing or unreadable, or when the loader reports
        // cancelled or failed. The status says which, except for a cancel, where it is left
        // unchanged. A maxAgeMilliSecs of zero or less turns off the age check.
        Playlist playlist = null;

        // Stored in the field before reading, so a CANCEL on the main thread can mark this loader
        // while readFromFile is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file, so age is measured from the start of the
                // read. Example with the default 86,400,000 ms: a file stamped 25 hours earlier
                // gives diff 90,000,000 and is STALE, and one stamped 1 hour earlier gives
                // 3,600,000 and is FRESH.
                final long now = System.currentTimeMillis();
                loader.readFromFile(this, playlistFilename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long diff = now - loader.timestamp;

                    if (maxAgeMilliSecs > 0L) {
                        // A negative diff means the saved timestamp is later than now, and that
                        // case is treated as stale too.
                        if (diff < 0 || diff > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new loader wrapping it, then broadcasts ACTION_PLAYLIST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException ends instead
     * in ERROR_SAVING plus an ACTION_ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is committed before the write so that onDestroy sees it and leaves this
            // loader uncancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeToFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        // The in-memory copy feeds broadcastError, onDestroy and the NOT_LOADED extra, and the
        // preferences copy feeds readStatus.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which readStatus turns back into the constant with valueOf.
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR carrying the current status, so each caller sets the status first;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status setStatus last committed, from any component that has a context, and
     * returns UNKNOWN when no status has been stored yet. The stored string goes through
     * PlaylistStatus.valueOf, so it must name a constant of that enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Can't cancel saving once started.
        if (status != PlaylistStatus.SAVING) {
            // A running or pending loader is cancelled by setting its state, the same way as in
            // onStartCommand; loadPlaylist then sees isCancelled after readFromFile and returns
            // null.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap each other.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; a sender can pass zero or less
                // to accept a file of any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips the read and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Make sure the user hasn't cancelled while we were busy.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published only through the static field, and the
                            // broadcast carries just the filename, so receivers fetch it with
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local so this job uses one playlist even if setLoadedPlaylist
                // replaces the static field while it runs.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    // Each id defaults to 0 when its extra is missing, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so senders supply
                    // all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename still
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Make sure the user hasn't cancelled while we were busy.
                    if (!cancelled && sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and name, then copies its
                            // creation time, source file, update time and version, so the built
                            // playlist keeps the source's identity.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.createdAt = sourcePlaylist.createdAt;
                                expander.sourceFile = sourcePlaylist.sourceFile;
                                expander.updatedAt = sourcePlaylist.updatedAt;
                                expander.version = sourcePlaylist.version;

                                // If a cancel marks the expander during addTracks or build, the
                                // check below reports CANCELLED_EXPANDING whatever build returned.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        // Reported once: the result checks below are skipped.
                        return;
                    }

                    // Make sure the user hasn't cancelled while we were busy.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source in the static field, so a
                        // later SAVE or EXPAND works on it.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);

                        // The EXPANDED broadcast goes out before the save, so its receivers can
                        // run while the status moves on to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when no playlist was built and no expander reports cancelled,
                        // for example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been stored yet, or a caller cleared it with
                    // setLoadedPlaylist(null); the error broadcast then carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                setStatus(PlaylistStatus.SAVING);
                // A null loaded playlist or a missing filename becomes ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Uses only the committed status, so it works from components that hold no reference to the
     * service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio180708_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio180708_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio180708_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the shared playlist, or null until a LOAD, an EXPAND or setLoadedPlaylist stores
     * one.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets a caller seed the playlist that a later EXPAND or SAVE will act on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is what onHandleIntent checks after loading and before expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super as well, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Prefix for the action strings and the preferences file name; the extra keys spell out their
     * own prefix.
     */
    private static final String PACKAGE = "com.mivorio.dev645423.app654753.Audio180708";

    public static final String ACTION_EXPAND =
            String.format(Locale.US, "%s.PlaylistManager.action.EXPAND", PACKAGE);
    public static final String ACTION_LOAD =
            String.format(Locale.US, "%s.PlaylistManager.action.LOAD", PACKAGE);
    public static final String ACTION_SAVE =
            String.format(Locale.US, "%s.PlaylistManager.action.SAVE", PACKAGE);
    public static final String ACTION_CANCEL =
            String.format(Locale.US, "%s.PlaylistManager.action.CANCEL", PACKAGE);

    // Broadcasts
    public static final String ACTION_ERROR =
            String.format(Locale.US, "%s.PlaylistManager.broadcast.ERROR", PACKAGE);
    public static final String ACTION_PLAYLIST_EXPANDED =
            String.format(Locale.US, "%s.PlaylistManager.broadcast.PLAYLIST_EXPANDED", PACKAGE);
    public static final String ACTION_PLAYLIST_LOADED =
            String.format(Locale.US, "%s.PlaylistManager.broadcast.PLAYLIST_LOADED", PACKAGE);
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            String.format(Locale.US, "%s.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", PACKAGE);
    public static final String ACTION_PLAYLIST_SAVED =
            String.format(Locale.US, "%s.PlaylistManager.broadcast.PLAYLIST_SAVED", PACKAGE);

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * setStatus and readStatus must both use this file name for status polling to work.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILE =
            String.format(Locale.US, "%s.PlaylistManager", PACKAGE);
    public static final String PREFS_STATUS = "STATUS";

    /**
     * 86,400,000 ms, used when a LOAD intent has no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day
}
