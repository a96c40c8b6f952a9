/*
 * Shows a playlist of audio tracks with transport controls, playing them through a bound
 * AudioService and tracking downloads through a bound AudioCacheService. The list is either built
 * at once from resource arrays or loaded and expanded by Audio180671_PlaylistManager, which
 * replies by broadcast. Receivers registered in onStart and removed in onStop apply those replies,
 * and the player's own broadcasts, to the seek bar, buttons, title and rows. Shuffle and repeat
 * modes are kept in shared preferences and copied onto both this screen's playlist and the
 * service's. Row context menus set sounds behind permission steps, share, show fetched track info
 * and drive the cache, while CacheStateTask reconciles cache entries on a worker thread.
 */
package com.mivorio.dev645423.app654753;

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
 * Registers itself as the click listener for the control buttons. Through refreshList it is also
 * the row click and context-menu listener of the PlaylistAdapter.
 */
public class Audio180671 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether a parent screen can
   * be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Asset folder prefix. It is joined with the fixed playlist subfolder when the list is built in
   * onCreate and in expandPlaylist, and it is the track-info fallback folder when no playlist is
   * loaded.
   */
  private static final String PLAYLIST_DIR = "Audio180671";
  /**
   * File name handed to the playlist manager for every load, expand and save request, so all three
   * act on the same stored list.
   */
  private static final String PLAYLIST_FILENAME = "Audio180671_playlist.json";
  /**
   * Requested from the cache service each time it connects, so the service holds this screen's
   * cache entries while it is bound here.
   */
  private static final String CACHE_FILENAME = "Audio180671_cache.dat";

  /**
   * Holds the last toolbar swatch other than -1, which is painted behind the music controls.
   */
  private int swatchColor;

  /**
   * -1 means not yet looked up. onCreate resolves it once, and the share paths use it to name the
   * app when there is no track text.
   */
  int appLabelId = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created once by showToast and reused, so a new shuffle or repeat message replaces the text of
   * the toast on screen instead of queuing a second one.
   */
  private Toast toast = null;

  /**
   * Both tints start equal and are replaced by applyColorTheme at the end of onCreate and again
   * from onToolbarSwatchReady. The active tint marks controls in use; the inactive tint marks the
   * shuffle and repeat icons when they are off.
   */
  private int activeTint = -536870913;
  private int inactiveTint = -536870913;

  /**
   * Last text passed to setTitleText, kept even when the title view is missing. It survives
   * recreation through the saved state and is compared with the no_track string before the title
   * is cleared.
   */
  private String statusText;
  /**
   * This screen's list. onServiceConnected swaps in the service's own instance when the two match,
   * so both sides then share one index and one set of modes.
   */
  private Playlist playlist;

  /**
   * Rotation of the default display, recorded once when the screen is created.
   */
  private int lastRotation = -1;

  /**
   * Created on the thread that builds the activity, so the track-info callbacks can post their
   * dialog work back to it.
   */
  private final Handler handler = new Handler();

  //region Permissions
  private static final int permissionTypeNone = -1;
  /**
   * The permission types double as the request codes passed to requestPermissions, which is how
   * onRequestPermissionsResult maps a result back to a sound type.
   */
  private static final int permissionTypeRingtone = 1;
  private static final int permissionTypeNotification = 2;
  private static final int permissionTypeAlarm = 3;

  /**
   * The sound type and row waiting on a permission answer. Every outcome path resets both to their
   * None values together.
   */
  private int pendingPermissionType = permissionTypeNone;
  private static final int pendingItemIndexNone = -1;
  private int pendingItemIndex = pendingItemIndexNone;
  /**
   * Sets the row as a sound if writing to storage is already granted, otherwise asks for it. In
   * the granted case, for example type permissionTypeNotification and row 4, setAsRingtone(4,
   * TYPE_NOTIFICATION) runs at once. Otherwise the answer arrives later in
   * onRequestPermissionsResult, which reads the pending row stored here.
   */
  private void setAsSoundWithPermission(int permissionType, int itemIndex) {
    pendingPermissionType = permissionType;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When the platform says the user needs a reason, a confirm dialog comes first and the
      // request is sent only from its positive button.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The listener runs later, so it uses the stored pending type as the request
                    // code rather than the method argument.
                    ActivityCompat.requestPermissions(Audio180671.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  // showConfirmDialog gives this one listener to both buttons, so the button value
                  // is what separates accept from refuse.
                  default:
                    pendingPermissionType = permissionTypeNone;
                    pendingItemIndex = pendingItemIndexNone;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = permissionTypeNone;
                pendingItemIndex = pendingItemIndexNone;
              }
            });
      } else {
        // No rationale is needed here, so the request goes out directly with the type as its
        // request code.
        ActivityCompat.requestPermissions(this, new String[] {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
      }
    } else {
      // A type outside the three constants sets nothing, but the pending fields below are still
      // cleared.
      switch(permissionType) {
        case permissionTypeRingtone:
          setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case permissionTypeNotification:
          setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case permissionTypeAlarm:
          setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = permissionTypeNone;
      pendingItemIndex = pendingItemIndexNone;
    }
  }
  /**
   * Stores the pending sound and row, then asks for confirmation; the positive button opens the
   * system write-settings screen for this package. onActivityResult with request code 50 checks
   * canWriteSettings again and, if the right was granted, resumes through setAsSoundWithPermission
   * with the stored values.
   */
  private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
    pendingPermissionType = permissionType;
    pendingItemIndex = itemIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                // This action string is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS, and
                // the package: URI opens the settings page for this app.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev645423.app654753"));
                // 50 is the request code that onActivityResult switches on.
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = permissionTypeNone;
                pendingItemIndex = pendingItemIndexNone;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionType = permissionTypeNone;
            pendingItemIndex = pendingItemIndexNone;
          }
        });
  }
  private boolean canWriteSettings() {
    // Below API 23 there is no runtime grant for this right, so true is returned there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
    // A false result hides the ringtone menu item and makes setAsRingtone refuse TYPE_RINGTONE.
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  //endregion

  //region Broadcast Receivers
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Each receiver field is non-null only while registered. onStart creates and registers a
   * receiver only when its field is null, and onStop unregisters it and sets the field back to
   * null, so a single start never registers twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver cacheServiceReceiver;

  /**
   * These views are found lazily by the helper methods. onStop nulls seekBar and titleView so the
   * next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Applies AudioService broadcasts to the controls. Everything is ignored unless the service is
   * playing a list that matches this one, so playback started from another screen leaves these
   * controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) return;

      if("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED".equals(action)) {
        String stateName =
            intent.getStringExtra("com.mivorio.dev645423.app654753.extra.STATE");

        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any other
        // string.
        AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(stateName);

        switch(state) {
          // A new track is starting. The title is taken from the service, the pause button is
          // shown, blinking stops, and the position is reset to 0:00.
          case Preparing:
            if(audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if(seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Stopped:
            // Stopped clears the title, unless the title already shows the no_track text, which is
            // left in place.
            resetSeekBar();
            updatePlayButtons(false);
            stopBlinking();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            updateSeekBar();
            updatePlayButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and makes the current time blink until another state
          // stops it.
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // All rows are redrawn after every state change because each row's look depends on the
        // playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if("com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is both the bar progress and the input to TimeFormat.format;
          // updateSeekBar sets the bar's max from getDuration, so the two share one unit.
          int position = intent.getIntExtra("com.mivorio.dev645423.app654753.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      } else if("com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows no_track. A real text arriving while the service is
        // Stopped becomes empty, unless the title currently reads no_track, in which case the new
        // text replaces it.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTitleText(nowPlayingText);
      } else if(!"com.mivorio.dev645423.app654753.broadcast.TRACK_CHANGED".equals(action) &&
          "com.mivorio.dev645423.app654753.broadcast.ERROR".equals(action)) {
        // Only ERROR arrives here; TRACK_CHANGED is in the filter but matches no branch and
        // changes nothing. A null message leaves the title as it was.
        String errorText = intent.getStringExtra("com.mivorio.dev645423.app654753.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTitleText(errorText);
        }
      }
    }
  }
  /**
   * Applies Audio180671_PlaylistManager replies. A loaded or expanded list replaces this screen's
   * list, a missing saved list triggers expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it is checked against the old list. It is
        // false when there is no service or when the service holds a different non-null list; a
        // service with no list counts as a match. A true value therefore implies audioService is
        // non-null, which the later calls rely on.
        boolean playlistMatches = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().matches(playlist))) {
          playlistMatches = false;
        }
        // Keep the current repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Both modes come from shared preferences first, so any modes the loaded file carried are
        // overwritten.
        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio180671_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Apply them to the new playlist.
          playlist = loadedPlaylist;
          // The field is assigned before updateServicePlaylist because that method compares the
          // service's old list with this field.
          playlist.repeatMode = repeatMode;
          playlist.order = shuffleMode;
          // The service update, rebuilt rows, cache reconciliation and indicators all follow the
          // replacement. The reloaded list is then saved back with the current modes.
          updateServicePlaylist(playlist);
          refreshList();
          startCacheStateTask();

          updateIndicators();

          savePlaylist();
          if (playlistMatches) {
            // When the service was on the old list, it gets the new instance outright, even if
            // updateServicePlaylist returned early, and its error count is reset.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updateSeekBar();
          // If we're paused, we want to start blinking
          if (audioService != null &&
              isPlayingPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            // updateSeekBar only sets the buttons, so blinking for a paused matching player has to
            // be started here.
            startBlinking();
          }
        }
      } else if("com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager had no list to give, so the list is expanded from the resource arrays, which
        // also starts the refresh spinner.
        expandPlaylist();
      } else if("com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as the loaded case, with three differences: nothing is saved here because the
        // expand request already asks the manager to save, and the seek bar and blink steps are
        // skipped. The spinner stops whether or not a list came back.
        boolean playlistMatches = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().matches(playlist))) {
          playlistMatches = false;
        }
        // Keep the current repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio180671_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Apply them to the new playlist.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = shuffleMode;
          updateServicePlaylist(playlist);
          refreshList();
          startCacheStateTask();

          updateIndicators();

          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        stopRefreshSpinner();
      } else if(!"com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
          "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Reached only for ERROR; PLAYLIST_SAVED matches no branch. The STATUS extra must name a
        // PlaylistStatus, and only ERROR_EXPANDING has an effect.
        String status =
            intent.getStringExtra("com.mivorio.dev645423.app654753.PlaylistManager.extra.STATUS");
        if(status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch(playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    // The cache file has loaded: the rows are synced with it.
    @Override
    public void onReceive(Context context, Intent intent) {
      startCacheStateTask();
    }
  }
  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive
   * takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  //endregion

  //region Android Lifecycle
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters here. The controls stub is inflated before any button lookup, the RecyclerView
    // and layout manager exist before refreshList can run, and the playlist is chosen only after
    // saved state has restored the track-info and refresh flags.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio180671_activity_title);

    // With View.NO_ID as the inflated id, ViewStub keeps the id the layout root already has. A
    // null result hides the stub.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if(viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if(inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The field may already be set. Each button is null-checked because the inflated layout may
    // lack it.
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }

    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if(imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.next);
    if(imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if(imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Looked up only while the field is still -1.
    if (appLabelId == -1) {
      appLabelId = AppUtils.getAppId(this);
    }

    boolean trackInfoPending;
    // Keys read here must match those written in onSaveInstanceState, including the LastBad7Html
    // key that holds lastBadStream.
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStream = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a lookup was running or the info dialog was open at save time; it forces a max
      // age of 0 below.
      trackInfoPending = pendingTrackItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The restored title text is shown again before any broadcast arrives.
      if(statusText != null) setTitleText(statusText);
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    // Auto-play starts off on each creation. refreshList and onServiceConnected play track 0 only
    // when it is true.
    pendingAutoPlay = false;

    // When the manager is idle, an expandable list is loaded from its stored file and any other
    // list is built here at once. When the manager is busy, its broadcast delivers the list to the
    // receiver registered in onStart.
    if (!Audio180671_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio180671_track_types, R.array.Audio180671_track_files);

      if (playlistExpandable) {
        needsRefreshAction = true;
        // The max age is one day in the normal case. It is 0 when track info is showing or pending
        // after a restore.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Non-expandable lists skip the manager. The builder takes the asset path, the tracks from
        // four parallel resource arrays, the modes from preferences and this class name, and the
        // result is shown at once.
        Playlist.PlaylistExpander playlistBuilder =
            new Playlist.PlaylistExpander(this);

        playlistBuilder.path =
            PLAYLIST_DIR + "/playlist_654753_645423_180671";
        playlistBuilder =
            playlistBuilder.addTracks(
                this,
                R.array.Audio180671_track_files,
                R.array.Audio180671_track_titles,
                R.array.Audio180671_track_descriptions,
                R.array.Audio180671_track_types);

        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.order = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        playlist = playlistBuilder.build();
        refreshList();
      }
    } else {
      // While the manager is busy, a fresh start still reads the expandable flag from the arrays;
      // after a restore the flag came from the bundle. The spinner starts only for an expansion,
      // not for a load.
      if (savedInstanceState == null) {
        needsRefreshAction = playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio180671_track_types, R.array.Audio180671_track_files);
      }
      if (Audio180671_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Fix volume control stream so the user can modify when actually listening to audio.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The content ad is placed in the contentAdLayout container.
    AdManager.setupContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyColorTheme to derive the tint from the toolbar theme.
    applyColorTheme(-1);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Every key written here is read back in onCreate. The scroll offset is stored only while the
    // info dialog is open and its scroll view exists; otherwise onCreate falls back to 0.
    super.onSaveInstanceState(outState);

    if(pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadStream);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo) {
      if(trackInfoView != null) {
        View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
        if(trackInfoScroll != null) {
          trackInfoScrollY = trackInfoScroll.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needsRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  protected void setContentView() {
    // Gives the base class the audio_main layout.
    setContentView(R.layout.audio_main);
  }
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBindRequested stops a second bind while the first connection is still pending. onStop
    // unbinds and clears both flags.
    if(!serviceBound && !serviceBindRequested) {
      // Set before binding so that a second onStart before onServiceConnected does not bind again.
      // audioConnection sets serviceBound once the connection is made.
      serviceBindRequested = true;
      // The START action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE creates
      // the service if it is not running.
      Intent startIntent =
          new Intent("com.mivorio.dev645423.app654753.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev645423.app654753.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound beside it; connecting requests this screen's cache file.
    if(!cacheServiceBound) {
      // The connection fills cacheService and cacheServiceBound. Until then the context menu falls
      // back to sending intents to the cache service.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }

    if(audioServiceReceiver == null) {
      // All five player actions, including TRACK_CHANGED, are delivered to AudioServiceReceiver.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev645423.app654753.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev645423.app654753.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev645423.app654753.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev645423.app654753.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      registerReceiver(audioServiceReceiver, intentFilter);
    }

    if(setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev645423.app654753.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      registerReceiver(setRingtoneReceiver, intentFilter);
    }

    if(playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      registerReceiver(playlistManagerReceiver, intentFilter);
    }

    if(cacheServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev645423.app654753.AudioCache.broadcast.LOADED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheServiceReceiver, intentFilter);
    }

    // With no service bound yet, this only disables the bar; onServiceConnected runs it again with
    // live values.
    updateSeekBar();
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  protected void onPause() {
    super.onPause();

    // The scroll row and current track are saved on each pause so refreshList can scroll back
    // after recreation.
    saveListPosition();

    // Cleared on every pause and set again by onRetainCustomNonConfigurationInstance during a
    // configuration change.
    configRetained = false;
  }
  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding, which
    // would write the same file.
    if (playlistExpandable) {
      if (!Audio180671_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // The task reads this activity's fields from a worker thread, so it is cancelled before the
    // services are unbound.
    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }

    // A bind still waiting for its connection, or one whose service disconnected, is undone too.
    if(serviceBound || serviceBindRequested) {
      // Both flags are cleared together so the next onStart binds afresh.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // The blinking stops while the screen is away; onServiceConnected starts it again.
    stopBlinking();
    // onServiceDisconnected is not called on unbind, so the cache fields are cleared here.
    if(cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      // With cacheService null, startCacheStateTask does nothing and the context menu uses intents
      // until the next connect.
      cacheService = null;
    }

    if(audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if(setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if(playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if(cacheServiceReceiver != null) {
      unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // Nulled so the next start finds these views again instead of reusing ones from before the
    // stop.
    titleView = null;
    seekBar = null;

    // This also clears refreshPending, so a stopped screen does not start the spinner from
    // onCreateOptionsMenu.
    stopRefreshSpinner();
  }
  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists are refreshed on restart; the stored manager status picks either
    // expansion or a reload.
    if (playlistExpandable) {

      AdManager.refreshAds();

      // An EXPANDED status triggers a re-expansion. A SAVED status reloads the stored file with a
      // one-day max age.
      PlaylistStatus status = Audio180671_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running lookup is cancelled and the pending row dropped when the screen is destroyed.
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    // Only the reference is dropped here; unbinding already happened in onStop.
    audioService = null;
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // flag again.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void onToolbarSwatchReady(int swatch, int titleColor) {
    // -1 means no swatch. The title color is still applied as the tint, and a title color of -1
    // makes applyColorTheme derive the tint from the toolbar theme.
    if (swatch != -1) {
      swatchColor = swatch;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(swatchColor);
      }
    }
    applyColorTheme(titleColor);
  }
  //endregion

  //region UI Callbacks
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
    return parentChecker.isReachable(this,
        "material");
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  /**
   * The share item becomes an always-shown icon or is removed. The refresh item is kept only for
   * expandable lists, and its field is what startRefreshSpinner needs to show progress.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareIconEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needsRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // A spinner asked for before the menu existed, for example by expandPlaylist during
      // onCreate, only set refreshPending. It is shown now and the flag is cleared.
      if (refreshPending) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the appropriate shuffle mode.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
      if (shuffleModeMenu != null) {
        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
        // Any order other than SEQUENTIAL checks the on item.
        int modeMenuId = (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeMenuItem = shuffleModeMenu.findItem(modeMenuId);
        if (modeMenuItem != null) {
          modeMenuItem.setChecked(true);
        }
      }
    }

    // Set the repeat mode.
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
      if (repeatModeMenu != null) {
        // Starts at off, so a mode outside the three cases still checks the off item.
        int modeMenuId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch(repeatMode) {
          case OFF: modeMenuId = R.id.repeat_mode_off; break;
          case ONE_TRACK: modeMenuId = R.id.repeat_mode_single; break;
          case ALL_TRACKS: modeMenuId = R.id.repeat_mode_all; break;
        }
        MenuItem modeMenuItem = repeatModeMenu.findItem(modeMenuId);
        if (modeMenuItem != null) {
          modeMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The shuffle items leave handled false, so the base class also receives them after the mode
    // is set.
    boolean handled = false;
    switch (item.getItemId()) {
      // The share text prefers the service's current track: listening_to with its title, then its
      // URI if shareable, so title T and URI U give listening_to(T), a space, then U. Without a
      // service track, the playlist's current item is formatted instead; with neither, the app
      // name is used.
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null &&
              title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null &&
              currentItem.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = formatNowPlaying(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              AppUtils.getAppName(this, appLabelId));
        }
        // Issue the shareable message.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        this.startActivity(sendIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(
              audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      // The scroll row is saved first so the list can return there when the expanded list arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(
            Playlist.PlaylistOrder.SHUFFLE,
            null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(
            Playlist.PlaylistOrder.SEQUENTIAL,
            null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(
              Playlist.RepeatMode.OFF,
              null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        // This item only shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  /**
   * Rows build their menu with the track index as item id and the action as group id. An id of -1
   * goes straight to the base class, and so does an unknown group.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    AudioItem audioItem;
    int trackToPlay = item.getItemId();
    if (trackToPlay != -1) {
      switch(item.getGroupId()) {
        // The three sound groups check the write-settings right first, then the storage permission
        // inside setAsSoundWithPermission. Each step may pause for a system screen or a dialog.
        case CONTEXT_MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              setAsSoundWithPermission(permissionTypeRingtone, trackToPlay);
            } else {
              requestWriteSettingsPermission(permissionTypeRingtone, trackToPlay);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              setAsSoundWithPermission(permissionTypeNotification, trackToPlay);
            } else {
              requestWriteSettingsPermission(permissionTypeNotification, trackToPlay);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_ALARM_SOUND:
          if (alarmEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              setAsSoundWithPermission(permissionTypeAlarm, trackToPlay);
            } else {
              requestWriteSettingsPermission(permissionTypeAlarm, trackToPlay);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_SHARE:
          // Sharing needs a playlist and a readable row. A missing one shows an error toast and no
          // intent is sent.
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem currentTrack = playlist.getItem(trackToPlay);
              if (currentTrack == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              } else {
                String shareText = formatNowPlaying(currentTrack);
                // formatNowPlaying returns an empty string for a row with neither title nor URI,
                // so the app name is shared instead.
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                      AppUtils.getAppName(this, appLabelId));
                }
                // Issue the shareable message.
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
            } else {
              // We have no playlist!
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (shareIntent != null) {
              this.startActivity(shareIntent);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_TRACK_INFO:
          if(playlist != null) {
            audioItem = playlist.getItem(trackToPlay);
            if(audioItem != null) {
              // The item is stored before showDialog because onPrepareDialog for the loading
              // dialog reads it to start the lookup.
              pendingTrackItem = audioItem;
              showDialog(DIALOG_LOADING_TRACK_INFO);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_DOWNLOAD:
          if(playlist != null) {
            audioItem = playlist.getItem(trackToPlay);
            // Only cacheable, non-live items are downloaded. A bound service is called directly
            // with true as its last argument; otherwise the DOWNLOAD intent starts the service
            // with AUTOPLAY true.
            if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
              if(cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
            }
          }
          break;
        case CONTEXT_MENU_GROUP_DOWNLOAD_NO_AUTOPLAY:
          if(playlist != null) {
            audioItem = playlist.getItem(trackToPlay);
            // Same as the download case, with false in both the last argument and AUTOPLAY.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev645423.app654753.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;
        case CONTEXT_MENU_GROUP_CANCEL:
          // Cancel has no intent fallback, so it needs the bound cache service.
          if(playlist != null && cacheService != null) {
            audioItem = playlist.getItem(trackToPlay);
            if(audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Play and resume both start the row on the service through playTrack.
        case CONTEXT_MENU_GROUP_PLAY:
          playTrack(trackToPlay);
          break;
        case CONTEXT_MENU_GROUP_RESUME:
          playTrack(trackToPlay);
          break;
        case CONTEXT_MENU_GROUP_PAUSE:
          // Pause and stop act only on the row that is current in the list the service is playing.
          // Auto-play is turned off and the error count reset first.
          if(audioService != null &&
              playlist != null &&
              playlist.matches(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackToPlay)) {
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(
                audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case CONTEXT_MENU_GROUP_STOP:
          if(audioService != null &&
              playlist != null &&
              playlist.matches(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackToPlay)) {
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(
                audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case CONTEXT_MENU_GROUP_REWIND:
          // A current playing row seeks to 0 and its cached position is zeroed. Any other row only
          // has its cached position zeroed, which needs the cache service. Rows are redrawn only
          // when something changed.
          if(audioService != null && playlist != null) {
            boolean changed;
            if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackToPlay)) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if(cacheService != null) {
                cacheService.setPosition(playlist.getTrackUri(trackToPlay), 0);
              }
              changed = true;
            } else if(cacheService != null) {
              cacheService.setPosition(playlist.getTrackUri(trackToPlay), 0);
              changed = true;
            } else {
              changed = false;
            }
            if(changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        case CONTEXT_MENU_GROUP_DELETE:
          if(playlist != null) {
            audioItem = playlist.getItem(trackToPlay);
            if(audioItem != null) {
              // Deletes through the bound service, or sends a DELETE intent that starts the
              // service.
              if(cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.mivorio.dev645423.app654753.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev645423.app654753.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // A known group counts as handled even when its guard skipped the action.
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // The result code is not read; the right is checked again directly. If it was granted, the
        // stored request resumes; if it was refused, the request is dropped.
        if (canWriteSettings()) {
          if (pendingPermissionType != permissionTypeNone &&
              pendingItemIndex != pendingItemIndexNone) {
            setAsSoundWithPermission(pendingPermissionType, pendingItemIndex);
          }
        } else {
          pendingPermissionType = permissionTypeNone;
          pendingItemIndex = pendingItemIndexNone;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the permission type. Only a first grant result of PERMISSION_GRANTED
    // sets the sound, using the row stored before the request. A refusal, or an empty result as
    // after a cancelled request, does nothing. The pending fields are cleared in every case,
    // including other request codes.
    switch (requestCode) {
      case permissionTypeRingtone:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case permissionTypeNotification:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case permissionTypeAlarm:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = permissionTypeNone;
    pendingItemIndex = pendingItemIndexNone;
  }
  //endregion

  //region ItemClickListener
  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if(position >= 0) {
      playTrack(position);
    }
  }
  //endregion

  //region CacheStateTask AsyncTask
  final class CacheStateTask extends AsyncTask {
    /**
     * Set by startCacheStateTask before execute. doInBackground reads the activity's playlist and
     * both services through it on a worker thread.
     */
    Audio180671 activity;

    /**
     * Returns TRUE when any cache entry was changed, which onPostExecute uses to redraw the rows.
     * Without the audio service it only clears stale cached flags; with it, it also fixes queued,
     * playing and streaming states.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result;
      // Nothing is reconciled without both a playlist and a cache service, and the result is then
      // false.
      if (activity.playlist != null && activity.cacheService != null) {
        boolean storageAvailable = CachePolicy.isStorageAvailable();
        boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playlistsMatch =
              activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, currentItem is AudioItem.empty(), so no row is
          // treated as the one playing.
          AudioItem currentItem = playlistsMatch ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          result = false;
          // isCancelled is checked on each row, so a cancel from onStop or from a newer run ends
          // the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String trackUrl = playlistItem.uri;
              boolean trackUrlIsPlaying = playlistItem.isSameTrack(currentItem);
              if (activity.cacheService.contains(trackUrl)) {
                CacheItem item = activity.cacheService.getItem(trackUrl);
                // A cached flag is cleared when storage is unavailable or the file is gone. For
                // example, with cached true, storage available and no file at the cache path,
                // setCached(false) runs and result becomes true.
                if (item.cached &&
                    !(storageAvailable && activity.cacheFileExists(trackUrl))) {
                  activity.cacheService.setCached(trackUrl, false);
                  result = true;
                }

                CacheItem.CacheState cacheState = item.state;
                // With auto-download on, a QUEUED entry starts downloading if the item can be
                // cached and is not live. Otherwise, a PLAYING or STREAMING entry that is no
                // longer the playing row is set to STOPPED.
                if (autoDownloadEnabled &&
                    cacheState == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                    activity.cacheService.download(playlistItem.uri, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) &&
                    (!playlistsMatch || !trackUrlIsPlaying)) {
                  activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              // The playing row takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. result becomes true even if the state was already
              // the same, so such rows are always redrawn.
              if (playlistsMatch && trackUrlIsPlaying) {
                if(activity.audioService.isPlaying()) {
                  if(activity.audioService.isStreaming()) {
                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                    result = true;
                  } else {
                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                } else if(activity.audioService.isPaused()) {
                  activity.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // With no audio service, only stale cached flags are fixed; states are left as they are.
          int count = activity.playlist.size();
          result = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String trackUrl = playlistItem.uri;
              if (activity.cacheService.contains(trackUrl) &&
                  activity.cacheService.getItem(trackUrl).cached &&
                  !(storageAvailable && activity.cacheFileExists(trackUrl))) {
                activity.cacheService.setCached(trackUrl, false);
                result = true;
              }
            }
          }
        }
      } else {
        result = false;
      }
      return new Boolean(result);
    }
    @Override
    protected final void onCancelled() {
    }
    @Override
    protected final void onPostExecute(Object result) {
      Boolean itemsChanged = (Boolean) result;
      // Rows are redrawn only for a run that was not cancelled and changed something, and only
      // while the list view exists.
      if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
  /**
   * At most one run is kept: startCacheStateTask cancels the previous one, and onStop cancels it
   * and drops the reference.
   */
  private CacheStateTask cacheStateTask;
  /**
   * Runs the cache task once both the cache service and the playlist are there. A running one is
   * cancelled first.
   */
  private void startCacheStateTask() {
    if (playlist != null && cacheService != null) {
      if (cacheStateTask != null) cacheStateTask.cancel(true);
      // The adapter is given the cache service on each run so rows can read the entries this task
      // updates.
      if (recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setCacheStore(cacheService);
      cacheStateTask = new CacheStateTask();
      cacheStateTask.activity = this;
      cacheStateTask.execute();
    }
  }
  //endregion

  //region Play Buttons
  private boolean isPlayingPlaylist() {
    // "Same" here means matches. The service may hold a different Playlist instance for the same
    // list.
    return audioService != null &&
        playlist != null &&
        playlist.matches(audioService.getPlaylist());
  }
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      // Play hands the service this list and starts the current index, or 0 when there is no list.
      // PLAYER_TYPE is always 0 here.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent intent = new Intent(
              audioService.getPlayAction(), null, this, audioService.getClass());
          // A current index of -1 is passed on unchanged.
          int trackToPlay = playlist != null ?
              playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", trackToPlay);
          intent.putExtra("com.mivorio.dev645423.app654753.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // Previous and next go to the service only when it is playing this list. Otherwise only
        // the local current index moves and the rows redraw to show it.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
              audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.movePrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
              audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.moveNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
        // Toggles the order: SEQUENTIAL becomes SHUFFLE and any other order becomes SEQUENTIAL,
        // each with a toast.
        switch(shuffleMode) {
          case SEQUENTIAL:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
            break;
          case SHUFFLE:
          default:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
            break;
        }
      } else if(viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
        switch(repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  //endregion

  //region ContextMenuListener
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  /**
   * Context-menu group ids. onContextItemSelected switches on the group, while the item id carries
   * the track index.
   */
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_NO_AUTOPLAY = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_RESUME = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_REWIND = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE = 19;
  /**
   * Builds the menu only for a valid row. The header is the row's title, or a generic title when
   * no item comes back. Track info is offered only for a real item, and the ringtone item also
   * needs phone service.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    AudioItem item;
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled &&
          hasPhoneService()) {
        menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  //endregion

  //region Track Info

  int trackInfoScrollY;
  /**
   * Text fields that the info dialog shows. They are saved and restored with the instance state so
   * the dialog can reopen after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Row whose info is being fetched. It is set by the context menu and cleared when the lookup
   * ends, is cancelled or fails.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup, kept so that cancelling the loading dialog can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * volatile, so a value written from another thread is seen by isNotLastBadStream on the main
   * thread.
   */
  volatile String lastBadStream;
  boolean showingTrackInfo;
  /**
   * Dialog ids for showDialog; both are handled in onCreateDialog and onPrepareDialog.
   */
  static final int DIALOG_SHOW_TRACK_INFO = 2;
  static final int DIALOG_LOADING_TRACK_INFO = 3;
  /**
   * Inflated by onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its scroll
   * view.
   */
  private View trackInfoView;
  private boolean isNotLastBadStream(String uri) {
    // A null URI counts as bad, so a live stream without one is shown with an empty result and
    // never fetched.
    return uri != null && !uri.equals(lastBadStream);
  }
  /**
   * Fills the dialog fields from a row and a fetch result. A result that is neither null nor the
   * shared FetchResult.empty() instance puts the song title two line breaks under the row title,
   * so title R and song S give R, a blank line, then S, and it builds the status block. Artist,
   * album and year are always blanked, so those sections stay hidden.
   */
  private void applyTrackInfo(AudioItem item, FetchResult result) {
    if (result != null && result != FetchResult.empty()) {
      String newline = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      StringBuilder builder = new StringBuilder();
      // A non-zero serverStatus reads as online; each later line is a formatted listener count or
      // the bitrate.
      builder.append(result.serverStatus != 0 ?
              getString(R.string.metadata_status_online) :
              getString(R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners,
              result.currentListeners, result.uniqueListeners))
          .append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              result.peakListeners))
          .append(newline)
          .append(getString(R.string.metadata_max_listeners,
              result.maxListeners))
          .append(newline)
          .append(getString(R.string.metadata_bitrate,
              result.bitrate));
      trackInfoShoutcast = builder.toString();
    } else {
      // With no result, only the row title is set, and the empty status block is hidden by
      // onPrepareDialog.
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  /**
   * Can be called from any thread, because all dialog work is posted to the handler. The loading
   * dialog is removed first, then the fields are filled, the scroll reset, the showing flag set
   * and the old info dialog removed, so showDialog builds it fresh.
   */
  void showTrackInfo(final AudioItem item, final FetchResult result) {
    resetTrackInfo();

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_LOADING_TRACK_INFO);

          applyTrackInfo(item, result);

          resetTrackInfoScroll();
          showingTrackInfo = true;
          prepareTrackInfoDialog();
          showDialog(DIALOG_SHOW_TRACK_INFO);
        }
      });
    }
  }
  /**
   * Used by showTrackInfo, Audio180671TrackInfoListener and Audio180671ShowTask: the lookup is
   * cleared, the dialog scrolls back to the top, and an earlier info dialog is dropped so
   * showDialog builds it again for the new values.
   */
  void resetTrackInfo() {
    // Only the lookup fields are cleared here. The scroll and dialog resets are the separate
    // resetTrackInfoScroll and prepareTrackInfoDialog calls.
    trackInfoTask = null;
    pendingTrackItem = null;
  }
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }
  void prepareTrackInfoDialog() {
    // Removing the dialog makes the next showDialog call onCreateDialog again, which inflates a
    // new trackInfoView.
    removeDialog(DIALOG_SHOW_TRACK_INFO);
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs before every showing of either dialog, so the info dialog is refilled from the fields
    // and the loading dialog starts a new lookup each time.
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case DIALOG_SHOW_TRACK_INFO:
        // Fields are written into the view only while the dialog is meant to be showing.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // A null or empty title shows the track_has_no_title text.
            if(trackInfoTitle == null || trackInfoTitle.length() <= 0) {
              titleTextView.setText(getString(R.string.track_has_no_title));
            } else {
              titleTextView.setText(trackInfoTitle);
            }
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section's heading, divider and text share one visibility: all shown for non-empty
          // text, all gone otherwise. The same pattern repeats for album, year, status block and
          // description.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumTextView != null) albumTextView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearTextView != null) yearTextView.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // The saved offset is applied only when a description is present, since that is the
              // branch that finds the scroll view.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restore the scroll position once the filled-in text has been laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
          }
        }
        break;

      // Picks a fetcher by source: a status task for live streams, an asset task for bundled files, and
      // a remote task for everything else.
      case DIALOG_LOADING_TRACK_INFO:
        final AudioItem item = pendingTrackItem;
        // A dialog restored without a pending item has nothing to fetch, so it is removed on the
        // next pass of the message loop.
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            // A live stream whose URI equals lastBadStream is shown at once with an empty result.
            // No fetch is made.
            if (isNotLastBadStream(item.uri)) {
              // The lookup is kept in trackInfoTask so that cancelling the loading dialog can stop
              // it. The listener receives the result for this row.
              ShoutcastInfoTask loader = new ShoutcastInfoTask(new Audio180671DownloadListener(this, item));
              trackInfoTask = loader;
              loader.execute(new String[] { item.uri });
            } else {
              // The show task is posted rather than run, so it runs after this prepare call
              // returns.
              handler.post(new Audio180671ShowTask(this, item));
            }
          } else {
            TrackInfoListener trackInfoListener = new Audio180671TrackInfoListener(this, item);
            // Bundled assets are read through an AssetFileDescriptor; anything else is fetched by
            // URI.
            if(item.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
              trackInfoTask = assetTask;
              try {
                String path = item.uri;
                String directory = playlist != null ? playlist.assetFolder
                    : PLAYLIST_DIR + "/playlist_654753_645423_180671";

                String assetPath;
                // The asset path is the playlist folder joined to the item URI. For example,
                // folder "audio" and URI "a.mp3" give "audio/a.mp3". An empty folder uses the URI
                // alone. A lookup restored before the playlist has loaded again uses the screen's
                // folder.
                if (directory == null || "".equals(directory)) {
                  assetPath = path;
                } else {
                  assetPath = directory + "/" + path;
                }

                // openFd throws IOException when the asset cannot be opened. That path clears the
                // lookup and posts the error task.
                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
              } catch(IOException exception) {
                exception.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Audio180671ErrorTask(this));
                }
              }
            } else {
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[] { item.uri });
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_LOADING_TRACK_INFO);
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
   * Called once per id until removeDialog drops the cached dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_SHOW_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Closing by OK or by cancel clears showingTrackInfo, so a later recreation does
                // not reopen the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_LOADING_TRACK_INFO:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the lookup, drops the pending row and removes the dialog so the
            // next lookup builds a new one. With no task running, nothing is cleared.
            if(trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_LOADING_TRACK_INFO);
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
  //endregion

  //region Apply Theme
  private void setTotalTime(String text) {
    // Each time setter finds its view once and keeps it; a missing view makes the call do nothing.
    if(totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if(totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  private void setCurrentTime(String text) {
    if(currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  private void resetSeekBar() {
    // Zeroes the bar and the current time text, looking the bar up again if onStop cleared it.
    if(seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if(seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  private void updateSeekBar() {
    // Always looks the bar up again. The bar is enabled only while the service plays this list.
    // With a current track, max and progress come from the service, a position or duration of -1
    // shows 0:00, and the updater is scheduled a second later while playing. A new change listener
    // and the button state are set on each call.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(seekBar != null) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if(audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());
          if(titleView == null) {
            // The title is taken from the service only when the title view field was cleared, such
            // as by playTrack or onStop.
            setTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if(position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalTime = audioService.getDuration();
          if(totalTime != -1) {
            setTotalTime(TimeFormat.format(totalTime));
          } else {
            setTotalTime("0:00");
          }
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the time text; progress set by code, such as by the
                // receiver or the updater, is ignored here.
                if(fromUser && audioService != null) {
                  // Only seek the service when it is playing this playlist.
                  if(isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormat.format(progress));
                }
              }
              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }
              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            });
        updatePlayButtons(audioService.isPlaying());
      }
    }
  }
  /**
   * Writes the order onto both lists, shuffling where needed, then updates the indicator, stores
   * the name under PLAYLIST_MODE and shows the toast if one is given. Menu callers pass null, so
   * they show no toast.
   */
  private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.order = shuffleMode;
      if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist boundPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if(boundPlaylist != null) {
      boundPlaylist.order = shuffleMode;
      if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
        // The service's list is shuffled only when there is no local list or hasSameOrder says it
        // is not ordered like the local list.
        if (playlist == null || !boundPlaylist.hasSameOrder(playlist)) {
          boundPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev645423.app654753.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after reads the new value.
        prefsEditor.commit();
      }
    }

    if (toastMessage != null &&
        toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  /**
   * Sets the mode on the service and on the local list, updates the indicator, stores the name
   * under REPEAT_MODE and shows any toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if(audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if(playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev645423.app654753.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }
    if (toastMessage != null &&
        toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  private void applyColorTheme(int themeTint) {
    // -1 derives the active tint as the contrast color of the toolbar style's color; if that style
    // cannot be resolved, the previous active tint stays. The inactive tint is a muted mix of the
    // toolbar color and the active tint, or equal to the active tint when there is no toolbar
    // style.
    if (themeTint == -1) {
      int toolbarStyle = ThemeUtil.resolveResourceId(
          this, R.attr.toolbar_theme);
      if (toolbarStyle != 0) {
        int toolbarColor = ThemeUtil.getStyleColor(this, toolbarStyle);
        activeTint = ThemeUtil.getContrastColor(toolbarColor);
      }
    } else {
      activeTint = themeTint;
    }
    inactiveTint = activeTint;

    int toolbarStyle = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
    if(toolbarStyle != 0) {
      int toolbarColor = ThemeUtil.getStyleColor(this, toolbarStyle);
      inactiveTint = ThemeUtil.getMutedColor(toolbarColor, activeTint);
    }

    // Transport buttons and times take the active tint. Shuffle and repeat take the inactive tint
    // here, and updateShuffleIndicator and updateRepeatIndicator recolor them by mode later.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(activeTint);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(activeTint);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
  }
  //endregion

  //region Player
  private CacheHolder pendingTask;
  // Runnable to update playback progress UI
  private Runnable progressUpdater = new Runnable() {
    // Reschedules itself one second later only while the service is playing; a null service or
    // bar, or a stop, ends the chain.
    @Override
    public void run() {
      if(audioService != null) {
        if(seekBar != null) {
          int position = audioService.getPosition();
          if(position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else {
            // ProgressBar clamps the -1 to its minimum, so the bar shows the start.
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if(audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };
  /**
   * On connect, the cache service is asked for CACHE_FILENAME: it loads it unless it already
   * holds it (saving another screen's state first). A disconnect also drops pendingTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder) iBinder;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      // The cache service is asked for this screen's file on every connect, and the reconciliation
      // task then runs because the service is now present.
      cacheService.requestCache(CACHE_FILENAME);
      startCacheStateTask();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // cacheService is kept here; only onStop clears it.
      cacheServiceBound = false;
      pendingTask = null;
    }
  };
  private void updatePlayButtons(boolean isPlaying) {
    // Exactly one of play and pause is visible; pause shows only when playing and the service is
    // on this list.
    boolean playingThisPlaylist = isPlaying && isPlayingPlaylist();
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      if(playingThisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(playingThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Each run flips the current time's visibility, and blinkVisible decides which way the next run
   * goes. Runs do nothing while the view has not been looked up.
   */
  private BlinkHelper blinker =
      new BlinkHelper(
          new Runnable() {
            @Override
            public void run() {
              if(currentTimeView != null) {
                if(blinkVisible) {
                  currentTimeView.setVisibility(View.VISIBLE);
                } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
              }
            }
          }
      );
  /**
   * Starts false, so the first blink run hides the time.
   */
  private boolean blinkVisible = false;
  private void startBlinking() {
    if(blinker != null) {
      blinker.start();
    }
  }
  private void stopBlinking() {
    // Stopping needs the current time view; afterwards the view is left visible whatever the blink
    // phase was.
    if(blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  private boolean cacheFileExists(String uri) {
    // True only with a bound cache service, a non-empty URI and an existing file at the service's
    // path for that URI.
    return cacheService != null &&
        uri != null &&
        uri.length() > 0 &&
        new File(cacheService.getPath(uri)).exists();
  }
  /**
   * Sets the local current index, then starts that row on the service. The item comes from the
   * adapter; with no adapter, item or service, nothing is played. titleView is cleared so
   * updateSeekBar fetches the new title.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ?
        adapter.getItem(position) :
        null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", position);
      startService(intent);

      titleView = null;

      // If the service is not bound yet, the same play intent is used to bind and the connection
      // callback refreshes the bar; otherwise the bar is refreshed now.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }
  private void saveListPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved together with the player state and current track, and
      // refreshList scrolls back to listIndex.
      int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
      // No fully visible row is stored as 0.
      if (scrollPos == RecyclerView.NO_POSITION) scrollPos = 0;

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", scrollPos);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }
  //endregion

  //region Playlist
  private boolean pendingAutoPlay;
  /**
   * True when the track arrays describe a list that must go through the playlist manager. It is
   * set in onCreate or restored from the instance state.
   */
  private boolean playlistExpandable;
  private boolean configRetained;
  /**
   * Asks the manager to load PLAYLIST_FILENAME with the given max age. The outcome arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent playlistLoader = new Intent(
        "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.action.LOAD", null, this,
        Audio180671_PlaylistManager.class);
    playlistLoader.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    playlistLoader.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(playlistLoader);
  }
  /**
   * Hands a new list to the service while keeping its place. Callers assign the field first, so
   * the contentEquals check compares the service's old list with the new one. For example, if the
   * service is on row 3 and the old list's row 3 is its current item, the new list's current index
   * becomes 3, provided 3 is valid there.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist oldList = audioService.getPlaylist();
      if (oldList != null) {
        Playlist.prepareSync();
        if (!oldList.contentEquals(playlist)) {
          if (!oldList.matches(newPlaylist)) {
            // A list with other contents that does not match is left out, and the service keeps
            // its own list.
            return;
          }
          // Keep the track that the service is currently on.
          int trackToPlay = oldList.getCurrentIndex();
          // The service's index is trusted only if that row still holds its current item.
          // Otherwise, including an index of -1, the current item is searched for in the new list,
          // first as an item, then by URI.
          if (trackToPlay == -1 ||
              !AudioItem.areSameTrack(oldList.getItem(trackToPlay), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              trackToPlay = newPlaylist.indexOf(item);
              if (trackToPlay == -1) {
                trackToPlay = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              trackToPlay = -1;
            }
          }
          // A failed search gives -1, which isValidIndex rejects, so the new list keeps its own
          // index.
          if (newPlaylist.isValidIndex(trackToPlay)) {
            newPlaylist.setCurrentIndex(trackToPlay);
          }
        }
        // The new list takes the service's player state whenever the service had a list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }
  /**
   * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the saved
   * row. A pending auto-play starts row 0 when the service is stopped, or is paused on another
   * list.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this,
            playlist, R.layout.audio_list_row_audio180671));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        // A missing listIndex scrolls to row 0.
        int listPosition = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listPosition);
        }
      }
      if (pendingAutoPlay &&
          playlist != null &&
          audioService != null) {
        boolean playlistMatches = playlist.matches(
            audioService.getPlaylist());
        // Example: a service paused on another list gives startPlaying true, while one paused on
        // this list stays paused.
        boolean startPlaying =
            audioService.isStopped() ||
                (audioService.isPaused() && !playlistMatches);
        if (startPlaying) {
          playTrack(0);
        }
        // Cleared whether or not playback started.
        pendingAutoPlay = false;
      }
    }
  }
  private Playlist.RepeatMode getRepeatMode() {
    // Stored preferences win; the other sources are used only when no preferences object is
    // returned. A stored name that is not a RepeatMode constant makes valueOf throw.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev645423.app654753.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String modeName =
          prefs.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  private Playlist.PlaylistOrder getShuffleMode() {
    // Uses the same order of sources as getRepeatMode, with SEQUENTIAL as the default.
    Playlist.PlaylistOrder shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev645423.app654753.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String modeName =
          prefs.getString("PLAYLIST_MODE",
              Playlist.PlaylistOrder.SEQUENTIAL.name());
      shuffleMode = Playlist.PlaylistOrder.valueOf(modeName);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.order;
      } else if (audioService != null) {
        shuffleMode = audioService.getPlaylistOrder();
      } else {
        shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  private void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      // SHUFFLE only recolors and keeps whatever icon is set; the other orders reset the shuffle
      // icon with the inactive tint.
      switch(shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveTint,
              PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(activeTint,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveTint,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active tint,
      // while OFF and any other mode use the inactive one.
      switch(repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveTint,
              PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeTint,
              PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(activeTint,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveTint,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * One listener serves both buttons, so it must switch on the button value. Back or a tap outside
   * goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }
  private String typeLabel(int ringtoneType) {
    String typeLabel;
    // Any type other than the three RingtoneManager types throws IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeLabel = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeLabel = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeLabel = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeLabel;
  }
  private void showToast(String message) {
    // Null or empty messages are skipped.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  /**
   * Checks run in this order: mounted external storage, a playlist, a valid row, not a live
   * stream, and phone service for TYPE_RINGTONE. Each failure shows its own toast. On success the
   * item, the asset folder and the type are handed to SetRingtoneService.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {

          if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    typeLabel(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
          } else if (!hasPhoneService() &&
              ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          } else {
            Intent setRingtoneIntent =
                new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.AUDIO_FOLDER",
                playlist.assetFolder);
            setRingtoneIntent.putExtra("com.mivorio.dev645423.app654753.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        // We have no playlist!
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              typeLabel(ringtoneType)),
          Toast.LENGTH_LONG)
          .show();
    }
  }
  /**
   * Builds the share line for a row. With a title, album, artist and year follow in that order in
   * parentheses: title T, album A and year Y give T (A, Y), and artist B alone gives T (B). A
   * shareable URI is added after a space, and without a title the URI alone is used.
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      nowPlaying = item.title;
      if (nowPlaying != null && nowPlaying.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          nowPlaying += " (";
          if (hasAlbum) {
            nowPlaying += album;
            if (hasArtist) {
              nowPlaying += ", " + artist;
            }
            if (hasYear) {
              nowPlaying += ", " + year;
            }
          } else {
            if (hasArtist) {
              nowPlaying += artist;
              if (hasYear) {
                nowPlaying += ", " + year;
              }
            } else if (hasYear) {
              nowPlaying += year;
            }
          }
          nowPlaying += ")";
        }
        if (item.hasShareableUri()) {
          if (nowPlaying.length() > 0) nowPlaying += " ";
          nowPlaying += item.uri;
        }
      } else {
        if (item.uri != null &&
            item.uri.length() > 0) {
          nowPlaying = item.uri;
        } else {
          nowPlaying = "";
        }
      }
    }
    // A non-empty result is wrapped in the listening_to string. An empty one stays empty, so the
    // callers fall back to the app name.
    return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
  }
  private void setTitleText(String text) {
    // Stored even if the view is missing, so the saved state and the no_track checks still see it.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  //endregion

  //region Service Connections
  private boolean serviceBound = false;
  /**
   * serviceBindRequested stays true from the bind request until onStop, even after a disconnect,
   * so onStop still unbinds.
   */
  private boolean serviceBindRequested = false;
  /**
   * Set on connect and not cleared on disconnect; onDestroy drops it.
   */
  private AudioService audioService;
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder) iBinder;
      // Fills the service and the bound flag, refreshes the bar and the blinking, then reconciles
      // the lists.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updateSeekBar();

      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist boundPlaylist = audioService.getPlaylist();
        // A service list with tracks is adopted when it matches, so both sides share one instance;
        // a non-matching one is left alone and these controls stay inactive. An empty or missing
        // service list is replaced with this screen's list.
        if (boundPlaylist != null &&
            boundPlaylist.size() != 0) {
          if (playlist.matches(boundPlaylist)) {
            playlist = boundPlaylist;
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(boundPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
        }
        // A pending auto-play starts row 0 once the service is connected and the list is settled.
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      updateIndicators();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };
  //endregion

  //region Audio Behaviors
  private boolean ringtoneEnabled = true;
  /**
   * All sound and share options start on, and the context menu and its handlers check each flag.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareIconEnabled = true;
  //endregion

  //region Initialize Playlist
  private boolean refreshPending;
  /**
   * needsRefreshAction keeps the refresh menu item. refreshPending remembers a spinner asked for
   * while that item did not exist yet.
   */
  private boolean needsRefreshAction;
  private MenuItem refreshItem;
  /**
   * Shows the spinner in the refresh item if it exists; otherwise the request is recorded for
   * onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem,
          R.layout.actionbar_indeterminate_progress);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }
  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshPending = false;
  }
  /**
   * Stores a builder-made list with this screen's path, modes and class name as the manager's
   * current list, then sends the four resource array ids and the file name with
   * SAVE_AFTER_EXPANDING true. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
   * runs until then.
   */
  private void expandPlaylist() {

    Intent playlistExpander = new Intent(
        "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio180671_PlaylistManager.class);

    Playlist.PlaylistExpander playlistBuilder =
        new Playlist.PlaylistExpander(this);
    playlistBuilder.path =
        PLAYLIST_DIR + "/playlist_654753_645423_180671";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.order = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.activityClassName = this.getClass().getName();

    Audio180671_PlaylistManager.setCurrentPlaylist(
        playlistBuilder.build());

    playlistExpander.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio180671_track_files);
    playlistExpander.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio180671_track_titles);
    playlistExpander.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio180671_track_descriptions);
    playlistExpander.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio180671_track_types);

    playlistExpander.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    playlistExpander.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistExpander);

    startRefreshSpinner();
  }
  private void savePlaylist() {
    Intent saveIntent = new Intent(
        "com.mivorio.dev645423.app654753.Audio180671.PlaylistManager.action.SAVE", null, this,
        Audio180671_PlaylistManager.class);
    saveIntent.putExtra(
        "com.mivorio.dev645423.app654753.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager's current list is set before the SAVE request, since the request carries only
    // the file name.
    Audio180671_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  //endregion

  //region Audio Cache Service
  private boolean cacheServiceBound;
  /**
   * Non-null only between connect and onStop; while it is null, the context menu falls back to
   * intents.
   */
  private AudioCacheService cacheService;
  //endregion
}
