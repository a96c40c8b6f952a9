package com.mivorio.dev645423.app654753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** @brief Provides Intent-based loading and expanding of and saving of Playlists.
 *
 * @nosubgrouping
 */
public class Audio180689_PlaylistManager extends IntentService {
    
    /**@name Action intent constants.
     * @brief Get the constant values to be put into Intents to receive the
     * actions described for the PlaylistManagerService.
     */
    /** @{ */
    
    /** Intent constant for saving the current Playlist to a file.
     *
     * Required parameter: FILENAME extra.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.action.SAVE";
    
    /** Intent constant for loading a Playlist from a file.
     *
     * Required parameter: FILENAME extra. Optional parameter: MAX_AGE extra.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.action.LOAD";
    
    /** Intent constant for expanding the current Playlist from string array resources.
     *
     * Required parameters: RES_ID extras.
     * Optional parameters: SAVE_AFTER_EXPANDING extra, FILENAME extra.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.action.EXPAND";
    
    /** Intent constant for cancelling any pending tasks. */
    public static final String ACTION_CANCEL = "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.action.CANCEL";
    
    /** @} */
    
    /** SharedPreferences tag string. */
    private static final String SHARED_PREFS_TAG = "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager";
    
    /** SharedPreferences key under which the current status is stored. */
    private static final String STATUS_KEY = "STATUS";
    
    /** Default maximum age of a loaded Playlist file (one day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Filename extra for LOAD, SAVE and EXPAND; it is also echoed back in the saved, loaded,
     * not-loaded and error broadcasts.
     */
    public static final String FILENAME_EXTRA = "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME";
    /** String ID number for the Playlist. */
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID";
    /** Resource IDs of the string arrays (files, titles, descriptions and track types)
     * from which a Playlist is expanded. */
    public static final String TITLES_RES_ID_EXTRA =
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String FILES_RES_ID_EXTRA =
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA =
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Indicates whether to save expanded Playlist after expanding it. */
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts; it is read from the status
     * field at the moment of sending.
     */
    public static final String STATUS_EXTRA =
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS";
    /**
     * Long value in milliseconds. Zero or negative turns off the age check; when absent,
     * DEFAULT_MAX_AGE_MILLISECS applies.
     */
    public static final String MAX_AGE_EXTRA =
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** @brief Actions for which broadcasts are sent to indicate success or failure of the PlaylistManager operation.
     */
    /** @{ */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev645423.app654753.Audio180689.PlaylistManager.broadcast.ERROR";
    /** @} */

    private volatile boolean cancelled;
    
    /** The loader used for the most recent load or save operation. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /** The expander used for the most recent expand operation. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /** The current status of the Services should always be recorded in this variable. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** The Playlist most recently loaded or expanded. */
    private static Playlist currentPlaylist;
    
    /**
     * IntentService needs a no-argument constructor; the name given here labels its worker thread.
     */
    public Audio180689_PlaylistManager() {
        super("Audio180689_PlaylistManager");
    }

