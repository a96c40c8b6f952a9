/*
 * Drives one audio playlist screen: it gets its playlist, binds to AudioService for playback and
 * AudioCacheService for cached downloads, and mirrors their state in a RecyclerView list, a seek
 * bar and transport buttons. A fixed playlist is built from resource arrays; an expandable one is
 * loaded or expanded by Audio180626_PlaylistManager. Commands go out as service intents built from
 * the bound service's action strings. State comes back through broadcast receivers registered in
 * onStart and removed in onStop. When the local playlist matches the player's, both can end up as
 * one shared instance, and shuffle and repeat modes persist in shared preferences.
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
 * Implements the button listener and PlaylistAdapter's row click and context menu callbacks. The
 * adapter reports row positions, and these are used directly as indexes into the current playlist.
 */
public class Audio180626 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starting value for both activeColor and inactiveColor. It stays in place only if
     * applyToolbarTheme finds no toolbar theme and gets no icon color.
     */
    private final static int ADJUST_ACTIVE_COLOR = -536870913;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the row
     * position from the item id, so each group value must be distinct. A new entry needs both a
     * value here and a case there.
     */
    private final static int CONTEXT_MENU_RINGTONE = 1;
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_DOWNLOAD_GROUP = 11;
    private final static int CONTEXT_MENU_STREAM_GROUP = 12;
    private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_PLAY = 14;
    private final static int CONTEXT_MENU_STREAM = 15;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_CLEAR_CACHED_INFO = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_AUDIO = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it to resume the pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values do several jobs at once. They are the pending request code, the runtime
     * permission request code, and the request code cases in requestWritePermissionAndSet.
     * REQUEST_WRITE_SETTINGS sits at 50 so the settings result can't be mistaken for one of them.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * GETTING dialog is a spinner shown while a lookup runs, and TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Resolved from AppUtils.getAppId in onCreate while it is still -1. It is also passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeId = -1;
    private int toolbarColor;

    /**
     * Hold the sound type request code and the playlist row while the permission chain runs,
     * because the answer comes in a later callback. -1 in either one means nothing is pending. The
     * chain's exits (denied, cancelled, granted and set, or handed to the superclass) reset both
     * to -1.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when they match. After that, index moves and mode changes made through it are seen
     * by the player as well.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved with instance state, and the Stopped and
     * now-playing handlers compare it with the no-track string to decide whether to blank the
     * title.
     */
    private String statusText;

    // toast which can be reused to avoid flooding the user with toasts, particularly for shuffle
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. It is used to defer dialog changes until the current dialog callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * marks a bind whose connection may not have come yet, so onStart won't bind twice and onStop
     * still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Attaches to the playback service. It adopts or hands over the playlist, clears the service's
     * error count and auto play, then refreshes the seek bar, blinking, and the shuffle and repeat
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so queries such as getState
            // and getPlaylist are direct method calls rather than intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar(); // will update title view as well

            // A paused player gets the same blinking time cue that a Paused broadcast would give,
            // because that broadcast may have been sent while this screen was stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // sync the player's playlist with the one we loaded
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is replaced by ours. A non-empty one that does
                // not match is left alone, so playback from another list is not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service has a matching playlist, use its instance.
                    if (playlist.matches(servicePlaylist)) {
                        // After this, both sides hold one object, so a current-index move made
                        // here or in the service is visible to both.
                        playlist = servicePlaylist;

                        // The error counter is cleared and auto play is turned off each time this
                        // screen attaches to a matching list, before any play request from it.
                        audioService.errorCount = 0;

                        audioService.setAutoPlay(false);

                        // show the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Otherwise, put the playlist we just loaded into the service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    audioService.setAutoPlay(false);
                }

                // check whether a refresh was requested while service was connecting, and honor it
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Both indicators are redrawn from the stored modes, because getPlaylistMode and
            // getRepeatMode read preferences before the playlist.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference and bindRequested is
            // left as is, so onStop still calls unbindService.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    /**
     * Attaches to the cache service. It asks for this screen's cache file and syncs the rows with
     * it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks for this activity's own cache file as soon as the cache service is bound. A
            // service that already holds it keeps its map; one holding another file saves it first.
            audioCacheService.requestCache("Audio180626_cache.dat"); // loads the cache file
            // The sync starts at once with whatever the service holds. A later LOADED broadcast,
            // handled by AudioCacheServiceReceiver, starts it again.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its reference here. onStop is where it is nulled, together
            // with the unbind.
            cacheBound = false;
            cacheStatus = null;
        }
    };
    private CacheHolder cacheStatus;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Vertical scroll of the track info dialog. It is sampled in onSaveInstanceState while the
     * dialog shows, applied in onPrepareDialog after the description is laid out, and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * The inflated track info layout, replaced every time DIALOG_TRACK_INFO is built.
     * onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * when null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The running cache sync, if there is one. startCacheSync cancels it before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean initialFlag = true;
    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;

    // getting track info
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info fetch. Cancelling the progress dialog or destroying the activity
     * cancels it, and resetTrackInfo drops it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts for the info dialog. showTrackInfo fills them, onPrepareDialog hides each block whose
     * text is null or empty, and all are saved and restored so a rotation can show the same
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment a result dialog is requested until it is confirmed or cancelled.
     * onCreate reads the restored value to choose a zero playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * URI of the stream whose status lookup failed, compared by isNotLastBadStream. It is volatile
     * because it is read on the UI thread and may be written elsewhere. It survives restarts
     * through instance state.
     */
    volatile String lastBadStream;

    // playlist views
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. onServiceConnected and refreshPlaylistView honor it by playing track 0,
     * once the service or playlist they need is present.
     */
    private boolean refreshPending;
    /**
     * Rows are bound by PlaylistAdapter. layoutManager also saves the first visible row to
     * preferences and scrolls back to it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is null until onCreateOptionsMenu keeps it, or when the menu
     * drops it, and showRefreshProgress puts the spinner into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is asked for before refreshMenuItem exists, so onCreateOptionsMenu can
     * show it later. It is saved with instance state.
     */
    private boolean progressSpinnerPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for an
     * expandable playlist.
     */
    private boolean refreshActionNeeded;
    /**
     * Gates for the row menu entries and the share action. Each one controls both adding its entry
     * and acting on it when it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Views are found lazily through findViewById by the setters. onStop nulls titleView and
     * seekBar so they are looked up again, and a null titleView also makes updateSeekBar rewrite
     * the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * activeColor tints the controls, the texts and any indicator that is on. inactiveColor tints
     * indicators that are off.
     */
    private int activeColor = ADJUST_ACTIVE_COLOR;
    private int inactiveColor = ADJUST_ACTIVE_COLOR;

    /**
     * Display rotation recorded in onCreate, or -1 if there was no display.
     */
    private int lastRotation = -1;

    private boolean blinkVisible = false; // used to blink the current time text
    /**
     * Each tick flips the current time between visible and hidden. Anything that stops the helper
     * also sets the view visible again, so it is never left hidden.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background pass that corrects the cache entries of this playlist. It clears cached marks
     * with no usable file, restarts queued downloads, and sets the player's current track to its
     * live state. It returns whether anything changed, so onPostExecute redraws the list only
     * once. owner must be set before execute, and its fields and services are read from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by startCacheSync just before execute. doInBackground uses it without a null
         * check.
         */
        Audio180626 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Any correction sets this, so the adapter is notified once at the end rather than
            // once per track.
            boolean needRefresh = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both policies are read once per pass, so a change made during a pass takes
                // effect on the next sync.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean queueingEnabled = CachePolicy.isAutoDownloadEnabled();

                // update the cache states from the playlist
                if (owner.audioService != null) {
                    // When the service holds a different list, currentItem is the empty item, so
                    // isSameTrack compares each row against that instead of a real track.
                    boolean playlistPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // isCancelled is checked on every step, so a cancel from startCacheSync or
                    // onStop ends the pass between tracks.
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);

                            if (owner.audioCacheService.contains(trackUri)) {
                                CacheItem status = owner.audioCacheService.getItem(trackUri);

                                // Example: a track marked cached whose file was deleted, or any
                                // cached track while caching is disabled, is set to not cached and
                                // the list is redrawn.
                                if (status.cached && ! (cachingEnabled && owner.isCachedFileAvailable(trackUri))) {
                                    // item is marked as cached, but the cached file can't be used
                                    owner.audioCacheService.setCached(trackUri, false);
                                    needRefresh = true;
                                }

                                CacheItem.CacheState prevState = status.state;
                                // A QUEUED entry is restarted only when auto download is on and
                                // the track is cacheable and not live. It uses the same flags as
                                // the stream menu action.
                                if (queueingEnabled && prevState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && ! track.trackType.isLiveStream()) {
                                        owner.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if (prevState == CacheItem.CacheState.PLAYING || prevState == CacheItem.CacheState.STREAMING) {
                                    if (! playlistPlaying || ! isCurrentTrack) {
                                        // the item was playing but no longer is
                                        owner.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // if it's the current track, set the state to match the player
                            if (playlistPlaying && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if ( owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        owner.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    // it's paused
                                    owner.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // no service, just make sure cache matches the status of the files
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;

                            if (owner.audioCacheService.contains(trackUri)
                                    && owner.audioCacheService.getItem(trackUri).cached
                                    && ! (cachingEnabled && owner.isCachedFileAvailable(trackUri))) {
                                owner.audioCacheService.setCached(trackUri, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object, and onPostExecute casts it back.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread with the boxed flag. Only a pass that was not cancelled and
            // changed something redraws the rows.
            Boolean needRefresh = (Boolean) result;

            if (! isCancelled()) {
                if (needRefresh) {
                    if (owner.trackList != null) {
                        RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition gives -1 when there is no position. The bar is then given -1 and
                    // the text shows 0:00.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing ends the loop on pause or stop. updateSeekBar
                    // posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The permission is checked directly rather than through the result code. Pending
            // values of -1, left by a reset in the meantime, resume nothing.
            if (canWriteSettings()) {
                // still need to check the WRITE_EXTERNAL_STORAGE permission
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestWritePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            } else {
                // WRITE_SETTINGS permission was not granted
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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

    /**
     * Handles the transport and indicator buttons. Play, pause and stop are sent as intents to the
     * bound service's class, and with no service they do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands our playlist to the service first, replacing whatever it held. It then
            // plays the current row, or row 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio180626.this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev645423.app654753.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio180626.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio180626.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service only when it holds this playlist. Otherwise
            // only the local current row moves and the list is redrawn, without playing anything.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio180626.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // just move playlist backward and update UI
                playlist.movePrevious();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio180626.this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // just move playlist forward and update UI
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any order other than SEQUENTIAL counts as
            // on, so a tap turns shuffle off.
            Playlist.PlaylistOrder order = getPlaylistMode();
            if (order == Playlist.PlaylistOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry stores its action as the group id and the
     * row position as the item id, and onContextItemSelected reads both back. A row with no item
     * gets a generic title and no info entry, and an invalid position gets an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // only add ringtone if there's telephony capability
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and takes the row position from the item id. An item id of -1 and
     * unknown groups go to the superclass. Every handled group returns true, even when nothing
     * could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Each sound entry first needs the system write-settings permission. With it,
                    // the storage permission step follows; without it, the settings screen is
                    // offered first and onActivityResult resumes the chain.
                    if (canWriteSettings())
                        requestWritePermissionAndSet(REQUEST_WRITE_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, position);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestWritePermissionAndSet(REQUEST_WRITE_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, position);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestWritePermissionAndSet(REQUEST_WRITE_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, position);
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // formatNowPlaying gives an empty string for a track with neither a
                            // title nor a URI, and then the app name is shared instead.
                            String text = formatNowPlaying(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads it to start the lookup.
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Live and non-cacheable tracks are skipped. The bound cache service is called
                    // directly; otherwise it is started with a DOWNLOAD intent carrying the URI
                    // and AUTOPLAY true, matching the true third argument of the direct call.
                    if (track != null && track.isCacheable() && ! track.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            // Same path as download, but with false as the third argument and false for AUTOPLAY.
            case CONTEXT_MENU_STREAM_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && ! track.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling a download needs the bound cache service. Unlike download, there is
                // no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;

            // Play and stream both go to playTrack with the row position.
            case CONTEXT_MENU_PLAY:
                playTrack(position);
                break;

            case CONTEXT_MENU_STREAM:
                playTrack(position);
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current one. A long press on any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_CLEAR_CACHED_INFO:
                // Needs the playback service. On the player's current row it also seeks to 0. The
                // stored cache position resets only with the cache service bound. Example: row 3,
                // not current and with the cache bound, only has its stored position reset, then
                // the list is redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getTrackUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getTrackUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // The delete goes to the bound cache service, or to a DELETE intent that starts it
            // when it is not bound.
            case CONTEXT_MENU_DELETE_CACHED_AUDIO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores instance state, then gets the playlist: it loads or
     * builds one, or waits for the manager already working on it. Track info fields are restored
     * before the playlist decision, because they change the age limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio180626_activity_title);

        // initialize the icons
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is set into the stub here, so the buttons looked up below exist
            // only after inflate.
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of overriding it with the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View currentView = viewStub.inflate();
            if (currentView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        // The other buttons only need the listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // findViewById must find the recycler in audio_main, because it is used without a null
        // check. setHasFixedSize tells RecyclerView that adapter changes don't change its own
        // size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppId(this);
        }

        // True when a lookup or a result dialog was active at save time, so the playlist loads
        // with age limit 0.
        boolean getInfoAfterRotate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must be the same one onSaveInstanceState writes, or the value is lost
            // on restore.
            lastBadStream = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            getInfoAfterRotate = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored through setTrackTitle, so statusText and the view agree.
            if (statusText != null)
                setTrackTitle(statusText);

            progressSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is idle, this screen decides how to get its playlist: an expandable one
        // is loaded from the saved JSON, and a fixed one is built at once from resource arrays.
        // When the manager is busy, its later broadcast delivers the playlist, and only the flags
        // and spinner are set here.
        if (! Audio180626_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180626_track_types, R.array.Audio180626_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;

                // 0 is passed instead of a day while track info is showing or being restored.
                long maxAgeMillis = !showingTrackInfo && !getInfoAfterRotate ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(maxAgeMillis);
            } else {
                // The fixed playlist takes its tracks from four parallel resource arrays and is
                // built with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio180626/playlist_654753_645423_180626";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio180626_track_files,
                        R.array.Audio180626_track_titles,
                        R.array.Audio180626_track_descriptions,
                        R.array.Audio180626_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.order = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();

                // The adapter is created here only for a fixed playlist. An expandable one gets it
                // when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags. After a restore, the saved ones are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180626_track_types, R.array.Audio180626_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio180626_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // A missing display leaves lastRotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Initially, apply the theme color to the views
        applyToolbarTheme(-1);
    }

    /**
     * Each managed dialog is built once and reused until removeDialog forces a rebuild. Ids not
     * handled here go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio180626.this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, drops the pending item and removes the
                // dialog, so the next request builds a fresh one. With no task running, nothing is
                // cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items. refreshMenuItem is
     * recorded here, so a spinner requested earlier can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shown as an always-visible action with its icon when enabled, or removed otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needed. A spinner requested before this point is shown
        // now that the item exists.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinnerPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running lookup is cancelled and the pending item is dropped after the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // don't take any action after onDestroy
        audioService = null;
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
     * Handles the options menu. Refresh saves the list position, then asks the manager to expand
     * the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio180626.this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // sets shuffle on current playlist
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            // sets shuffle on current playlist
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // sets repeat on current playlist
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            // sets repeat on current playlist
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            // sets repeat on current playlist
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            
        } else if (id == R.id.goto_current_track) {
            // There is always a toast here, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            // The share text prefers the player's now-playing text plus a shareable URI. With no
            // current track in the service, it uses the local current row; if both give nothing,
            // it names the app. Example: now playing "Song" with shareable URI u gives the
            // listening_to text for "Song", a space, then u.
            String title = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUri()) {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = formatNowPlaying(playlist.getCurrentItem());
            }
            if (title.length() == 0)
                title = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
            handled = true;
        }

        // Shuffle items leave handled false, so they also reach the superclass. Repeat items count
        // as handled only when a playlist exists.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The row position and player state are written on every pause, so a later refreshPlaylistView
     * scrolls back to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save the currently first visible item
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Runs before every showDialog. It fills the result dialog from the stored texts, or starts
     * the fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional field follows one pattern: heading, rule and value are shown
                // together when the text is non-empty and hidden together otherwise.
                if (showingTrackInfo && this.trackInfoView != null) {
                    // set info details before showing the dialog
                    TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing title shows a placeholder instead of hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the scroll position after the text is laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starting the fetch here ties it to the dialog being shown, so a progress dialog
                // restored after rotation fetches again for the saved item.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live stream info is only fetched when the URI differs from lastBadStream.
                        // A repeat of that URI shows the dialog with an empty result and no
                        // network request.
                        if (this.isNotLastBadStream(item.uri)) {
                            // Live streams are queried by ShoutcastInfoTask. trackInfoTask is
                            // recorded first so the cancel listener can stop it.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio180626DownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, FetchResult.empty());
                        }
                    } else {
                        // Other tracks read their metadata from a bundled asset through a file
                        // descriptor, or from the remote URI.
                        TrackInfoListener uiCallback = new Audio180626TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(uiCallback);
                            trackInfoTask = task;

                            try {
                                String assetPath = item.uri;
                                // A restored lookup may run before the playlist has loaded again,
                                // so the fallback folder is used then.
                                String folder = playlist != null ? playlist.assetFolder
                                        : "Audio180626/playlist_654753_645423_180626";
                                // A folder prefix is joined with "/". For example, folder "music"
                                // and URI "a.mp3" open "music/a.mp3". An empty or null folder
                                // leaves the URI as is. A lookup restored before the playlist has
                                // loaded again uses the screen's folder.
                                if (folder != null && ! "".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, and the catch below handles that.
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // The lookup state is cleared and Audio180626ShowTask is posted,
                                // so it runs after this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio180626ShowTask(this, item));
                            }
                        } else {
                            // Any item that is neither live nor an asset is fetched from its URI
                            // by RemoteTrackInfoTask.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(uiCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item is waiting, for example after a restore without a saved item. The
                    // dialog is removed (with the error toast) in a posted runnable because this
                    // runs while the dialog is being prepared for display.
                    if (handler != null)
                        handler.post(new Audio180626ErrorTask(this));
                }
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked. An
     * unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem child = submenu.findItem(id);
                if (child != null)
                    child.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }

                MenuItem child = submenu.findItem(id);
                if (child != null)
                    child.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type, so a grant maps it to the RingtoneManager type for the
     * pending row. A denial or an empty result, which Android gives for an interrupted request,
     * sets nothing. The pending values reset in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist reloads on return. EXPANDED asks for a fresh expansion, SAVED
     * reloads the file with a one-day limit, and other statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio180626_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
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
     * Marks that state is being handed over for a configuration change. onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. Null strings are stored and come back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStream); // may be null
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is sampled only while the result dialog shows. Otherwise no
        // TrackInfoScrollY is saved, and the restore defaults it to 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            // save the scroll position
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers four receivers. Each step is guarded so a repeated onStart
     * doesn't double them, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev645423.app654753.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev645423.app654753.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later on
            // the main thread.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Only these actions reach AudioServiceReceiver, which then ignores anything not about
            // this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev645423.app654753.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev645423.app654753.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev645423.app654753.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the bar from any service reference already held. With no service, it disables
        // the bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && ! Audio180626_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync is cancelled because audioCacheService is nulled below, and the task reads it
        // from its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The blinking stops while the screen is away; onServiceConnected starts it again.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // These are looked up again later. A null titleView also lets updateSeekBar rewrite the
        // title.
        titleView = null;
        seekBar = null;

        // Removes the spinner and clears the pending flag.
        hideRefreshProgress();
    }

    /**
     * A color of -1 leaves the controls background unchanged, and an iconColor of -1 makes
     * applyToolbarTheme fall back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Applies the icon color to the music controls.
     * @param color the icon color, or -1 to use the toolbar theme's color
     */
    private void applyToolbarTheme(int color) {
        // With -1, activeColor becomes the primary text color of the toolbar theme, and it is left
        // unchanged when the theme does not resolve.
        if (color == -1) {
            int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                activeColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.createThemedContext(this, theme));
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor. It is replaced by ThemeUtil's secondary
        // color, which is given activeColor, only when the toolbar theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.createThemedContext(this, theme), activeColor);

        // Play, pause, prev, next and the three texts take the active color.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator later tint them by mode.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Example: with lastBadStream null and uri "x" the result is true; with a uri equal to
     * lastBadStream it is false.
     */
    private boolean isNotLastBadStream(String uri) {
        // A null URI never counts as new.
        return uri != null && ! uri.equals(lastBadStream);
    }

    /**
     * True only with the cache service bound and a non-empty URI whose cache path exists on disk.
     * CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Before Android M, writing system settings is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Records the pending request and explains it. On OK, it opens the system write-settings
     * screen for this package, and the result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS. Cancel, back or a negative answer clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        // show rationale for requesting permission
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev645423.app654753"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the chain, which needs storage write permission. With it, the sound is set at
     * once. Without it, the system request goes out with the sound type as its request code, after
     * a rationale dialog if Android suggests one, and onRequestPermissionsResult finishes the job.
     */
    private void requestWritePermissionAndSet(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // we need WRITE_EXTERNAL_STORAGE, so see if we have it
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Android suggests a rationale after an earlier denial. The dialog's OK then sends the
        // same request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // show rationale for requesting permission
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed. It equals
                                        // requestCode unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio180626.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // no explanation needed, just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // we already have the permission, so just use it
            switch (requestCode) {
                // Codes other than the three sound types do nothing here, and the pending values
                // are still reset.
                case REQUEST_WRITE_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_SOUND:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_SOUND:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws, so callers
     * must pass one of the three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Starts the service that sets the track as a ringtone, notification or alarm sound.
     * @param position index of the AudioItem in the Playlist
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Needs mounted external storage. Otherwise a toast names the sound type that could not be
        // set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;

                if (this.playlist.isValidIndex(position))
                    item = this.playlist.getItem(position);

                if (item != null) {
                    // Live streams can't be set as a sound. A ringtone also needs telephony, while
                    // notification and alarm sounds do not.
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder); // optional folder for assets
                        intent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Example: title "Song", artist "A", year "1999", no album and no shareable URI give "Song (A,
     * 1999)" inside the listening_to text. A year alone gives "Song (1999)". A track with no title
     * uses its URI instead, whether or not the URI is shareable.
     */
    private String formatNowPlaying(AudioItem item) {
        // generate a suitable "now playing" field for the share text

        String nowPlaying = "";

        // Only a titled track appends its URI, and only when the item reports it as shareable.
        boolean appendUri = item != null && item.hasShareableUri() ? true : false;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title; // code below adds artist/album/year
                boolean artistFound = item.artist != null && item.artist.length() > 0;
                boolean albumFound = item.album != null && item.album.length() > 0;
                boolean yearFound = item.year != null && item.year.length() > 0;

                if (artistFound || albumFound || yearFound) {
                    nowPlaying += " (";
                    if (artistFound) {
                        nowPlaying += item.artist;
                        if (albumFound)
                            nowPlaying += ", " + item.album;
                        if (yearFound)
                            nowPlaying += ", " + item.year;
                    } else if (albumFound) {
                        nowPlaying += item.album;
                        if (yearFound)
                            nowPlaying += ", " + item.year;
                    } else if (yearFound) {
                        nowPlaying += item.year;
                    }
                    nowPlaying += ")";
                }

                if (appendUri) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                // With no title and no URI, nowPlaying stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An empty result stays empty, so the callers fall back to the app name.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Registered in onStart for the cache LOADED action only.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // The cache file has loaded: the rows are synced with it.
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Turns player broadcasts into UI updates. Every action is ignored unless the service holds a
     * playlist matching ours, so playback from another screen leaves this one unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
                return; // ignore events that aren't for this playlist

            // The STATE extra must name a PlaybackState constant. valueOf throws on any other
            // string and on a missing extra.
            if ("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED".equals(action)) {
                // check to update displayed state
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev645423.app654753.extra.STATE"));
                switch (playbackState) {
                    case Playing:
                        updateSeekBar(); // will update title view as well
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the position but blinks the time. Preparing and Stopped reset
                    // the bar and time to 0:00 and stop the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    // Preparing puts the new track's title up right away, before any position is
                    // known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped may arrive after onStop nulled seekBar, so the bar is looked up
                    // again before it is reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it is already null or the no-track text.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track)))
                            break; // already reset
                        else
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // notify track list that something has changed
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev645423.app654753.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }

            } else if ("com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string. Non-empty text that arrives while the
                // player is stopped blanks the title instead, unless the title already reads
                // no-track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                                nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev645423.app654753.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev645423.app654753.broadcast.ERROR".equals(action)) {
                // Player errors replace the title. A null message leaves the title as it is.
                String errorText = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED both adopt the manager's playlist with the
     * stored modes, sync it with the service and redraw; LOADED also saves it and restores the
     * bar, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so the service list is compared with the
                // old local one. It is true when the service had no list or was on this playlist.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                // The manager hands over its playlist through a static accessor, not through the
                // intent.
                Playlist playlist = Audio180626_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio180626.this.playlist = playlist;
                    Audio180626.this.playlist.repeatMode = repeatMode;
                    Audio180626.this.playlist.order = playlistOrder;

                    syncPlaylist(Audio180626.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    startCacheSync();

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(Audio180626.this.playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar(); // will update title view as well
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }

            else if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist is not loaded, it is rebuilt by expansion, and that
                // expansion later sends PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist playlist = Audio180626_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio180626.this.playlist = playlist;
                    Audio180626.this.playlist.repeatMode = repeatMode;
                    Audio180626.this.playlist.order = playlistOrder;

                    syncPlaylist(Audio180626.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    startCacheSync();

                    if (updateService) {
                        audioService.setPlaylist(Audio180626.this.playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
            }

            else if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is to remove the spinner. The status
                // extra must name a PlaylistStatus constant, or valueOf throws.
                String statusName = intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-sound result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev645423.app654753.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from path, modes and class name, without addTracks.
     * It then asks the manager to fill it from four resource arrays and save it to
     * Audio180626_playlist.json. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180626_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio180626/playlist_654753_645423_180626";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The seed must be set before startService, because the manager reads its current playlist
        // rather than the intent.
        Audio180626_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180626_track_files);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180626_track_titles);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180626_track_descriptions);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180626_track_types);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", "Audio180626_playlist.json");
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON under the given age limit. PlaylistManagerReceiver
     * handles the loaded or not-loaded answer.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.action.LOAD", null,
                Audio180626.this, Audio180626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", "Audio180626_playlist.json");
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a new playlist to the service while keeping its place. this.playlist is already the
     * new list here, so a content match means only the player state is copied. A matching list has
     * the service's current track located and made current. A non-matching service list causes an
     * early return, and nothing is sent.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // Content equality skips the search, because the lists hold the same tracks.
                if (! servicePlaylist.contentEquals(this.playlist)) {
                    if (! servicePlaylist.matches(newPlaylist))
                        return;

                    // find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if service index 4 still holds the player's current item, 4 is
                    // used. Otherwise the item is searched by identity, then by URI, and -1 leaves
                    // the new list's index unchanged.
                    if (index == -1 || ! AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list records whether the player is playing, paused or stopped.
                // savePlaylistState later stores that value.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Moves our current row, then, with a service present, gives it our playlist and plays the row
     * by index. Without an adapter item nothing plays, but the local index has already moved.
     */
    private void playTrack(int listIndex) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(listIndex);

        // The item comes from the adapter, so the rows shown decide what counts as playable.
        PlaylistAdapter adapter = (PlaylistAdapter) Audio180626.this.trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;

        if (item != null) {
            if (audioService != null) {
                final Intent intent;

                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", listIndex);

                startService(intent);

                // Nulling titleView makes the next updateSeekBar rewrite the title for the new
                // track.
                titleView = null;

                // When the connection is down but a service reference remains, it binds again with
                // the same intent, and onServiceConnected then refreshes the bar and title.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar(); // also reset title view
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the row saved by savePlaylistState and honors a pending refresh.
     */
    private void refreshPlaylistView() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(Audio180626.this, this, this,
                        playlist, R.layout.audio_list_row_audio180626));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row index comes from this activity's private preferences and defaults to 0 on
            // first run.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // check whether refresh was requested, and honor it
            if (refreshPending && playlist != null && audioService != null) {
                // A pending refresh plays track 0 when the player is stopped, or when it is paused
                // on another list. It is cleared whether or not anything played.
                boolean localPlaylistIsService = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !localPlaylistIsService)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * RecyclerView reports NO_POSITION (-1) for a row that is already gone, so negative positions
     * are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Writes the first fully visible row and, with a playlist, its player state and current index.
     * commit writes synchronously before returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // A list with no fully visible row gives NO_POSITION, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev645423.app654753.Audio180626.PlaylistManager.action.SAVE", null,
                Audio180626.this, Audio180626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", "Audio180626_playlist.json");

        // Set the playlist so it can be saved
        Audio180626_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager must already hold the playlist when it handles this intent, which is why
        // setCurrentPlaylist comes first.
        startService(intent);
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(Audio180626.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The view is looked up lazily and may be missing, in which case the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);

        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * statusText is updated even without the view, so saved state keeps the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the order to both the local list and the service's list, then stores it and shows
     * the message. Turning shuffle on reshuffles the local list, and reshuffles the service list
     * only when it doesn't already share the local order.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
                this.playlist.shuffle();
        }

        // With the shared instance adopted in onServiceConnected, the service list already has the
        // local order, so it is not shuffled a second time.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                if (! (playlist != null && servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(order);

        // Shuffle and repeat are stored in a preferences file shared by name, which
        // getPlaylistMode and getRepeatMode read back.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev645423.app654753.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows play or pause, never both.
     */
    private void updatePlayPauseButtons(boolean isPlayState) {
        // Example: with the service playing another screen's list, true comes in but
        // isPlayingThisPlaylist is false, so play stays visible.
        boolean isPlaying = isPlayState && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // Show either the play or pause button, not both
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Shuffle icon is a toggle on and off
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton indicator = (ImageButton) this
                .findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    // SEQUENTIAL and unknown orders reset the icon and tint it as inactive.
                    // SHUFFLE keeps the current drawable and tints it as active.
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

    // Repeat icon shows either off, repeat all tracks, or repeat one track
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon tinted active. ALL_TRACKS uses the plain icon
        // tinted active, and OFF uses the plain icon tinted inactive.
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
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
            }
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator, stores the mode and
     * shows the message. A null service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // set it for the service, and for the local playlist
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // store the repeat mode in preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev645423.app654753.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored order wins. Example: when nothing is stored, the default name gives SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        // preferences first, then the local playlist, then the player
        Playlist.PlaylistOrder order = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev645423.app654753.AudioActivity",
                MODE_PRIVATE);
        // A stored name that is not a PlaylistOrder constant makes valueOf throw.
        if (prefs != null)
            order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));

        if (order == null) {
            if (this.playlist != null)
                order = this.playlist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Same lookup as getPlaylistMode, for the repeat mode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // preferences first, then the local playlist, then the player
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev645423.app654753.AudioActivity", Context.MODE_PRIVATE);
        // A stored name that is not a RepeatMode constant makes valueOf throw.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * A device counts as having telephony unless its phone type is NONE. A missing
     * TelephonyManager also counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    /**
     * The toast is created on first use with empty text and reused afterwards. Null or empty
     * messages show nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio180626.this, "",
                        Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void showRefreshProgress() {
        // if the menu isn't created yet, show the progress once it is
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            progressSpinnerPending = false;
        } else {
            progressSpinnerPending = true;
        }
    }

    /**
     * Always clears the pending flag, so onCreateOptionsMenu won't show a spinner that is no
     * longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressSpinnerPending = false;
    }

    /**
     * Syncs the bar with the service. It is enabled only when the service is on this playlist,
     * with its max and position taken from the player, the time texts set and the updater started
     * while playing. A seek listener and the play and pause buttons follow. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {

        // Looked up again on each call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true); // only enable if service is playing this playlist

                if (audioService.hasCurrentTrack()) {
                    // The bar's max is the duration, so player positions map straight to progress
                    // values.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // keep updating only while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. It is installed only while
                // the service is on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // always update the displayed text position
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // Buttons follow the player's live state once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // don't allow tracking
                seekBar.setEnabled(false);
            }
        }
    }

    private void startCacheSync() {
        // The rows' cache marks are synced once both the playlist and the cache service are there.
        if (playlist != null && audioCacheService != null) {
            // An earlier pass is cancelled so only the newest one changes entries.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            // The adapter is handed the cache service when it exists. Without an adapter yet, only
            // the sync runs.
            if (trackList.getAdapter() != null) ((PlaylistAdapter) trackList.getAdapter()).setCacheStore(audioCacheService);
            // A new task object is made each time, because an AsyncTask can execute only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // checks if the service exists and is playing this activity's playlist
        return audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist());
    }

    /**
     * Clears the lookup when a result comes in, so onSaveInstanceState no longer saves a pending
     * item.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0; // top position
    }

    void prepareTrackInfoDialog() {
        // A track info dialog left from an earlier lookup is dropped, so showDialog builds it
        // again for the new values.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Turns a fetch result into dialog texts on the UI thread and shows the info dialog. Example:
     * song title "Live" for item "Radio" gives "Radio", two line breaks, then "Live". The status
     * block reads online when serverStatus isn't 0 and lists the listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        resetTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed first so the two dialogs are never shown together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null or empty result keeps only the item title and hides the status block.
                    if (result != null && result != FetchResult.empty()) {
                        // default title is the track title
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Each status line is a formatted string resource, joined with the
                        // platform line separator.
                        trackInfoShoutcast = (result.serverStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those blocks.
                    // Only title, status and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();

                    showingTrackInfo = true;
                    // The old dialog is removed so showDialog builds a new view, and
                    // onPrepareDialog then fills it with these texts.
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

}
