/*
 * Binds each playlist position to a row. getView reuses or inflates the row, fills its two texts
 * from getItem, paints the state view from stateColor, and sets click and context-menu listeners
 * that capture the position. The playlist and the cache store are the shared state: each setter
 * replaces one and asks for a full redraw, so later binds read the new value. A null playlist
 * gives no rows.
 */
package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout: the title, the
 * description and a state bar that marks the current track (green playing, amber paused, grey
 * stopped) or, once the screen hands on its cache, a cached track (blue). A tap calls the click
 * listener; a long press opens the row's context menu, which the menu listener fills for that
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {

    public interface ItemClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null until the screen's playlist arrives, so every reader checks it first.
     */
    private Playlist playlist;
    /**
     * Null until setCacheStore is called; until then stateColor treats no track as cached.
     */
    private CacheStore cacheStore;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a slot in the list, not a particular
        // track.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled rather than inflated again. With attachToRoot false, the
        // parent's layout params apply while the list attaches the row itself.
        View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
        AudioItem item = getItem(position);

        ((TextView) row.findViewById(R.id.row_title)).setText(item != null ? item.title : null);
        ((TextView) row.findViewById(R.id.row_description)).setText(item != null ? item.description : null);
        // Set on every bind, because a recycled row still carries the colour of the track it
        // showed before.
        row.findViewById(R.id.row_state).setBackgroundColor(stateColor(position));

        // Both listeners are replaced on each bind, so the position they capture matches the row's
        // current track.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(position);
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        });
        return row;
    }

    /**
     * Only the current index shows a player state. For it, Paused and Stopped have their own
     * colours and any other playerState falls through to the last return.
     */
    private int stateColor(int position) {
        if (playlist == null)
            return Color.TRANSPARENT;
        if (!playlist.isCurrentIndex(position)) {
            AudioItem item = getItem(position);
            // The cache is consulted only for tracks that are not current, so a cached current
            // track shows its player state instead.
            return cacheStore != null && item != null && cacheStore.isCached(item.uri) ? 0xFF1E88E5 : Color.TRANSPARENT;
        }
        if (playlist.playerState == AudioService.PlaybackState.Paused)
            return 0xFFFFB300;
        if (playlist.playerState == AudioService.PlaybackState.Stopped)
            return 0xFF9E9E9E;
        return 0xFF43A047;
    }
}