    /** @brief Loads a playlist from file.
     *
     * @param filename Filename to use for loading the Playlist from a file.
     * @param max_age_millisecs Maximum age allowed for the file, in milliseconds.
     * @return Playlist loaded from the file, or null if no playlist could be loaded.
     */
    private Playlist loadPlaylist(String filename,
                                          long max_age_millisecs) {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before readFromFile(), so time spent reading the file is not
                // counted against the file's age.
                long current_time = System.currentTimeMillis();
                playlistLoader.readFromFile(this, filename);
                
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // nothing was loaded
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: with max 86400000 and a timestamp 90000000 ms old, the playlist is
                    // STALE. A timestamp in the future gives a negative age, which is also STALE.
                    long playlist_age_millisecs = current_time - playlistLoader.timestamp;
                    if ( (max_age_millisecs <= 0) ||
                         ((playlist_age_millisecs >= 0) &&
                          (playlist_age_millisecs <= max_age_millisecs))) {
                        // file successfully loaded.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // A stale file leaves the playlist null, so the caller broadcasts
                        // NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /** Reads the status value stored in the SharedPreferences file.
     *
     * @return The status value stored in the SharedPreferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // If we haven't used this class yet, or there is an error, return UNKNOWN, which is the default.
        PlaylistStatus current_status = PlaylistStatus.UNKNOWN;

        // Status lives in SharedPreferences so these static checks can read it without a service
        // instance.
        SharedPreferences shared_prefs =
            context.getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
        if (shared_prefs != null) {
            if (shared_prefs.contains(STATUS_KEY)) {
                current_status = PlaylistStatus.valueOf(
                    shared_prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return current_status;
    }
    
    /** @brief Set the Playlist that can be retrieved with getCurrentPlaylist.
     *
     * @param current_playlist Playlist to install.
     */
    static void setCurrentPlaylist(Playlist current_playlist) {
        currentPlaylist = current_playlist;
    }

    /** @brief Return the Playlist loaded or expanded by this module.
     *
     * @return Playlist instance that most recently was loaded or expanded by this module, or
     * null if no Playlist was loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// Invalid input still reports ERROR_SAVING through the error broadcast; filename may be
    	// null there.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}

    	else {
	        setStatus(PlaylistStatus.SAVING);
	        
	        // The new loader is kept in the field so that onDestroy sees the SAVING status and
	        // leaves this save running.
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.writeToFile(this, filename);
                // SAVED is stored before the broadcast, so receivers calling readStatus see the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra(FILENAME_EXTRA, filename);
                sendBroadcast(broadcast_intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and persists its name with commit(), which writes synchronously
     * on the worker thread. broadcastError reads the field, so callers must set the status first.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;

        SharedPreferences shared_prefs =
            getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
        if (shared_prefs != null) {
            SharedPreferences.Editor shared_prefs_editor = shared_prefs.edit();
            if (shared_prefs_editor != null) {
                shared_prefs_editor.putString(STATUS_KEY, new_status.name());
                shared_prefs_editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status; filename and playlist ID are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast_intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra(PLAYLIST_ID_EXTRA, playlist_id);
        }
        sendBroadcast(broadcast_intent);
    }

    /** Indicates whether there are any tasks that are either loading or expanding anywhere in the app. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Indicates whether there are any tasks that are saving or expanding anywhere in the app. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /** Indicates whether there are any tasks that are expanding anywhere in the app. */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is cancelled by writing
        // its state directly.
        if (status != PlaylistStatus.SAVING) {
            // only cancel the loader when not in SAVING state
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expansion is cancelled whatever the status is.
        if (playlistExpander != null) {
            // always cancel
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // unpackage data from intent and initiate request.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding is true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long max_age_millisecs = intent.getLongExtra(MAX_AGE_EXTRA,
                                                             DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loaded_playlist = loadPlaylist(filename,
                                                            max_age_millisecs);
                    // A cancel from this service, the loader or the expander replaces whatever
                    // status loadPlaylist set with CANCELLED_LOADING.
                    if (!cancelled
                        && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled()) ) {
                    	if (loaded_playlist != null) {
                	        Intent broadcast_intent = new Intent();
                	        broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                	        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                	        // Only a successful load replaces the static currentPlaylist;
                	        // failures keep the previous one.
                	        currentPlaylist = loaded_playlist;
                	        broadcast_intent.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(broadcast_intent);
                    	}
                    	else {
                	        // The status is the one loadPlaylist left: STALE, NOT_FOUND or
                	        // ERROR_LOADING.
                	        Intent broadcast_intent = new Intent();
                	        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                	        broadcast_intent.putExtra(STATUS_EXTRA, this.status.name());
                	        broadcast_intent.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(broadcast_intent);
                    	}
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the static playlist; the static is replaced
                // only after a successful expand.
                Playlist source_playlist = currentPlaylist;

                if (source_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlist_id = source_playlist.id;
                
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A save needs the flag and a non-empty filename. A null filename passes this
                    // test; savePlaylist then reports ERROR_SAVING.
                    boolean should_save_after_expanding =
                        !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist playlist;
                    // The cancelled flag stays set for the life of this instance, so later queued
                    // expands are refused as well.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source_playlist.id);
                        playlist = null;
                        // Reported once: the result checks below are skipped.
                        return;
                    }
                    else {
                        playlist = expand(intent, source_playlist);
                    }
                    
                    // This check runs after build() returns, so a late cancel discards even a
                    // completed expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {    // cancelled at the last minute
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
            	        Intent broadcast_intent = new Intent();
            	        broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            	        currentPlaylist = playlist;
            	        broadcast_intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        sendBroadcast(broadcast_intent);
                        
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (should_save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist runs its own checks; invalid input then
                // turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(FILENAME_EXTRA));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /** Expands the given Playlist using the string array resources named in the intent. */
    private Playlist expand(Intent intent, Playlist source_playlist) {
        Playlist playlist = null;
        
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        playlistExpander = new Playlist.PlaylistExpander(
            source_playlist.id, source_playlist.name);
        
        if (playlistExpander != null) {
        	// Each RES_ID extra must name a string-array resource. When an extra is absent the ID
        	// is 0, and getStringArray throws Resources.NotFoundException.
        	int files_res_id = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        	String[] file_data_array = resources.getStringArray(files_res_id);
        	int titles_res_id = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        	String[] title_data_array = resources.getStringArray(titles_res_id);
        	int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        	String[] description_data_array = resources.getStringArray(descriptions_res_id);
            int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String[] track_types_data_array = resources.getStringArray(track_types_res_id);

            // Metadata is copied from the source before addTracks(), so the expanded playlist keeps
            // the source's title, artist, description and album.
            playlistExpander.title = source_playlist.title;
            playlistExpander.artist = source_playlist.artist;
            playlistExpander.description = source_playlist.description;
            playlistExpander.album = source_playlist.album;

            playlist = playlistExpander.addTracks(file_data_array,
                                title_data_array,
                                description_data_array,
                                track_types_data_array)
                .build();
        }
        
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread at once, while onHandleIntent waits in the queue,
        // so a cancel takes effect during a running task. The loader here is cancelled even while
        // saving, unlike in onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            // stopSelf leads to onDestroy, which cancels any pending or running expander.
            stopSelf();
        }
        // The CANCEL intent still reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
