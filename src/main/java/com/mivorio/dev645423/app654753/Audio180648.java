package com.mivorio.dev645423.app654753;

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
 * The shortest audio screen: its playlist comes through Audio180648_PlaylistManager (loaded from
 * its file, or expanded from the track arrays and saved), a tap plays the track through
 * AudioService, and the context menu's track info runs through Audio180648$16..$19 to dialog 2.
 */
public class Audio180648 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String PLAYLIST_FILENAME = "Audio180648_playlist.json";
    private static final String MANAGER = "com.mivorio.dev645423.app654753.Audio180648.PlaylistManager";
    private static final String EXTRA = "com.mivorio.dev645423.app654753.PlaylistManager.extra.";

    private final Handler handler = new Handler();
    private final ParentChecker parentChecker = new ParentChecker();
    private PlaylistAdapter adapter;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;

    // getting track info
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** The stream whose status page failed (set by Audio180648$16); it is not looked up again. */
    volatile String lastBad7Html;
    private View trackInfoView;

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
            if ((MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved list, or a stale one: it is expanded from the arrays and saved.
                expandPlaylist();
            } else {
                // LOADED or EXPANDED: the manager's current playlist is this screen's list.
                Playlist loaded = Audio180648_PlaylistManager.getCurrentPlaylist();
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

        setToolbarTitle(R.string.Audio180648_activity_title);

        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio180648);
        ((RecyclerView) findViewById(R.id.recycler)).setAdapter(adapter);

        Intent intent = new Intent(MANAGER + ".action.LOAD", null, this, Audio180648_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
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
        resetTrackInfo();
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
        expander.path = "Audio180648/playlist_654753_645423_180648";
        Audio180648_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(MANAGER + ".action.EXPAND", null, this, Audio180648_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio180648_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio180648_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio180648_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio180648_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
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
                return new android.support.v7.app.c.a(this).a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).b();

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
                        resetTrackInfo();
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
            refreshTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Dialog 3 is being shown, so a piece that removes it is posted, not run here.
            AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                handler.post(new Audio180648$19(this));
            } else if (item.trackType.isLiveStream()) {
                if (!item.uri.equals(lastBad7Html)) {
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio180648$16(this, item));
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    handler.post(new Audio180648$18(this, item));
                }
            } else if (item.isAsset()) {
                try {
                    AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio180648$17(this, item));
                    trackInfoTask = task;
                    task.execute(new AssetFileDescriptor[]{fd});
                } catch (IOException e) {
                    resetTrackInfo();
                    handler.post(new Audio180648$19(this));
                }
            } else {
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio180648$17(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            }
        }
    }

    /** The stream status from Audio180648$16; FetchResult.empty() when the lookup failed. */
    void showTrackInfo(AudioItem item, FetchResult result) {
        // $18 opens dialog 2 with the title and description; a status page adds the song title
        // and the server's counts.
        new Audio180648$18(this, item).run();
        if (result != null && result != FetchResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, result.bitrate);
            refreshTrackInfoViews();
        }
    }

    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Puts the trackInfo* fields into the dialog's views; an empty row is hidden. */
    void refreshTrackInfoViews() {
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
        showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
    }

    /** A track info dialog left from an earlier lookup goes, so showDialog builds it again. */
    void prepareTrackInfoDialog() {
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
