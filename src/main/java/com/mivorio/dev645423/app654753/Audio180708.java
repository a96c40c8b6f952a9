/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, which it
 * drives with start intents. onCreate either builds the playlist straight from resource arrays or
 * asks Audio180708_PlaylistManager to load or expand it. The manager answers by broadcast:
 * PlaylistManagerReceiver installs the result, syncs it into the service, redraws the list and
 * starts a CacheRefreshTask. onStart binds the audio and cache services and registers four
 * receivers, and onStop undoes each of these and saves the playlist. Playback broadcasts update
 * the title, seek bar, play/pause buttons and blinking time only while the service plays this
 * screen's playlist. The repeat and shuffle modes live in shared preferences and are read back
 * whenever the menu, the indicators or a newly loaded playlist need them.
 */
package com.mivorio.dev645423.app654753;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music controls and its own item-click and
 * context-menu listener for the playlist rows that PlaylistAdapter draws.
 */
public class Audio180708 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils, and the share texts use it to
	 * get the app name.
	 */
	int appId = -1;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when the swatch color is not -1, and used there as the
	 * background of the music controls.
	 */
	private int toolbarColor;

	// Status text
	private String statusText;
	
	// Media player service
	private AudioService audioService;
	
	/**
	 * True from cacheConnection's connect callback until onStop unbinds or the service
	 * disconnects; onStart binds only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	
	/**
	 * Each receiver is non-null only while registered: onStart registers a receiver only when its
	 * field is null, and onStop unregisters it and nulls the field, so none is registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * At most one refresh runs at a time: startCacheRefresh cancels this task before it replaces
	 * it, and onStop cancels and drops it.
	 */
	private CacheRefreshTask refreshTask;

	/**
	 * Every action is ignored unless isPlayingCurrent holds, so a service playing some other
	 * playlist never changes this screen's title, seek bar or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String value = null;
			int position;
			
			if (isPlayingCurrent()) {
				if ("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED".equals(action)) {
					value = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.STATE");
					// The STATE extra must hold the name of a PlaybackState constant, because
					// valueOf throws for any other string.
					switch (AudioService.PlaybackState.valueOf(value)) {
						case Preparing:
							if (audioService != null) {
								// Preparing means a new track: the title is taken from the service
								// and the progress is zeroed before any position arrives.
								setTitle(audioService.getNowPlayingText());
							}
							updatePlayPause(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPause(true);
							stopBlink();
							break;
						case Paused: 
							updatePlayPause(false);
							startBlink();
							break;
						case Stopped:
							resetProgress();
							updatePlayPause(false);
							stopBlink();
							// A stop clears the title, unless the title already shows the no_track
							// text, which is kept.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitle("");
							}
							break;
						default:
							break;
					}
					
					// The row icons depend on the playback state, so each state change redraws the
					// whole list.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
					
				else if ("com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position shares the seek bar's scale, since updateSeekBar sets the
						// bar's max from the same service's getDuration; a missing extra counts as
						// 0.
						position = intent.getIntExtra("com.mivorio.dev645423.app654753.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}
				
				else if ("com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					value = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.NOW_PLAYING_TEXT");
					// A missing or empty text shows no_track. A non-empty text that arrives while
					// the service is stopped blanks the title, unless the title already reads
					// no_track.
					if (value == null || value.length() == 0) {
						value = getString(R.string.no_track);
					} else {
						if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
							value = "";
						}
					}
					
					setTitle(value);
				}
				
				else if ("com.mivorio.dev645423.app654753.broadcast.ERROR".equals(action)) {
					// The error message replaces the title; a broadcast without a message leaves
					// the title as it is.
					value = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE");
					if (value != null) {
						setTitle(value);
					}
				}
			}
		}
	}
	
	/**
	 * Both ringtone outcomes are received, but neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone was set successfully, nothing more to do.
			}
			
			else if ("com.mivorio.dev645423.app654753.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here.
			}
		}
	}
	
	/**
	 * Handles the playlist manager's answers to the LOAD and EXPAND requests sent by loadPlaylist
	 * and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = null;
					
			if ("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced below. It is true when
				// the service has no playlist or is playing the one shown now, and only then does
				// the service take the new list.
				boolean needUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes are read from preferences and stamped onto the loaded list, so the
				// user's saved choice wins over whatever the file held.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist pl = Audio180708_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.order = order;
					
					// The order matters. applyPlaylist syncs the list into the service and keeps
					// its current track, refreshList rebinds the adapter and may start a pending
					// play, the indicators are redrawn, the cache states are resynced, and the
					// list is saved back with the stamped modes.
					applyPlaylist(playlist);
					refreshList();		
					refreshModes();
					startCacheRefresh();
					savePlaylist();
					
					if (needUpdateService) {
						// Add a playlist to the service
						// so we know what order to go to the next track, etc.							
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					// A service that is still paused on this list gets its blinking time back
					// after the reload.
					updateSeekBar();
					if (audioService != null && isPlayingCurrent() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();		
					}
				}
			}

			else if ("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built again from the track resources.
				expandPlaylist();
			}
					
			else if ("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except the save, because expandPlaylist already
				// asked the manager to save after expanding.
				boolean needUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist pl = Audio180708_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.order = order;
					
					applyPlaylist(playlist);
					refreshList();		
					refreshModes();
					startCacheRefresh();
					
					if (needUpdateService) {
						// Add a playlist to the service
						// so we know what order to go to the next track, etc.							
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				
				// The spinner is hidden even when no playlist came back, so it never stays on
				// after an expansion ends.
				hideProgress();
			}
					
			else if ("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name for valueOf; only
					// ERROR_EXPANDING ends the spinner, and other statuses change nothing.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_EXPANDING:
							hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Each LOADED broadcast from the cache service restarts the cache refresh; the intent's
	 * contents are not read.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// The cache file has loaded: the rows are synced with it.
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheRefresh();
		}
	}
	
	// Playlist
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded through the playlist manager. It is kept
	 * across recreation, and it decides whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When true, refreshList or onServiceConnected plays track 0 and clears the flag; onCreate
	 * starts it as false.
	 */
	private boolean pendingPlay;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
	 */
	private boolean retaining;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheHolder cacheRef;

	// List related
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * progressPending records a spinner asked for before the refresh menu item existed;
	 * onCreateOptionsMenu shows it once the item is found. needRefreshAction decides whether the
	 * refresh item stays in the menu at all.
	 */
	private boolean progressPending, needRefreshAction;
	private MenuItem refreshItem;

	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	
	// Data for menu handlers
	private int pendingRequestCode = -1;
	/**
	 * These carry the action code (1 ringtone, 2 notification, 3 alarm) and the row index across a
	 * permission prompt or the write-settings screen; -1 in both means nothing is pending.
	 */
	private int pendingTrack = -1;

	// Media player type
	private PlayerType playerType = PlayerType.STREAM;
	
	// For showing toasts
	private Toast toast = null;

	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * The texts of track info dialog 2. onSaveInstanceState saves them so the dialog can be filled
	 * again after recreation.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	int infoScrollY;
	/**
	 * Non-null while a track info lookup for this item is under way. It is saved with the instance
	 * state and tells onCreate that a fetch was interrupted.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	private View infoView;
	
	// Text colors
	private int activeColor = 0xDfffffff, inactiveColor = 0xDfffffff;
	
	// Service bindings
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives. Together with
	 * serviceBound it stops onStart from binding twice and lets onStop unbind a bind that is still
	 * pending.
	 */
	private boolean bindRequested = false;

	// Context menu options
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareMenu = true;

	/**
	 * A live stream whose uri equals this gets no info fetch; dialog 3 shows its title and
	 * description at once. It is kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadStream;

	private boolean blinkOn = false;

	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while playback is paused; BlinkHelper decides when ticks run.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds the share text for one item. A titled item gives the title, then album, artist and
	 * year in brackets in that order, skipping empty ones, then the uri if it is shareable. For
	 * example, title "Song", album "Live" and artist "Band" give "Song (Live, Band)". An untitled
	 * item gives its uri alone, and a null item gives an empty string.
	 */
	private String buildNowPlaying(AudioItem item) {
		String title = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				title = track;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}				
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
					title = s;
				}			
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to format. An empty one stays empty, so
		// the callers fall back to the app name.
		return title.length() == 0 ? "" : getString(R.string.listening_to, title);
	}

	/**
	 * Code 1, 2 or 3 selects ringtone, notification or alarm. With storage permission already
	 * granted, the sound is set at once and the pending data cleared. Otherwise the permission is
	 * requested, after a confirmation dialog when the system asks for a rationale, and the answer
	 * arrives in onRequestPermissionsResult under the same code. Any other code does nothing.
	 */
	private void saveWithPermission(int code, int track) {
		pendingRequestCode = code;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is
				// requested only if the user confirms.
				showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrack= -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the code stored at the top of
								// this method, so the permission result comes back under the right
								// code.
								ActivityCompat.requestPermissions(Audio180708.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								// Dismissing the dialog also cancels the action
								pendingRequestCode = -1;
								pendingTrack = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog also cancels the action
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		} else {
			// Permission has already been granted
			switch (code) {
				case 1:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager to read Audio180708_playlist.json, passing the maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent i = new Intent("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.action.LOAD", null, this, Audio180708_PlaylistManager.class);
		i.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", "Audio180708_playlist.json");
		i.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(i);
	}
	
	/**
	 * Fills the dialog fields from an item and an optional fetch result. With a result, a
	 * non-empty song title is put under the item title after two line separators, for example
	 * "Radio One", a blank line, then "Tune". The server block lists online or offline, current
	 * and unique listeners, peak, max and bitrate, one per line. Artist, album and year are always
	 * cleared here.
	 */
	private void setTrackInfo(AudioItem item, FetchResult result) {
		String newline = System.getProperty("line.separator");
		// This is a reference comparison, so only the very instance that FetchResult.empty()
		// returns counts as no result.
		if (result != null && result != FetchResult.empty()) {
			if (result.getSongTitle().length() > 0) {
				infoTitle = item.title + newline + newline + result.getSongTitle();
			} else {
				infoTitle = item.title;	
			}
			infoShoutcast =
				(result.serverStatus != 0 ? getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) + newline +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
				getString(R.string.metadata_bitrate, result.bitrate);	
		} else {
			infoTitle = item.title;
			infoShoutcast = "";
		}
		
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}
	
	// Clears the lookup under way; the track-info listener and show task call it before they fill the fields
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	// The new text is shown from its top
	void resetTrackInfoScroll() {
		infoScrollY = 0;
	}

	// Dialog 2 left from an earlier lookup is dropped, so showDialog builds it again
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Runs the dialog switch on the handler's thread. It closes the progress dialog 3, fills the
	 * fields, resets the scroll, drops the old dialog 2 and then shows a freshly built one that
	 * onPrepareDialog fills.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult result) {
		
		resetTrackInfo();

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					resetTrackInfoScroll();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);
				}
			});	
		}
	}

	/**
	 * SHUFFLE only recolors the indicator, keeping its drawable; SEQUENTIAL and any other order
	 * restore the shuffle icon in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder order) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (order) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}			
		}
	}

	/**
	 * The local list is reshuffled on each SHUFFLE. The service's list gets the same order
	 * setting. The mode is committed to preferences under PLAYLIST_MODE so getShuffleMode and
	 * later screens read it back, and a non-empty msg is shown as a toast.
	 */
	private void setShuffle(Playlist.PlaylistOrder order, String msg) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist spl = audioService != null ? audioService.getPlaylist() : null;
		if (spl != null) {
			spl.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				// The service's list is shuffled only when its order differs from the local
				// list's; a service list that already has the local order keeps it.
				boolean alreadyShuffled = (playlist != null ? spl.hasSameOrder(playlist) : false);
				if (!alreadyShuffled) {
					spl.shuffle();
				}
			}
		}

		updateShuffleIcon(order);

		// Save for next time
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev645423.app654753.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the repeat icon in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the local list, redraws the indicator, and commits the
	 * mode under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeat(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		// Save for next time
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev645423.app654753.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share clickListener, so it must switch on which; dismissing the dialog with
	 * back reaches cancelListener instead.
	 */
	private void showConfirm(String message,
			         DialogInterface.OnClickListener clickListener,
			         DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The pause button shows only when playing is true and the service plays this screen's list;
	 * in every other case the play button shows. Exactly one of the two is visible after this
	 * call.
	 */
	private void updatePlayPause(boolean playing) {
		boolean showPause = playing && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False when no cache service is bound or the uri is null or empty; otherwise it tells whether
	 * the file at the cache service's path for this uri exists.
	 */
	private boolean isCachedOnDisk(String uri) {
		AudioCacheService svc = cacheService;
		return svc != null &&
			uri != null && uri.length() > 0 &&
			(new File(svc.getPath(uri))).exists();
	}
	
	/**
	 * A null uri counts as the bad stream, so it is never fetched.
	 */
	private boolean isNotLastBadStream(String uri) {
		return uri != null && !uri.equals(lastBadStream);
	}
	
	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50. onActivityResult then continues with saveWithPermission using the stored code and
	 * track. The other buttons and cancelling clear the pending data.
	 */
	private void requestWriteSettings(final int code, int track) {
		pendingRequestCode = code;
		pendingTrack = track;
		showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev645423.app654753"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		});
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. With no service
	 * list, the new list is simply set. If the service's list differs in content from the shown
	 * list and also does not match newPlaylist, the service is playing something else, so the
	 * method returns and leaves it alone.
	 */
	private void applyPlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			// Get the playlist currently playing in the service
			Playlist splOld = audioService.getPlaylist();
			if (splOld != null) {
				Playlist.prepareSync();

				// The comparison is with the list shown now, not with newPlaylist; when the
				// contents are equal, newPlaylist keeps its own current index.
				if (!splOld.contentEquals(playlist)) {
					if (!splOld.matches(newPlaylist)) {
						return;
					}

					// Select the track the service is playing in the new playlist
					int selectedTrack = splOld.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item.
					// Otherwise the item is looked up in the new list by identity and then by uri,
					// and -1 results when the service has no current item.
					if (selectedTrack == -1 || !AudioItem.areSameTrack(splOld.getItem(selectedTrack), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							selectedTrack = newPlaylist.indexOf(ai);
							if (selectedTrack == -1) {
								selectedTrack = newPlaylist.indexOfUri(ai.uri);
							}
						} else {
							selectedTrack = -1;
						}
					}

					// An index that is not found leaves newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(selectedTrack)) {
						newPlaylist.setCurrentIndex(selectedTrack);
					}
				}

				// The playback state is copied so that savePosition can store it with the new
				// list.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	// Show a toast
	private void showToast(String msg) {
		// One Toast is created and reused, so a new message replaces the text of the one already
		// showing; null or empty messages are ignored.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}		
	}
	
	// Set proper colors
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.createThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and a track that is not a live
	 * stream, and shows a toast naming the failed condition otherwise. The actual work goes to
	 * SetRingtoneService along with the asset folder, because asset tracks are located relative to
	 * it. A device without phone hardware refuses only the ringtone type.
	 */
	private void setRingtone(int track, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem ai = null;
			if (playlist != null) {
				if (playlist.isValidIndex(track)) {
					ai = playlist.getItem(track);
				}
				if (ai != null) {
					if (ai.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {	
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_ITEM", ai);
							i.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							i.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String info) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(info);
		}
	}

	/**
	 * Marks the index as current on the local list, then needs both the adapter's item at that
	 * index and a bound service. The service gets the playlist, a reset error count and the play
	 * intent. Clearing titleView makes the next updateSeekBar find the view again and take the
	 * title from the service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);	
		}

		PlaylistAdapter pa = (PlaylistAdapter)recycler.getAdapter();
		AudioItem ai = pa != null ? pa.getItem(index) : null;
		if (ai != null && audioService != null) {	
			// Add a playlist to the service
			// so we know what order to go to the next track, etc.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", index);

			startService(i);
			
			titleView = null;
			// An unbound service is bound with the same intent, and onServiceConnected then
			// updates the seek bar; an already-bound service sends no new connect, so the update
			// happens here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// The service is already bound so we didn't get a chance
				// to update.
				updateSeekBar();
			}
		}
	}

	/**
	 * On connect, the seek bar is updated, a paused service starts the blink, and the two
	 * playlists are reconciled. A non-empty service list that matches the local one replaces it,
	 * so the screen and service share one instance. An empty or missing service list is given the
	 * local one instead. A pending play then starts track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef holds the
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null) {
				if (audioService != null) {
					// Get the playlist currently playing in the service
					Playlist spl = audioService.getPlaylist();
					if (spl != null && spl.size() != 0) {
						if (playlist.matches(spl)) {
							playlist = spl;
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
							if (pa != null) {
								pa.setPlaylist(spl);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
					}

					if (pendingPlay) {
						playTrack(0);
						pendingPlay = false;
					}
				}
			}
			
			refreshModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the service is asked to load Audio180708_cache.dat and the cache states are
	 * synced at once; the LOADED broadcast starts another sync when loading finishes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache index is asked for as soon as the cache service connects. A service that
			// already holds it keeps its map; one holding another file saves that first.
			cacheService.requestCache("Audio180708_cache.dat");
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRef = null;
		}
	};

	private void setCurrentTime(String info) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(info);
		}
	}

	/**
	 * Gives the localized name for a RingtoneManager type; any other type throws. The callers here
	 * pass only the three constants handled.
	 */
	private String typeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Each item's id is the row index and its group is the action: 6 info, 1 ringtone (only on a
	 * device with phone hardware), 2 notification, 3 alarm, 4 share. onContextItemSelected reads
	 * both back. An invalid index adds nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (showRingtone && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotification) {		
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {	
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Puts a playlist built from the expander settings (path, modes and activity class, with no
	 * tracks added here) into the manager's shared slot. It then sends the four track resource
	 * arrays with a request to save after expanding. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, and both hide the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180708_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio180708/playlist_654753_645423_180708";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio180708_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180708_track_files);
		intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180708_track_titles);
		intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180708_track_descriptions);
		intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180708_track_types);
		intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", "Audio180708_playlist.json");
		intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showProgress();
	}
	
	/**
	 * statusText mirrors the title shown; other code compares it with no_track, and it is saved
	 * across recreation.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);	
		}
		if (titleView != null) {
			titleView.setText(title);	
		}
	}

	/**
	 * The adapter is created once and afterwards only receives the new playlist. The scroll
	 * position is restored from the activity's own preferences key listIndex, written by
	 * savePosition.
	 */
	private void refreshList() {
		// Create an adapter for the list of tracks
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180708));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending play starts track 0 only if the service is stopped, or paused on a
			// different list; the flag is cleared either way.
			if (pendingPlay && playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				boolean sameList = playlist.matches(pl);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingPlay = false;
			}
		}
	}

	/**
	 * The preferences default is OFF's name. A stored string must be a RepeatMode name, because
	 * valueOf throws for anything else. The fallback chain below runs only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev645423.app654753.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;	
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder order = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev645423.app654753.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
			order = Playlist.PlaylistOrder.valueOf(s);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Stores the first fully visible row for refreshList to restore, and also stores the
	 * playlist's state and current track. It runs on each pause and before a refresh.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the top of the list is stored instead.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// Save position for next time
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The current list index and the playlist status
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Any running refresh is cancelled first, so results from a stale pass are dropped, and the
	 * adapter receives the cache service so its rows can show cache states.
	 */
	private void startCacheRefresh() {
		// The rows' cache states are synced once both the playlist and the cache service are there.
		if (playlist != null && cacheService != null) {
			if (refreshTask != null) {
				refreshTask.cancel(true);
			}
			if (recycler.getAdapter() != null) ((PlaylistAdapter) recycler.getAdapter()).setCacheStore(cacheService);
			refreshTask = new CacheRefreshTask();
			refreshTask.activity = this;
			refreshTask.execute();
		}
	}

	/**
	 * True only when the service's playlist matches the one shown. Playback broadcasts, the seek
	 * bar and prev/next all key off this check.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	/**
	 * On Android 6.0 and later the system is asked whether this app may write settings. Older
	 * versions have no such runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean can;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		} else {
			// Old phones
			can = true;
		}
		return can;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhone() {
		TelephonyManager manager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a refresh item yet, the request is remembered, and onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * The time label is forced visible, so a blink stopped mid-cycle never leaves it hidden;
	 * nothing happens before the label has been looked up.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);	
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void hideProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	// Called from various places
	private void updateSeekBar() {
		
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingCurrent()) {
    			seekBar.setEnabled(true);
    			if (audioService.hasCurrentTrack()) {
    				seekBar.setMax(audioService.getDuration());
    				
    				if (titleView == null) {
    					setTitle(audioService.getNowPlayingText());
    				}
    				
    				int pos = audioService.getPosition();
    				if (pos != -1) {
    					seekBar.setProgress(pos);
    					setCurrentTime(TimeFormat.format(pos));
    				} else {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}

    				int duration = audioService.getDuration();
    				if (duration != -1) {
    					setTotalTime(TimeFormat.format(duration));
    				} else {
    					setTotalTime("0:00");
    				}

    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(positionUpdater, 1000); //if playing, use a post delayed thread to regularly update the seek bar through the positionUpdater
    				}
    			} else {
    				seekBar.setProgress(0);
    			}
    	        
    	        // A user drag seeks the service only while it plays this list, but the time label
    	        // follows the drag in any case.
    	        seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {  
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                		if (fromUser && audioService != null) {
	                			if (isPlayingCurrent()) {
	                				audioService.seekTo(progress);
	                			}
	                			setCurrentTime(TimeFormat.format(progress));
	                		}
	                	}

						public void onStartTrackingTouch(SeekBar seekBar) {}
						public void onStopTrackingTouch(SeekBar seekBar) {}
					}
				);
    	        
    	        updatePlayPause(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    		}
    	}
	}

	/**
	 * Refreshes the position once a second and reposts itself only while the service is playing,
	 * so it stops on its own after a pause or stop.
	 */
	private Runnable positionUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition(); //get current position
					if (position != -1) {
						seekBar.setProgress(position); //set seek bar progress
						setCurrentTime(TimeFormat.format(position)); //set current time in text view
					} else {
						seekBar.setProgress(position); //set seek bar progress
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000); //rerun after 1s to keep the view updated while playing
					}
				}
			}
		}
	};

	/**
	 * Zeroes the seek bar and the time label, looking the bar up first if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * The playlist goes to the manager through its shared slot before the SAVE intent, and the
	 * manager writes it to the file named in the extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.action.SAVE", null, this, Audio180708_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", "Audio180708_playlist.json");
		Audio180708_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Update the shuffle and repeat indicators from the saved modes
	private void refreshModes() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Handles the toolbar actions. Share prefers the service's now-playing text, unless it is
	 * no_track, plus a shareable uri. Without a current service track it builds the text from the
	 * local current item, and with neither it falls back to "listening to" plus the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String nowPlaying = "";
		switch (item.getItemId()) {
			case R.id.share:
				// Create a sharing intent
				if (audioService != null && audioService.hasCurrentTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, track);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += ai.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem ai = playlist.getCurrentItem();
						nowPlaying = buildNowPlaying(ai);
					}
				}

				String s = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : nowPlaying;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshList can return to it after the
				// expanded list arrives.
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffle(Playlist.PlaylistOrder.SHUFFLE, null);
				// handled stays false for the shuffle items, so the item also goes on to the
				// superclass.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffle(Playlist.PlaylistOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();	
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The item id is the row index, and the group picks the action. Groups 1 to 3 first need the
	 * write-settings grant, then storage permission, and end in setRingtone. 11 and 12 download a
	 * cacheable, non-live track with or without autoplay, through the bound cache service or a
	 * start intent when none is bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem ai;
		boolean handled;
		// The item id is the track index set in onCreateTrackContextMenu; the group id selects the
		// action.
		int index = item.getItemId();
		// An id of -1 carries no row index, so the item goes to the superclass.
		if (index != -1) {		
			handled = true;
			switch (item.getGroupId()) {
				case 6: // Track info
					if (playlist != null) {
						ai = playlist.getItem(index);
						if (ai != null) {
							pendingItem = ai;
							showDialog(3);
						}	
					}
					break;
				case 1: // Set as ringtone
					if (showRingtone) {
						if (canWriteSettings()) {
							saveWithPermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2: // Set as notification sound
					if (showNotification) {
						if (canWriteSettings()) {
							saveWithPermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3: // Set as alarm sound
					if (showAlarm) {
						if (canWriteSettings()) {
							saveWithPermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				case 4: // Share
					if (showShare) {
						Intent intent = null;
						if (playlist != null) {
							ai = playlist.getItem(index);
							if (ai != null) {
								String nowPlaying = buildNowPlaying(ai);
								String s = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : nowPlaying;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, s);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;	
				case 11: // Download and play
					if (playlist != null) {
						ai = playlist.getItem(index);
						if (ai != null && ai.isCacheable() && !ai.trackType.isLiveStream()) {
							AudioCacheService svc = cacheService;
							if (svc != null) {
								svc.download(ai.uri, false, true);
							} else {
								Intent i = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", ai.uri);
								i.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", true);
								startService(i);
							}
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						ai = playlist.getItem(index);
						if (ai != null && ai.isCacheable() && !ai.trackType.isLiveStream()) {
							AudioCacheService svc = cacheService;
							if (svc != null) {
								svc.download(ai.uri, false, false);
							} else {
								Intent i = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", ai.uri);
								i.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						ai = playlist.getItem(index);
						if (ai != null) {
							cacheService.cancelDownload(ai.uri);
						}
					}
					break;			
				case 14: // Play
					playTrack(index);	
					break;
				case 15: // Play
					playTrack(index);
					break;
				case 16: // Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the row is the current track of the list
						// the service is playing.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {	
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break;
				case 18: // Rewind to the start
					// The row's stored cache position is reset even when it is not playing; the
					// service also seeks to 0 when it is the current track. The list is redrawn
					// only when some reset happened.
					if (audioService != null && playlist != null) {
						boolean positionReset;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getTrackUri(index), 0);
							}
							positionReset = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getTrackUri(index), 0);
							positionReset = true;
						} else {
							positionReset = false;
						}
						if (positionReset) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete the cached copy
					if (playlist != null) {
						ai = playlist.getItem(index);
						if (ai != null) {
							AudioCacheService svc = cacheService;
							if (svc != null) {
								svc.deleteCachedFile(ai.uri);
							} else {
								Intent i = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", ai.uri);
								startService(i);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the controls, wires the buttons and the list, and restores the dialog and status
	 * fields. It then starts the playlist, unless the manager is already loading or expanding, in
	 * which case its broadcast will deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setToolbarTitle(R.string.Audio180708_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);	
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);	
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		if (appId == -1) {
			appId = AppUtils.getAppId(this);
		}
		
		boolean wasFetchingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStream = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			wasFetchingTrackInfo = pendingItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlay = false;
		if (!Audio180708_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// Non-expandable tracks are built here directly from the four resource arrays and
			// shown at once, without the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180708_track_types, R.array.Audio180708_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 is passed instead of DAY_IN_MILLIS while the track info
				// dialog was showing or a fetch was under way before recreation.
				boolean trackInfoOpen = showingTrackInfo || wasFetchingTrackInfo;
				loadPlaylist(!trackInfoOpen ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio180708/playlist_654753_645423_180708";
				Playlist.PlaylistExpander tracks = expander.addTracks(
						this,
						R.array.Audio180708_track_files,
						R.array.Audio180708_track_titles,
						R.array.Audio180708_track_descriptions,
						R.array.Audio180708_track_types
					);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.order = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {

			// On a fresh start while the manager is busy, expandability is computed here; after
			// recreation it came from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio180708_track_types, R.array.Audio180708_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio180708_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// Theme colors are used until onToolbarSwatchReady supplies the swatch colors.
		applyColors(-1);
	}

	/**
	 * Dialog 2 holds the track info, and closing it either way clears showingTrackInfo. Dialog 3
	 * is the fetch spinner. Cancelling it cancels the running task and removes the dialog, so the
	 * next showDialog(3) builds it again and starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				infoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						final TrackInfoTask task = infoTask;
						if (task != null) {
							task.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is either forced into the action bar with an icon or removed. The refresh
	 * item is kept only for expandable playlists, and a spinner requested earlier is shown on it
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int optionsId = R.menu.audio_list_options_menu;
		int shareMenuId = R.id.share;
		boolean hasParent = false;

		inflater.inflate(optionsId, menu);
		if (showShareMenu) {
			MenuItem menuItem;
			menuItem = menu.findItem(shareMenuId);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(shareMenuId);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, hasParent);
	}

	/**
	 * Cancels any running info lookup and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and playback state are saved on each pause, so refreshList can
		// restore them.
		savePosition();

		retaining = false;
	}

	/**
	 * Runs on each showDialog. For dialog 2, each section with empty text hides its heading, line
	 * and text. For dialog 3, each showing starts a fetch for pendingItem, and its listener or
	 * show task closes this dialog and opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		AudioItem ai;
		switch (id) {
			case 2:
				if (showingTrackInfo && infoView != null) {

					TextView tv = (TextView) infoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							tv.setText(infoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View heading = infoView.findViewById(R.id.artist_heading);
					View line = infoView.findViewById(R.id.artist_line);
					tv = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);	
						}
						if (line != null) {
							line.setVisibility(View.GONE);	
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = infoView.findViewById(R.id.album_heading);
					line = infoView.findViewById(R.id.album_line);
					tv = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);	
						}
						if (line != null) {
							line.setVisibility(View.GONE);	
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = infoView.findViewById(R.id.year_heading);
					line = infoView.findViewById(R.id.year_line);
					tv = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);	
						}
						if (line != null) {
							line.setVisibility(View.GONE);	
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					
					heading = infoView.findViewById(R.id.shoutcast_heading);
					line = infoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);	
						}
						if (line != null) {
							line.setVisibility(View.GONE);	
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = infoView.findViewById(R.id.description_heading);
					line = infoView.findViewById(R.id.description_line);
					tv = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the text has been laid
								// out; before that the view could not scroll to infoScrollY.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);	
						}
						if (line != null) {
							line.setVisibility(View.GONE);	
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}	
				break;
			case 3:
				ai = pendingItem;
				if (ai != null) {
					if (ai.trackType.isLiveStream()) {
						// A live stream is fetched only when its URI differs from lastBadStream.
						// Otherwise the dialog opens at once with the title and description only.
						if (isNotLastBadStream(ai.uri)) {
							// Get title from html
							Downloader.DownloadListener onFinish = new Audio180708DownloadListener(this, ai);
							ShoutcastInfoTask task = new ShoutcastInfoTask(onFinish);
							infoTask = task;
							task.execute(new String[]{ai.uri});
						} else {
							handler.post(new Audio180708ShowTask(this, ai));
						}
					} else {
						// For files and assets the tags fill artist, album and year.
						TrackInfoListener onFinish = new Audio180708TrackInfoListener(this, ai);
						// Asset tracks get a file descriptor from the APK's assets. An open
						// failure ends the lookup and posts the error task instead.
						if (ai.isAsset()) { 
							AssetTrackInfoTask task = new AssetTrackInfoTask(onFinish);
							infoTask = task;
							try {
								String uri = ai.uri;
								String folder = playlist != null ? playlist.assetFolder
										: "Audio180708/playlist_654753_645423_180708";
								// Assets are opened relative to the playlist folder when one is
								// set; for example folder "music" and uri "a.mp3" give
								// "music/a.mp3". A lookup restored before the playlist has loaded
								// again uses the screen's folder.
								String path = ((folder != null && !"".equals(folder)) ? folder + "/" + uri : uri);
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio180708ErrorTask(this));
								}
							}	
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(onFinish);
							infoTask = task;
							task.execute(new String[]{ai.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
								showToast(getString(R.string.error_could_not_get_selected_item));
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The checked shuffle and repeat entries are set from preferences each time the menu is about
	 * to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode mode;
		Playlist.PlaylistOrder order;
		MenuItem menuItem;
		SubMenu subMenu;
		int modeId;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				order = getShuffleMode();
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				} else {
					modeId = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(modeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				mode = getRepeatMode();
				switch (mode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem(modeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 are the ones saveWithPermission requested. A denial or an empty result does
	 * nothing, and the pending data is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrack = -1;
	}


	/**
	 * Only for expandable playlists: an EXPANDED status expands the list again, a SAVED status
	 * loads the file with a one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refreshAds();	

			PlaylistStatus ps = Audio180708_PlaylistManager.readStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while dialog 2 is showing. Every
	 * key written here is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);	
		
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadStream);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action unless a bind is already bound or pending, binds
	 * the cache service, and registers the receivers. The seek bar is then updated and stays
	 * disabled until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {	
			bindRequested = true;
			Intent i = new Intent("com.mivorio.dev645423.app654753.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev645423.app654753.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			// Register to receive messages from the audio service
			IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev645423.app654753.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev645423.app654753.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			// Register to receive messages from the ringtone service
			IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev645423.app654753.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			// Register to receive messages from the playlist service
			IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev645423.app654753.Audio180708.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null) {
			// Register to receive the loaded cache file from the cache service
			IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio180708_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
	      
		// A bind still waiting for its connection, or one whose service disconnected, is undone too.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The blinking stops while the screen is away; onServiceConnected starts it again.
		stopBlink();

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Views cached in fields are dropped, and the setters and updateSeekBar look them up again
		// after the next start.
		titleView = null;
		seekBar = null;
		hideProgress();
	}
	
	/**
	 * A swatch color of -1 leaves the controls' background unchanged; the text color still goes
	 * through applyColors, where -1 again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}	
		}

		applyColors(textColor);
	}

	/**
	 * Play sends the local list's current index, or 0 without a list. Prev and next go to the
	 * service only while it plays this list; otherwise they just move the local current row and
	 * redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {					
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", track);
					i.putExtra("com.mivorio.dev645423.app654753.extra.PLAYER_TYPE", 0);

					startService(i);
				}
			}
			
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);	
				}
			}
			
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);	
				}
			}

			else if (id == R.id.prev) {
				if (isPlayingCurrent()) {
					Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);	
				} else {
					if (playlist != null) {
						playlist.movePrevious();	
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}	
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);	
				} else {
					if (playlist != null) {
						playlist.moveNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			
			else if (id == R.id.indicator_shuffle) {
				Playlist.PlaylistOrder order = getShuffleMode();
				String msg = null;
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					order = Playlist.PlaylistOrder.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					order = Playlist.PlaylistOrder.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				setShuffle(order, msg);
			}

			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				String msg;
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						setRepeat(mode, msg);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						setRepeat(mode, msg);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						setRepeat(mode, msg);
						break;
					default:
						break;
				}
			}

		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. With the grant,
	 * the pending action continues to the storage-permission step; without it, the pending action
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system screen for the write settings permission
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrack != -1) {
					saveWithPermission(pendingRequestCode, pendingTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist items in line with the player and the files on disk
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Set by startCacheRefresh before execute and never null after that.
		 */
		Audio180708 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// one, and the samePlaylist checks below keep every row from being marked as
					// current.
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled, so startCacheRefresh or onStop can end a pass
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean isCurrent = ai.isSameTrack(current);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached && !(storageAvailable && activity.isCachedOnDisk(uri))) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (ai.isCacheable() && !ai.trackType.isLiveStream()) {
										activity.cacheService.download(ai.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached flags are checked against the disk.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
									&& !(storageAvailable && activity.isCachedOnDisk(uri))) {
								activity.cacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// A cancelled pass never redraws, so a refresh replaced by a newer one cannot repaint
			// with stale results.
			if (!isCancelled() && result && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
