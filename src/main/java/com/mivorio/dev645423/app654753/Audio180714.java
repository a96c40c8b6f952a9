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
 * Implements View.OnClickListener for the transport and indicator buttons wired in onCreate, plus
 * the PlaylistAdapter callbacks onTrackClick and onCreateTrackContextMenu, so the adapter built in
 * updateList gets this activity for both roles.
 */
public class Audio180714 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the activity's own preferences (getPreferences). savePositionPrefs writes all three,
     * and updateList reads PREF_KEY_LIST_INDEX to scroll back to the saved row.
     */
    static private final String PREF_KEY_LIST_INDEX = "listIndex";
    static private final String PREF_KEY_PLAYER_STATE = "playerState";
    static private final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file for shuffle order and repeat mode. setPlaylistOrder and
     * setRepeatMode store them as enum constant names, and getPlaylistOrder and getRepeatMode read
     * them back with valueOf.
     */
    static private final String PREFS_NAME = "com.mivorio.dev645423.app654753.AudioActivity";
    static private final String PREF_REPEAT_MODE = "REPEAT_MODE";
    static private final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes each one and onCreate reads
     * it back, so a key changed on only one side loses that value across recreation.
     */
    static private final String SAVE_STATUS_TEXT = "StatusText";
    static private final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String SAVE_LAST_BAD_STREAM = "LastBad7Html";
    static private final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The file name goes with every load and save request to the playlist manager. The folder is
     * the expander path and the prefix for asset lookups in onPrepareDialog.
     */
    static private final String PLAYLIST_FILENAME = "Audio180714_playlist.json";
    static private final String PLAYLIST_FOLDER = "Audio180714/playlist_654753_645423_180714";
    /**
     * Ids of the two managed dialogs. onCreateDialog builds them, onPrepareDialog fills them or
     * starts the lookup, and removeDialog drops them so the next showDialog builds them anew.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The three sound request codes serve three roles: they are the values of pendingType, the
     * request codes of the storage permission request, and the cases of
     * onRequestPermissionsResult. REQUEST_WRITE_SETTINGS is only the activity result code of the
     * system write-settings screen.
     */
    static private final int REQUEST_RINGTONE = 1;
    static private final int REQUEST_NOTIFICATION = 2;
    static private final int REQUEST_ALARM = 3;
    static private final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onCreateTrackContextMenu puts the action in the group and the track
     * position in the item id, and onContextItemSelected switches on the group, so the ids must
     * stay distinct. Five of them are added by onCreateTrackContextMenu, and all of them are
     * handled on selection.
     */
    static private final int CONTEXT_MENU_RINGTONE = 1;
    static private final int CONTEXT_MENU_NOTIFICATION = 2;
    static private final int CONTEXT_MENU_ALARM = 3;
    static private final int CONTEXT_MENU_SHARE = 4;
    static private final int CONTEXT_MENU_TRACK_INFO = 6;
    static private final int CONTEXT_MENU_CACHE = 11;
    static private final int CONTEXT_MENU_CACHE_ONLY = 12;
    static private final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    static private final int CONTEXT_MENU_START_AUTOPLAY = 14;
    static private final int CONTEXT_MENU_START = 15;
    static private final int CONTEXT_MENU_PAUSE = 16;
    static private final int CONTEXT_MENU_STOP = 17;
    static private final int CONTEXT_MENU_REWIND = 18;
    static private final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. onStop unbinds without
     * clearing it, so code guards with a null check or through isPlayingCurrentPlaylist rather
     * than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Last toolbar color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen for the
     * "material" key can be reached.
     */
    private final static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    private CacheHolder cacheHolder;
    /**
     * Both are set in cacheConnection.onServiceConnected and cleared together in onStop. While
     * cacheService is null, startCacheSync does nothing and the cache context actions either fall
     * back to intents or do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * When true, the first track is played once both the playlist and the audio service are
     * present, from updateList or syncPlaylistToService, and the flag is then cleared. onCreate
     * starts it false.
     */
    private boolean pendingPlay;
    /**
     * The refresh menu item whose action view becomes the progress spinner. It is null until the
     * menu is created or when the refresh item was removed, and then showProgress only records the
     * request.
     */
    private MenuItem refreshItem;
    /**
     * Whether the track arrays need the playlist manager (Playlist.isExpandable). It chooses
     * between building the list directly and loading or expanding it, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private static boolean sFirstRun = true;
    static private final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static private final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Records a spinner request made before refreshItem existed, which onCreateOptionsMenu
     * replays. It is saved in the bundle so a spinner asked for during recreation still appears.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The list shown in the recycler view. syncPlaylistToService can replace it with the very
     * object the audio service holds, and from then on order, repeat mode and current index
     * changes made here are made on the service's list too.
     */
    private Playlist playlist;
    /**
     * The sound request waiting on a permission dialog, the write-settings screen or a permission
     * callback; -1 in both means none. Every outcome clears them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Tints for active and dimmed controls. These defaults hold until applyTheme runs at the end
     * of onCreate, and they are set again from onToolbarSwatchReady.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle, and the Stopped and now-playing
     * handlers compare it with R.string.no_track before blanking the title.
     */
    private String statusText;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives. onStart checks both so a bind still in flight is not repeated, and onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * View references looked up lazily by their setters. titleView is nulled in playTrackAt and
     * onStop, so the next updateSeekBar sees null and refreshes the title from the service.
     */
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    // Blinks the current time while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility. blinkOn starts false, so the first tick hides
                // the time. Code that stops the blinking sets the view VISIBLE itself, because
                // stopping can leave it hidden.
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
     * Uri of a live stream whose metadata lookup is skipped; isNotLastBadStream compares against
     * it, and it is kept across recreation. volatile makes a write from any thread visible to the
     * UI thread's check.
     */
    volatile String lastBadStream;
    /**
     * The running info lookup. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and resetTrackInfo clears it when results are shown.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while the info dialog should show. onPrepareDialog fills the views only when it is set,
     * OK and cancel clear it, and it is saved so the dialog contents come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Flags gating the context menu entries and the share action. Each starts true and nothing
     * here changes it, so all entries appear except the ringtone entry on devices that hasPhone
     * rejects.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * The item being looked up; non-null means a lookup is pending. It is saved as a parcelable
     * and, on restore, makes onCreate load the playlist fresh.
     */
    AudioItem trackInfoItem;
    /**
     * Section texts for the info dialog; a null or empty value hides that section in
     * onPrepareDialog. trackInfoScrollY is the scroll offset of the dialog's scroll view, saved
     * and reapplied.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * -1 until onCreate resolves it with AppUtils.getAppId. It is used to name the app in share
     * text when nothing better is available.
     */
    int appLabelId = -1;
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * At most one sync is tracked here. startCacheSync cancels the previous one before starting
     * another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Set up in onCreate before anything else touches them. playTrackAt, onClick and
     * startCacheSync call recyclerView without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * toast already shown.
     */
    private Toast toast = null;
    private String buildListeningText(AudioItem item) {
        String songText = "";
        // Example: title "Song", artist "A", year "1999" give "Song (A, 1999)". A web link appends
        // its uri after a space. With no title, the uri alone is used. A non-empty result is
        // wrapped in R.string.listening_to; an empty one stays empty, so the callers fall back to
        // the app name.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                songText = title;
                // Example: title "Song" with no artist, album "B" and year "2001" gives "Song (B,
                // 2001)". The artist always leads when present, and a year alone gives "Song
                // (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    songText += " (";
                    if (hasArtist) {
                        songText += artist;
                        if (hasAlbum) songText += ", " + album;
                        if (hasYear) songText += ", " + year;
                    } else if (hasAlbum) {
                        songText += album;
                        if (hasYear) songText += ", " + year;
                    } else if (hasYear) {
                        songText += year;
                    }
                    songText += ")";
                }
                if (item.hasShareableUri()) {
                    if (songText.length() > 0) songText += " ";
                    songText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) songText = item.uri;
            }
        }
        return songText.length() == 0 ? "" : getString(R.string.listening_to, songText);
    }
    /**
     * Stores the request, then checks the storage permission. Without it, the request continues in
     * onRequestPermissionsResult, reached either directly or after a rationale dialog; with it,
     * the sound is set at once. Callers reach this only after canWriteSettings is true, from
     * onContextItemSelected or onActivityResult.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission before without choosing not to be asked
            // again, so an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (REQUEST_RINGTONE,
                                // REQUEST_NOTIFICATION or REQUEST_ALARM).
                                // onRequestPermissionsResult maps those same codes back to
                                // ringtone, notification and alarm.
                                ActivityCompat.requestPermissions(Audio180714.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            // Declining, or pressing any other button, drops the request so a
                            // later permission callback finds nothing pending.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // The type is the request code, as in the rationale path.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Types other than REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM do nothing
            // here, but the pending values are still cleared.
            switch (type) {
                case REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }
    /**
     * Asks the playlist manager service to read the saved playlist file. The answer comes as a
     * broadcast: PLAYLIST_LOADED adopts the list, and PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist. onCreate calls it with 0 or a day, onRestart with a day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.action.LOAD", null,
                this, Audio180714_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // maxAge is in milliseconds, and 0 forces a fresh load.
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * resetTrackInfo runs at once on the caller's thread. The rest is posted to the handler, so
     * views and dialogs are touched on the UI thread whichever thread delivers the result, and the
     * progress dialog is removed before the info dialog opens.
     */
    void showTrackInfoDialog(final AudioItem item,
                             final FetchResult result) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // Listener figures are shown only for a non-null result that is not
                    // FetchResult.empty(), compared by reference.
                    if (result != null && result != FetchResult.empty()) {
                        // Example: item title "Station" with song title "Song" gives "Station", a
                        // blank line, then "Song". An empty song title leaves just "Station".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline from serverStatus (any non-zero
                        // value counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast =
                                (result.serverStatus != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Album, artist and year are always blanked here, so onPrepareDialog hides
                    // those sections for a stream (tags come through Audio180714TrackInfoListener).
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();
                    // Set before showDialog because onPrepareDialog fills the views only when it
                    // is true.
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    // Showing track info, called by showTrackInfoDialog, Audio180714TrackInfoListener and
    // Audio180714ShowTask: the lookup is cleared, the dialog scrolls back to the top, and an
    // earlier info dialog is dropped so showDialog builds it again for the new values.
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }
    /**
     * Applies the order to the local list and to the service's list, updates the indicator, stores
     * the choice and toasts any message. Switching to SHUFFLE reshuffles; switching to SEQUENTIAL
     * only sets the order field on each list.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder playlistOrder, String message) {
        Playlist serviceCurrent = null;
        if (playlist != null) {
            playlist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) playlist.shuffle();
        }
        if (audioService != null) serviceCurrent = audioService.getPlaylist();
        if (serviceCurrent != null) {
            serviceCurrent.order = playlistOrder;
            // The service list gets its own shuffle only when there is no local list or its order
            // differs from the freshly shuffled local one. When it already hasSameOrder it is left
            // alone, so the two lists keep one order.
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE
                    && (playlist != null ? !serviceCurrent.hasSameOrder(playlist) : true)) {
                serviceCurrent.shuffle();
            }
        }
        updateShuffleIndicator(playlistOrder);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the constant name with commit, a synchronous write, so
                // getPlaylistOrder reads the new value right after.
                editor.putString(PREF_PLAYLIST_MODE, playlistOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }
    /**
     * SHUFFLE only recolors the current drawable, while SEQUENTIAL and any other value reset the
     * shuffle icon and dim it. A missing indicator view leaves nothing to update.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistOrder) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint: active for ALL_TRACKS, inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtil.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The mode goes to the service, the local list, the indicator and the preferences file. A null
     * service or playlist is skipped, but the stored mode is still written, so getRepeatMode
     * reports it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }
    /**
     * The same listener serves OK and Cancel and tells them apart by whichButton. Dismissing with
     * back or an outside touch reaches only the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    /**
     * The pause button shows only when isPlaying is true and the service is playing this screen's
     * list; otherwise the play button shows. Only one of the two is visible at a time, and the
     * views are found lazily on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean valid = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (valid) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (valid) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    // True when the cached copy of the given uri is present on disk.
    private static boolean fileExistsForCache(Audio180714 activity, String uri) {
        // Called from CacheSyncTask's background thread. It returns false when no cache service is
        // bound or the uri is null or empty; otherwise the path the service's getPath gives for
        // the uri is checked on disk.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }
    private boolean isNotLastBadStream(String uri) {
        // Any non-null uri that differs from lastBadStream counts as new. A null uri never does.
        return uri != null && !uri.equals(lastBadStream);
    }
    /**
     * Stores the request and asks the user to open the system screen that grants write-settings
     * access. onActivityResult then re-checks canWriteSettings and, when access is granted,
     * continues with setRingtoneWithPermission.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names the package whose write-settings switch the
                                // screen opens.
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev645423.app654753"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }
    // Carries the service's current track position over to a freshly loaded playlist.
    private void syncPlaylistPosition(Playlist newList) {
        // Nothing happens without a bound service or a new list. When the service has no list, the
        // new one is handed over directly, with no index or state copied.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareSync();
                // The playlist field is compared here, and both callers have just set it to
                // newList. When the service list already equals it in content, no index needs
                // mapping and only the player state is copied before the hand-over.
                if (!serviceList.contentEquals(playlist)) {
                    // A service list that does not match the new one at all is left alone: the
                    // method returns before the new list is handed to the service.
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service list's current index is trusted only when it points at the
                    // service's current item. Otherwise the item is looked up in the new list, by
                    // item first and then by uri. Example: service index 3 holds track A while B
                    // plays, and B sits at 5 in the new list, so 5 becomes current. An index that
                    // isValidIndex rejects is not applied.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, then becomes the service's list
                // with its error count reset.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and a phone-capable device for ringtones. Only then is SetRingtoneService
     * started with the item, the playlist's asset folder and the RingtoneManager type. Each failed
     * check shows its own toast.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }
    /**
     * Marks the row current in the local list, takes the item from the adapter, gives the service
     * this list with errors reset and autoplay off, and starts its play action with the row index.
     * Without a bound service or an item nothing is sent, although the local index has already
     * moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulled so the next updateSeekBar reloads the title from the service.
            titleView = null;
            // When not yet bound, binding with the same intent makes onServiceConnected refresh
            // the seek bar. When already bound, the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service object, and get() returns it, so the
            // calls that follow are direct method calls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is updated before syncPlaylistToService, so it reflects the local list.
            // The indicators are refreshed after the sync from the stored modes.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            syncPlaylistToService();
            updateShuffleIndicator(getPlaylistOrder());
            updateRepeatIndicator(getRepeatMode());
        }
        // Called when the connection is lost, not on unbind; audioService is left as it was.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // startCacheSync also needs the playlist. If the playlist is not there yet, the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED handler starts the sync later, and the cache
            // LOADED broadcast starts another.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // This screen's cache index is requested each time the cache service connects: the
            // service loads it unless it already holds it (saving another screen's index first).
            cacheService.requestCache("Audio180714_cache.dat");
            startCacheSync();
        }

        // Only cacheHolder is cleared; cacheService keeps its old reference until onStop.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, and the callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
    }

    /**
     * Starts a full rebuild of the list. A skeleton playlist carrying the folder, automatic expand
     * mode, stored order and repeat mode and this class name is placed in the manager. The EXPAND
     * request then names the four track arrays and asks for a save afterwards, and the spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180714_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Set before startService, so the skeleton is in place when the EXPAND intent is handled.
        Audio180714_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays are parallel, one entry per track, and they are the same arrays onCreate
        // uses to build a non-expandable list.
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180714_track_files);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180714_track_titles);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180714_track_descriptions);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180714_track_types);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showProgress();
    }

    /**
     * The text is also kept in statusText for the bundle and for the blank-title checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(statusText);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The first call creates the adapter with this activity as click and context menu listener;
     * later calls swap its playlist. The list then scrolls to the saved row. A pending play starts
     * track 0 only when the service is stopped, or paused on another list, and the flag is cleared
     * either way.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio180714));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences returns the activity's own file, separate from PREFS_NAME.
            // savePositionPrefs writes the index here in onPause and before a refresh.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlay && playlist != null && audioService != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                pendingPlay = false;
            }
        }
    }

    /**
     * The stored name wins, and with nothing stored the default name gives OFF. A stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder playlistOrder = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            playlistOrder = Playlist.PlaylistOrder.valueOf(prefs.getString(
                    PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (playlistOrder == null) {
            if (playlist != null) playlistOrder = playlist.order;
            else if (audioService != null) playlistOrder = audioService.getPlaylistOrder();
            else playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return playlistOrder;
    }

    /**
     * Called from onPause and before a refresh, so updateList can scroll back to the same row once
     * the list is rebuilt. With no layout manager nothing is saved.
     */
    private void savePositionPrefs() {
        if (layoutManager != null) {
            // When no row is completely visible the index is NO_POSITION. It is saved as 0 so the
            // restore scroll stays in range.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        // The current index is saved beside the state name and can be -1 when no
                        // track is current.
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while either the service or the playlist is missing; otherwise the result of the
     * list's matches test against the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) return false;
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Registered in onStart and unregistered in onStop, so it runs only while the screen is
     * started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // The cache file has loaded: the rows are synced with it.
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Only the write-settings result is handled. The permission is re-checked rather than read
     * from resultCode. If it is granted and a request is pending, the flow continues to the
     * storage permission step; otherwise the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this list to the service and plays its current row, and pause and stop forward
     * the service's actions. Prev and next go to the service only when it plays this list;
     * otherwise they move the local cursor and redraw the rows. The indicators toggle shuffle and
     * cycle repeat.
     */
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        // Without a playlist, row 0 is requested.
                        int position = 0;
                        if (playlist != null) position = playlist.getCurrentIndex();
                        intent.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", position);
                        // Player type 0, the same value onStart binds with.
                        intent.putExtra("com.mivorio.dev645423.app654753.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.movePrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                    if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycle: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS
                    // becomes OFF, each with its own toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, as set in
     * onCreateTrackContextMenu. An id of -1 and unknown groups go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound takes two permissions: write-settings first, through the system
                // screen when it is missing, then the storage permission inside
                // setRingtoneWithPermission.
                case CONTEXT_MENU_RINGTONE:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, position);
                        }
                    }
                    break;
                // The share text comes from buildListeningText, and an empty result falls back to
                // the app name. A missing playlist or row shows a toast and starts nothing.
                case CONTEXT_MENU_SHARE:
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only the item is stored here; the lookup starts in onPrepareDialog when the
                // progress dialog is prepared.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Both start entries play the row the same way.
                case CONTEXT_MENU_START_AUTOPLAY:
                    playTrackAt(position);
                    break;
                case CONTEXT_MENU_START:
                    playTrackAt(position);
                    break;
                // Pause and stop act only when the row is the current one of the list the service
                // plays; other rows are ignored.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // This resets the saved playback position to 0. When the position is the
                        // service's current track, the player also seeks to 0.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getTrackUri(position), 0);
                            }
                            update = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getTrackUri(position), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // With a bound cache service the download is requested directly; otherwise a
                // DOWNLOAD intent starts the service. CACHE passes true as the third argument and
                // true for AUTOPLAY, while CACHE_ONLY passes false for both. Live streams and
                // items that are not cacheable are skipped.
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent fallback.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletion falls back to a DELETE intent when the cache service is not bound.
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else
            result = super.onContextItemSelected(item);
        return result;
    }

    /**
     * Builds the controls and the list, restores saved state, then picks the playlist source. A
     * manager job already in progress is left to finish, an expandable list is loaded from its
     * file, and any other list is built from the resource arrays now.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio180714_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that item changes do not change the recycler view's size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; later recreations get a new instance and resolve it again.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppId(this);
        }

        boolean needTrackInfo = false;
        // Track info texts and flags come back from the bundle, and a restored trackInfoItem means
        // a lookup was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastBadStream = savedInstanceState.getString(SAVE_LAST_BAD_STREAM);
            trackInfoItem = savedInstanceState.getParcelable(
                    SAVE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            // A restored title is put into the title view right away.
            if ((statusText = savedInstanceState.getString(SAVE_STATUS_TEXT)) != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(
                    SAVE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }
        pendingPlay = false;
        // A manager job that is still running, for example across recreation, is not started
        // again. Without a bundle the expandable flag is worked out here; with one, the restored
        // flags stand. The spinner shows only while expanding.
        if (Audio180714_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio180714_track_types, R.array.Audio180714_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio180714_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio180714_track_types, R.array.Audio180714_track_files);
            // Expandable lists come from the playlist manager, which answers with a broadcast
            // handled by PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when restoring track info, otherwise accept a day-old playlist.
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0L :
                        DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists skip the manager. The expander fills them from the four
                // arrays and the stored order and repeat mode, and they are shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audio180714_track_files,
                        R.array.Audio180714_track_titles,
                        R.array.Audio180714_track_descriptions,
                        R.array.Audio180714_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.order = getPlaylistOrder();
                filled.repeatMode = getRepeatMode();
                filled.activityClassName = getClass().getName();
                playlist = filled.build();
                updateList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take the text color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * The progress dialog gets its cancel listener here. The info dialog inflates trackInfoView,
     * which onPrepareDialog fills and onSaveInstanceState reads for the scroll offset. Both ways
     * of closing the info dialog clear showingTrackInfo, so it is not restored.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog stops the task and clears the item, so a
                        // late result is never shown (a cancelled task calls no listener).
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The text color, -1 or not,
     * goes to applyTheme.
     */
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.toolbarColor);
        }
        applyTheme(textColor);
    }

    /**
     * The active color is the given text color, or with -1 the toolbar theme's primary text color.
     * The inactive color is the theme's secondary text color derived from it, or the active color
     * when the theme attribute is missing. Controls get the active tint, and the shuffle and
     * repeat indicators get the inactive tint until their update methods recolor them by mode.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtil.getPrimaryTextColor(
                        ThemeUtil.createThemedContext(this, theme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtil.getSecondaryTextColor(
                    ThemeUtil.createThemedContext(this, theme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(activeColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    /**
     * The share item is pinned to the toolbar. The refresh item stays only when needRefreshAction
     * is set, and a spinner requested before the menu existed starts now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) showProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup so its result never arrives after the screen is gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share text comes from the service's now-playing text and shareable uri when it has a current
     * track, else from the local current row, else from the app name. Refresh saves the row
     * position before expanding.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder R.string.no_track text is never shared.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                savePositionPrefs();
                expandPlaylist();
                break;
            // The shuffle entries return false, so the superclass also sees them. The repeat
            // entries return false only when there is no playlist.
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;
        }
        // The superclass runs only when no case claimed the item.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions, such as the recycler view's NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) playTrackAt(position);
    }

    /**
     * Saves the row position each time the screen loses the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePositionPrefs();
        retainingInstance = false;
    }

    /**
     * For the info dialog, the five sections are filled from the trackInfo fields. For the
     * progress dialog, the lookup for trackInfoItem starts: a metadata query for live streams, a
     * tag read from an asset file descriptor for packaged tracks, and a remote read by uri for
     * others.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title string instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream whose uri differs from lastBadStream is queried over the
                        // network. When it equals lastBadStream, the dialog opens at once with
                        // empty metadata. A null uri also skips the query.
                        if (isNotLastBadStream(item.uri)) {
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                                    new Audio180714DownloadListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{ item.uri });
                        } else {
                            handler.post(new Audio180714ShowTask(this, item));
                        }
                    } else {
                        // Asset and remote reads report to the same listener.
                        TrackInfoListener infoListener = new Audio180714TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                // The asset path is the playlist folder joined with the item uri.
                                // For example, folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3". A null or empty folder uses the uri alone. A
                                // lookup restored before the playlist has loaded again uses the
                                // screen's folder.
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.assetFolder : PLAYLIST_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + '/' + assetName;
                                }
                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the package. The catch then clears the lookup and
                                // posts the error task.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio180714ErrorTask(this));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no item to look up (for example after an empty restore), the progress
                    // dialog is removed with the error toast on the next handler turn, after
                    // preparation finishes.
                    if (handler != null) {
                        handler.post(new Audio180714ErrorTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the radio entries that match the stored order and repeat
     * mode.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getPlaylistOrder()
                        == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkId = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(checkId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The request code picks the sound type and pendingPosition picks the row. An empty
     * grantResults, as when the request is interrupted, sets nothing. The pending values are
     * cleared afterwards for every code, including codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable lists react. Ads are refreshed, a list stored as EXPANDED is expanded again,
     * and one stored as SAVED is reloaded if it is older than a day; other statuses leave the list
     * as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio180714_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the coming recreation as a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Written only when non-null, so a missing key on restore means no lookup was pending.
        if (trackInfoItem != null) {
            out.putParcelable(SAVE_GETTING_TRACK_INFO, trackInfoItem);
        }
        out.putString(SAVE_LAST_BAD_STREAM, lastBadStream);
        out.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is not written and the offset restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        out.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        out.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        out.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        out.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        out.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        out.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        out.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        out.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        out.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        out.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with its START action, binds the cache service, registers the four
     * receivers, then refreshes the seek bar. Each registration is guarded by its null field, so
     * no receiver is registered twice between onStart and onStop.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stays true until onStop, so this bind happens once per start.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev645423.app654753.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev645423.app654753.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it; connecting loads this screen's cache index.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio service's state, text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service plays this list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev645423.app654753.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev645423.app654753.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev645423.app654753.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev645423.app654753.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Handles the manager's answers. A loaded list is adopted, synced with the service, shown and
     * saved; a missing one triggers expansion; an expanded one is adopted like a loaded one and
     * stops the spinner; an error stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the old one, and only then does the service get the new list below.
                boolean inSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist loadedPlaylist = Audio180714_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's list takes the stored repeat mode and order from preferences.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncPlaylistPosition(playlist);
                    updateList();
                    startCacheSync();
                    updateShuffleIndicator(getPlaylistOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A paused track keeps its time blinking after the list is replaced.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // An expanded list needs no save here, since the EXPAND request asked the manager
                // to save after expanding. The spinner stops even when no list came back.
                boolean inSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist loadedPlaylist = Audio180714_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncPlaylistPosition(playlist);
                    updateList();
                    startCacheSync();
                    updateShuffleIndicator(getPlaylistOrder());
                    updateRepeatIndicator(getRepeatMode());
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideProgress();
            } else if ("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status extra names no PlaylistStatus constant. Only
                // ERROR_EXPANDING stops the refresh spinner.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Empty or null messages are ignored, so the menu shuffle and repeat entries, which pass null,
     * change modes without a toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android M there is no runtime check for write-settings access, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * With the refresh item present, the spinner replaces its icon now; otherwise the request
     * waits for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears any waiting request, so onCreateOptionsMenu does not start a spinner afterwards.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks ringtone use.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType()
                        != TelephonyManager.PHONE_TYPE_NONE;
    }

    // The cache sync task runs once both the cache service and the playlist are there; a running
    // one is cancelled first.
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            // setCacheStore is called on every sync, so the adapter follows a newly bound cache
            // service.
            if (recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setCacheStore(cacheService);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands the current list to the manager and asks for it to be written to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev645423.app654753.Audio180714.PlaylistManager.action.SAVE", null,
                this, Audio180714_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio180714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, stops the blinking, unregisters
     * the four receivers, and clears the cached views and the spinner.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio180714_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Both flags are cleared so the next onStart binds again. A bind still waiting for its
            // connection, or one whose service disconnected, is undone too.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blinking stops while the screen is away; onServiceConnected starts it again.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // onServiceDisconnected is not called on unbind, so the cache fields are cleared here.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cleared so the next updateSeekBar finds the views again and reloads the title.
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * Finds the seek bar again on every call. When the service plays this list, the bar is enabled
     * and filled from the service, a one-second position poll starts if playback is running, and
     * the play and pause buttons follow; otherwise the bar is disabled. Example: a position of -1
     * and a duration of -1 both show "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormat.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // positionUpdater posts itself again each second while the service keeps
                        // playing.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // fromUser separates drags from setProgress calls made by this class, so only
                    // drags seek. The time label follows a drag even when the service plays
                    // another list.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second and stops rescheduling itself when the service no
     * longer plays; updateSeekBar starts it again. A position of -1 is clamped to 0 by setProgress
     * and shown as "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * When the service holds a non-empty list that matches this one, the screen adopts the
     * service's object so both share one list; a non-matching list is left alone. When the service
     * holds no list, or an empty one, it gets this list. A pending play then starts track 0.
     */
    private void syncPlaylistToService() {
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(
                                servicePlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
            }
            if (pendingPlay) {
                playTrackAt(0);
                pendingPlay = false;
            }
        }
    }

    /**
     * Each entry's group is its action and its item id is the row position, which
     * onContextItemSelected reads back. A row without an item gets the generic title and no track
     * info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list. State changes set the
     * title, buttons, blinking and seek bar and then redraw the rows; position, text and error
     * broadcasts update the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.STATE");
                    // valueOf throws when the state extra is missing or names no PlaybackState
                    // constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar also restarts the one-second position poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev645423.app654753.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows R.string.no_track. A non-empty text that
                    // arrives while the service is stopped, with a title other than no_track
                    // showing, blanks the title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() ==
                                        AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev645423.app654753.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings cache states in line with what the audio service is currently doing.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The task reads playlist, cacheService and
         * audioService through it from the background thread.
         */
        Audio180714 activity;
        /**
         * Walks the playlist until cancelled. Any cache entry marked cached is unmarked when
         * caching is off or its file is missing. With a service bound, queued entries download
         * when the network is up, rows marked playing or streaming that are not the current track
         * become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from the
         * service. Without a service only the cached check runs, and the result says whether
         * anything changed.
         */
        protected final Object doInBackground(Object[] objects) {
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheOfflineAudio = CachePolicy.isCachingEnabled();
                boolean isNetworkAvailable = CachePolicy.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a current item. The check at the end of the loop also needs
                    // isPlayingPlaylist, so no row gets a playback state in that case.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: an entry marked cached while isCachingEnabled is false
                                // is unmarked even though its file exists. With caching on, it is
                                // unmarked only when its file is gone.
                                if (cacheItem.cached && !(cacheOfflineAudio
                                        && fileExistsForCache(activity, uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is only sent for download here; its state is not
                                // changed and cacheUpdated is left as it was.
                                if (isNetworkAvailable
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(
                                                audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingTrack)) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            if (isPlayingPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistLength = activity.playlist.size();
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached && !(cacheOfflineAudio
                                        && fileExistsForCache(activity, uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheUpdated);
        }
        /**
         * Runs on the UI thread. Rows are redrawn only for a task that finished without being
         * cancelled and changed something.
         */
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        protected final void onCancelled() {
        }
    }
}
