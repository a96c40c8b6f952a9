package com.mivorio.dev645423.app654753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev645423.app654753.Playlist.PlaylistExpander;
import com.mivorio.dev645423.app654753.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Results go
 * out as broadcasts, and the status is also kept in SharedPreferences so the static methods can
 * read it from other components.
 */
public class Audio180671_PlaylistManager extends IntentService {

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, so they are volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;

	// current playlist
	private static Playlist currentPlaylist;

	public Audio180671_PlaylistManager() {
		super("Audio180671_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}


	// ------------------------------
	// STATIC METHODS
	// ------------------------------

	/**
	 * Gets the current playlist stored in the PlaylistManager
	 *
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// This is static, so it outlives any one service instance. Successful LOAD and EXPAND
		// requests replace it before they broadcast.
		return currentPlaylist;
	}

	/**
	 *
	 *  Reads and returns the status of the PlaylistManager from the
	 *  SharedPreferences file. If the PlaylistManager has never
	 *  been used or if its status has never been stored, then
	 *  the default PlaylistStatus.UNKNOWN value will be returned.
	 *
	 * @param contextWrapper
	 *          The context wrapper required to access the
	 *          SharedPreferences
	 *
	 * @return The status of the PlaylistManager, or
	 *         PlaylistStatus.UNKNOWN if the status of the
	 *         PlaylistManager has never been stored in the
	 *         SharedPreferences file.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get SharedPreferences for the PlaylistManager
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFERENCE_STORE_NAME, Context.MODE_PRIVATE);

		// The default is returned only when the key is absent. valueOf throws if the stored string
		// is not the name of a PlaylistStatus constant.
		if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Determines whether the PlaylistManager is expanding
	 * a playlist.
	 *
	 * @param contextWrapper
	 *          The context wrapper required to access the
	 *          SharedPreferences
	 *
	 * @return true if the PlaylistManager is expanding a
	 *         playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// get the current status of the PlaylistManager
		PlaylistStatus status = readStatus(contextWrapper);

		// return true if the PlaylistManager is expanding the
		// playlist
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the PlaylistManager is loading
	 * or expanding a playlist.
	 *
	 * @param contextWrapper
	 *          The context wrapper required to access the
	 *          SharedPreferences
	 *
	 * @return true if the PlaylistManager is loading or
	 *         expanding a playlist, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// get the current status of the PlaylistManager
		PlaylistStatus status = readStatus(contextWrapper);

		// return true if the PlaylistManager is loading or
		// expanding the playlist
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines whether the PlaylistManager is saving
	 * or expanding a playlist.
	 *
	 * @param contextWrapper
	 *          The context wrapper required to access the
	 *          SharedPreferences
	 *
	 * @return true if the PlaylistManager is saving or
	 *         expanding a playlist, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// get the current status of the PlaylistManager
		PlaylistStatus status = readStatus(contextWrapper);

		// return true if the PlaylistManager is saving or
		// expanding the playlist
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// ------------------------------
	// SERVICE LIFECYCLE
	// ------------------------------

	@Override
	public void onCreate() {
		super.onCreate();

		// do nothing yet
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The system may pass a null intent here. It is still handed on to the superclass.
		if (intent != null) {

			final String action = intent.getAction();

			// if the PlaylistManager is being asked to
			// cancel an operation
			if (ACTION_CANCEL.equals(action)) {

				// set cancelled flag to true, so that queued requests
				// will not proceed with loading or expanding
				cancelled = true;

				// if a playlist is currently being loaded, tell the
				// playlist loader to abort
				if (storage != null) {
					// CANCEL runs here on the main thread rather than in onHandleIntent. Otherwise
					// it would wait in the queue behind the request it is meant to stop.
					storage.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				// if a playlist is currently being expanded, tell the
				// playlist expander to abort
				if (expander != null) {
					expander.cancel();
				}

				// stop the service since this request has been cancelled
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, but onHandleIntent ignores it. cancelled is never
		// cleared on this instance.
		return super.onStartCommand(intent, flags, startId);

	}


	@Override
	public void onDestroy() {

		// if a playlist is being loaded (and not saved), tell
		// the playlist loader to abort
		if (status != PlaylistStatus.SAVING) {
			// A loader is not cancelled while the status is SAVING, so a write in progress is left
			// to finish.
			if ((storage != null) && ((storage.isPending() || (storage.isRunning())))) {
				storage.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// if a playlist is being expanded, tell the playlist expander to abort
		if ((expander != null) && ((expander.isPending() || (expander.isRunning())))) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// LOAD
			if (ACTION_LOAD.equals(action)) {

				// set status
				updateStatus(PlaylistStatus.LOADING);

				// determine file to load
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default is MINUTE*60*24 = 86,400,000 ms, one day.
				final long maxAge =intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MINUTE*60*24);

				// The playlist can only be loaded if a file name was specified
				if ((filename != null) && (!"".equals(filename))) {

					// load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);

					// If the service has been cancelled, or the loader or the
					// expander was cancelled, the loaded playlist is not used.
					if ((cancelled) || ((storage != null) && (storage.isCancelled())) ||
	                        ((expander!= null) && (expander.isCancelled()))) {

						// set status to tell the activity that the PlaylistManager has been
						// cancelled
						updateStatus(PlaylistStatus.CANCELLED_LOADING);

						// broadcast error
						broadcastError(filename, null);
					}
						// send broadcast if the playlist couldn't be loaded
					else if (playlist == null) {

						// the playlist couldn't be loaded. Send broadcast
						// message to tell that the playlist couldn't be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else {

						// broadcast message to tell the activity that the playlist is ready to display
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is set before the broadcast so that receivers calling
						// getCurrentPlaylist see it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {

					// set status to error
					updateStatus(PlaylistStatus.ERROR_LOADING);

					// broadcast error
					broadcastError(filename, null);
				}
			}
				// EXPAND
			else if (ACTION_EXPAND.equals(action)) {

				// set status
				updateStatus(PlaylistStatus.EXPANDING);

				// the playlist to be expanded
				Playlist playlist = null;

				// The static is copied once, so a setCurrentPlaylist during expansion does not
				// change the template.
				Playlist playlistTemplate = currentPlaylist;

				// the id of the expanded playlist
				String playlistId = null;

				// first check the playlist template. No point proceeding if the
				// template doesn't exist
				if (playlistTemplate != null) {

					// get the id of the template playlist
					playlistId = playlistTemplate.id;

					// get the resource ids of the arrays used to expand the playlist
					final int filesResId =intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// get the name of the file to which the playlist is to be written
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name does not equal "", so saveAfterExpanding can be true with no
					// file name. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// If the service has been cancelled, do not proceed with expanding this playlist.
					if (cancelled) {

						// the playlist cannot be expanded because the process has been
						// cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// broadcast error
						broadcastError(null, playlistTemplate.id);
						// Reported once: the result checks below are skipped.
						return;
					}
					// try and expand the playlist
					else if (playlistTemplate != null) {

						final Resources resources = getResources();

						if (resources != null) {

							// The expander is kept in a field so that CANCEL and onDestroy on the
							// main thread can abort it.
							expander = new PlaylistExpander(playlistTemplate.id, playlistTemplate.name);

							if (expander != null) {

								// Get the files, titles, descriptions and track types
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.thumbnailRes = playlistTemplate.thumbnailRes;
								expander.audioTypeRes = playlistTemplate.audioTypeRes;
								expander.durationUnits = playlistTemplate.durationUnits;
								expander.keywordRes = playlistTemplate.keywordRes;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation wins over the result, as in LOAD.
					if ((expander != null) && (expander.isCancelled())) {
						// set status to tell the activity that the PlaylistExpander has been
						// cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// broadcast error
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						// send broadcast message to tell that
						// the playlist couldn't be expanded
						broadcastError(null, playlistId);
					}
					else {
						// set status
						updateStatus(PlaylistStatus.EXPANDED);

						// broadcast message to tell the activity that the playlist is ready to display
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template as the current playlist.
							// Its id is the one broadcast.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving happens after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);

					// send broadcast message to tell that the playlist template
					// is not available
					broadcastError(null, null);
				}
			}
				// SAVE
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// This saves whatever the current playlist is. If it is null, or the file name is
				// null or empty, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
				// CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}


	// ---------------------------------
	// HELPER METHODS
	// ---------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// This returns null unless the file opens, the loader is neither cancelled nor failed, and
		// the data is fresh.
		Playlist playlist = null;
		storage = new PlaylistLoader();

		if (storage != null) {
			try {
				// The time is taken before open, so the time spent opening is not added to the
				// age.
				long now = System.currentTimeMillis();

				storage.readFromFile(this, filename);

				if ((storage.isCancelled() == false) && (storage.isFailed() == false)) {

					// For example, a max age of 86,400,000 and an age of 90,000,000 gives STALE. A
					// timestamp 1,000 ms ahead of now gives an age of -1,000, which is also STALE.
					// A max age of zero or below skips the check.
					long age = (now - storage.timestamp);

					// A positive max age makes the playlist stale if it is older
					// than the max age or its timestamp lies in the future.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = storage.toPlaylist(this);
						// FRESH is set whatever read returns. A null result then goes out as
						// NOT_LOADED with status FRESH.
						updateStatus(PlaylistStatus.FRESH);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist to the file and broadcasts PLAYLIST_SAVED, or reports ERROR_SAVING
	 * through broadcastError.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {

			// update status to saving
			updateStatus(PlaylistStatus.SAVING);

			// get the store
			storage = new PlaylistLoader(playlist);

			if (storage != null) {
				try {

					// save the playlist to device storage
					storage.writeToFile(this, filename);

					// update status to say playlist has been saved
					updateStatus(PlaylistStatus.SAVED);

					// prepare broadcast message to tell that
					// the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					// broadcast message
					sendBroadcast(broadcastIntent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					// update status to error
					updateStatus(PlaylistStatus.ERROR_SAVING);

					// broadcast error
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * Updates the status of the PlaylistManager in the status SharedPreferences
	 *
	 * @param status
	 *          The new status of the PlaylistManager
	 */
	private void updateStatus(PlaylistStatus status) {

		// update status of this instance of PlaylistManager
		this.status = status;

		// get SharedPreferences file
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_STORE_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			// get SharedPreferences Editor
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				// update status
				editor.putString(PREF_KEY_STATUS, status.name());

				// save values to file
				editor.commit();
			}
		}
	}

	/**
	 * Send broadcast message when an error occurs. This error message
	 * is used by the activity which initiated the PlaylistManager
	 * to handle any errors.
	 *
	 * @param filename
	 *           The name of the file from which the playlist was being loaded
	 * @param playlistId
	 *           A unique ID identifying the playlist which is to be expanded or was expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the instance status, so updateStatus has to come before each call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
		

	// ------------------------------
	// CONSTANTS
	// ------------------------------
	
	private static final long MINUTE						= 60*1000;

	// BROADCASTS AND ACTIONS
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED			= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR						= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD							= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND						= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE							= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL						= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.action.CANCEL";

	// INTENT extras
	public static final String EXTRA_STATUS						= "com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME						= "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID					= "com.mivorio.dev645423.app654753.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID	= "com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID				= "com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PREF_KEY_STATUS					= "STATUS";

	/**
	 * readStatus and updateStatus have to use the same store name and key, or the status read back
	 * is always UNKNOWN.
	 */
	public static final String PREFERENCE_STORE_NAME		= "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager";

}
