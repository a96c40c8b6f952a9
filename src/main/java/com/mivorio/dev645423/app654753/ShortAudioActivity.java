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
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The shortest audio screen, as Audio180648 and Audio180689 are: its playlist comes through the
 * screen's own playlist manager (loaded from its file, or expanded from the track arrays and
 * saved), a tap plays the track through AudioService, and the context menu's track info runs
 * through the screen's own download listener, track-info listener, show task and error task to
 * DIALOG_TRACK_INFO. Each screen names its manager and arrays, builds those listeners and tasks, and
 * holds the track info fields they fill.
 */
abstract class ShortAudioActivity extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String EXTRA = "com.mivorio.dev645423.app654753.PlaylistManager.extra.";

    private final String screenName;
    private final Class<?> managerClass;
    private final String manager;
    private final String playlistFilename;
    private final int titleId;
    private final int rowLayoutId;
    private final int[] trackArrayIds;

    private final Handler handler = new Handler();
    private final ParentChecker parentChecker = new ParentChecker();
    private PlaylistAdapter adapter;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;

    // getting track info
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;

    /** trackArrayIds: the files, titles, descriptions and types arrays, in that order. */
    ShortAudioActivity(String screenName, Class<?> managerClass, int titleId, int rowLayoutId, int... trackArrayIds) {
        this.screenName = screenName;
        this.managerClass = managerClass;
        this.manager = "com.mivorio.dev645423.app654753." + screenName + ".PlaylistManager";
        this.playlistFilename = screenName + "_playlist.json";
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.trackArrayIds = trackArrayIds;
    }

    /** The manager's current playlist (its static hand-over). */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The stream whose status page failed, set by the download listener. */
    abstract String getLastBadStream();

    /** The download listener: the stream status callback. */
    abstract Downloader.DownloadListener newDownloadListener(AudioItem item);

    /** The track-info listener: the tags callback. */
    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** The show task: DIALOG_TRACK_INFO with the title and description only. */
    abstract Runnable newShowTask(AudioItem item);

    /** The error task: closes DIALOG_GETTING_TRACK_INFO with the error toast. */
    abstract Runnable newErrorTask();

    /** Puts the screen's track info fields into the dialog's views (with showTrackInfoViews). */
    abstract void refreshDialogViews();

    /** Sets the song title (null keeps the item's) and the status text from a stream's status page. */
    abstract void setStreamStatus(String title, String status);

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // The player's state changed: the rows are drawn again, so the current one shows it.
                adapter.notifyDataSetChanged();
            } else if ((manager + ".broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved list, or a stale one: it is expanded from the arrays and saved.
                expandPlaylist();
            } else {
                // LOADED or EXPANDED: the manager's current playlist is this screen's list.
                Playlist loaded = getManagerPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    adapter.setPlaylist(playlist);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(titleId);

        adapter = new PlaylistAdapter(this, this, this, null, rowLayoutId);
        ((RecyclerView) findViewById(R.id.recycler)).setAdapter(adapter);

        Intent intent = new Intent(manager + ".action.LOAD", null, this, managerClass);
        intent.putExtra(EXTRA + "FILENAME", playlistFilename);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(manager + ".broadcast.PLAYLIST_LOADED");
        filter.addAction(manager + ".broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(manager + ".broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev645423.app654753.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistReceiver, filter);

        serviceBound = bindService(new Intent("com.mivorio.dev645423.app654753.audio.action.START", null, this,
                AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(playlistReceiver);
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        resetLookup();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private void expandPlaylist() {
        // The manager expands into its current playlist, so an empty one with the asset folder
        // goes in first; SAVE_AFTER_EXPANDING makes it write the result to the file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = screenName + "/playlist_654753_645423_" + screenName.substring("Audio".length());
        setManagerPlaylist(expander.build());

        Intent intent = new Intent(manager + ".action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", trackArrayIds[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", trackArrayIds[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrayIds[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrayIds[3]);
        intent.putExtra(EXTRA + "FILENAME", playlistFilename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onTrackClick(int position) {
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev645423.app654753.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.NONE, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (track == null)
            return super.onContextItemSelected(item);

        // The lookup starts in onPrepareDialog, which reads the pending item.
        pendingTrackInfoItem = track;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // A cancelled task calls back nothing.
                        if (trackInfoTask != null)
                            trackInfoTask.cancel(true);
                        resetLookup();
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            refreshDialogViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // DIALOG_GETTING_TRACK_INFO is being shown, so a task that removes it is posted, not run
            // here.
            AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                handler.post(newErrorTask());
            } else if (item.trackType.isLiveStream()) {
                if (!item.uri.equals(getLastBadStream())) {
                    ShoutcastInfoTask task = new ShoutcastInfoTask(newDownloadListener(item));
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    handler.post(newShowTask(item));
                }
            } else if (item.isAsset()) {
                try {
                    AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                    AssetTrackInfoTask task = new AssetTrackInfoTask(newTrackInfoListener(item));
                    trackInfoTask = task;
                    task.execute(new AssetFileDescriptor[]{fd});
                } catch (IOException e) {
                    resetLookup();
                    handler.post(newErrorTask());
                }
            } else {
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(newTrackInfoListener(item));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            }
        }
    }

    /** The stream status from the download listener; FetchResult.empty() when the lookup failed. */
    void showTrackInfo(AudioItem item, FetchResult result) {
        // The show task opens DIALOG_TRACK_INFO with the title and description; a status page adds
        // the song title and the server's counts.
        newShowTask(item).run();
        if (result != null && result != FetchResult.empty()) {
            String newline = System.getProperty("line.separator");
            setStreamStatus(result.getSongTitle().length() > 0
                            ? item.title + newline + newline + result.getSongTitle() : null,
                    getString(result.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, result.bitrate));
            refreshDialogViews();
        }
    }

    void resetLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Puts the values into the dialog's views; an empty row is hidden. */
    void showTrackInfoViews(String title, String artist, String album, String year, String shoutcast,
                            String description) {
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    /** A track info dialog left from an earlier lookup goes, so showDialog builds it again. */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }
}
