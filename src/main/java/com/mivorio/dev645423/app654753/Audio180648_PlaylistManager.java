/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a saved
 * playlist file and rejects it when it is older than a maximum age. EXPAND builds a new playlist
 * from the current one plus tracks taken from string-array resources, and SAVE writes the current
 * playlist to a file. Results go into a static current playlist shared across the process, and
 * each outcome is announced by a broadcast. Every state change goes through setStatus, which also
 * stores it in shared preferences so other components can poll it. A CANCEL request is caught in
 * onStartCommand on the main thread, flagging the running loader or expander for the worker to
 * notice.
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

public class Audio180648_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance: a playlist loaded by one run is the base
     * that a later EXPAND or SAVE run works on, and other components read it through the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent;
     * volatile makes the write visible across the two threads without locking.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander of the current EXPAND so onStartCommand and onDestroy can cancel it from
     * the main thread while the worker is building.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Used both for reading in LOAD and for writing in SAVE, so it holds whichever of the two ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status last persisted by setStatus; broadcastError and the NOT_LOADED
     * broadcast read it, so each failure path must call setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Lets other components seed the playlist that a later EXPAND or SAVE request operates on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio180648_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio180648_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            // LOAD: status goes to LOADING first, then ends as FRESH, STALE, NOT_FOUND,
            // ERROR_LOADING or CANCELLED_LOADING depending on the path taken below.
            if("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once; with a null filename the error broadcast
                // carries no FILENAME extra.
                if(playlistFilename == null || "".equals(playlistFilename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillisecs);
                // Checked after loading finishes, so a playlist read successfully is still
                // discarded if cancellation arrived meanwhile, and currentPlaylist keeps its
                // previous value.
                if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(playlistFilename, null);
                    return;
                }

                // The NOT_LOADED broadcast carries the status loadPlaylist left: NOT_FOUND, STALE
                // or ERROR_LOADING.
                if(playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", playlistFilename);
                    this.sendBroadcast(broadcastIntent);
                } else {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist replaces the shared one before the broadcast goes
                        // out, so a receiver that calls getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.sendBroadcast(broadcastIntent);
                    }

                }
            } else {
                boolean savePlaylistAfterExpanding;
                if("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    Playlist basePlaylist = currentPlaylist;
                    if(basePlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }

                    // Kept so that the error broadcasts further down report the id of the playlist
                    // that was to be expanded.
                    String oldPlaylistId = basePlaylist.id;
                    // An absent extra yields 0, which names no resource, so getStringArray throws
                    // for it; all four ids must name existing string arrays.
                    int filesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");
                    savePlaylistAfterExpanding = false;
                    // An empty filename never saves; a missing (null) filename still reads the
                    // flag, and if it is true savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if(!"".equals(playlistFilename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;
                    if(this.cancelled) {
                        // Reported once: the outcome checks below are skipped.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    } else if(basePlaylist != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if(this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.artworkUrl = basePlaylist.artworkUrl;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.copyright = basePlaylist.copyright;
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while addTracks or build
                    // runs; this check then reports CANCELLED_EXPANDING even if build returned a
                    // playlist, which is dropped.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if(expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one before the broadcast, and
                        // the broadcast reports the new playlist's id.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(broadcastIntent);

                        // Saving runs after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if(savePlaylistAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    }
                } else {
                    if("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.action.SAVE".equals(action)) {
                        this.setStatus(PlaylistStatus.SAVING);
                        String playlistFilename = intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME");
                        // savePlaylist itself handles a null current playlist or a missing
                        // filename by reporting ERROR_SAVING.
                        this.savePlaylist(currentPlaylist, playlistFilename);
                    }

                    // Cancelling is handled in onStartCommand.
                }
            }
        }
    }

    /**
     * Returns null on every failure and leaves the reason in status: ERROR_LOADING, STALE or
     * NOT_FOUND. On cancellation it returns null without changing status, and the caller turns
     * that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // The read time comes after this instant, so time spent reading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                this.loader.readFromFile(this, filename);
                if(this.loader.isCancelled() || this.loader.isFailed()) {
                    if(this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with the default one-day limit of 86,400,000 ms, a file stamped
                // 90,000,000 ms before now has that age, exceeds the limit and is STALE. A stamp
                // later than now gives a negative age, which is also STALE; a limit of 0 or less
                // turns the age check off.
                long age = now - this.loader.timestamp;
                if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
            } catch(FileNotFoundException e) {
                playlist = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                playlist = null;
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist and a null or empty filename before any writing starts.
        if(playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist to be written; onDestroy skips
        // cancelling the loader while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader == null) {
            return;
        }

        try {
            this.loader.writeToFile(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcastIntent);
        } catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus in other components sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status as the STATUS extra; FILENAME and PLAYLIST_ID are added only
     * when non-null, so receivers must expect either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(intent);
    }

    /**
     * Reads the value setStatus persisted, so it works from any component in the app without a
     * reference to the service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS")) {
            // valueOf throws for a string that is not a constant name; the stored string is only
            // ever written from status.name() in setStatus.
            playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if(status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
            return false;
        } else {
            return true;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if(status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is pending or running when the service is torn down, except while
        // saving, so a write in progress runs on.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Handled here instead of in onHandleIntent because this runs on the main thread at
            // once, while queued intents wait for the current job to finish. The intent still
            // passes to super and is queued, but onHandleIntent has no branch for it.
            if("com.mivorio.dev645423.app654753.Audio180648.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                // Stops the service; onDestroy then also cancels any pending or running expander,
                // and the loader too unless status is SAVING.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
