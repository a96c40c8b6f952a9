package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * A screen's list of tracks, shared by reference between the screen, its playlist manager and
 * AudioService. The rows keep their order; shuffle changes only the order in which moveNext and
 * movePrevious visit them. The id is the playlist's path, so a list loaded from the file or
 * expanded by the manager matches the one the screen built.
 */
public class Playlist extends PlaylistInfo {

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Tracks are expanded as soon as they are added; there is no other mode. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** MANUAL for next/previous asked by the user, TRACK_ENDED when the player finished a track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    private static final Random random = new Random();

    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Folder under assets that the asset tracks' uris are relative to. */
    public String assetFolder;

    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Row indexes in shuffled play order; null until the list is first shuffled. */
    private int[] playOrder;

    Playlist() {
    }

    /**
     * True when any track is not an asset: such a list reaches the network, so it is kept in the
     * manager's file and refreshed by expanding it again. An asset-only list is built directly.
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromName(i < types.length ? types[i] : null, files[i]) != AudioItem.TrackType.ASSET)
                return true;
        }
        return false;
    }

    /** The screens call this at the start of a sync; a playlist holds nothing that needs it. */
    static void prepareSync() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist, even as another instance (loaded, expanded or held by the service). */
    public boolean matches(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same tracks in the same rows and the same current track. */
    public boolean contentEquals(Object object) {
        if (object == this)
            return true;
        if (!(object instanceof Playlist))
            return false;
        Playlist other = (Playlist) object;
        if (!matches(other) || other.currentIndex != currentIndex || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** A new random play order that starts with the current track, so all others follow it. */
    public void shuffle() {
        int count = items.size();
        playOrder = new int[count];
        for (int i = 0; i < count; i++)
            playOrder[i] = i;
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int row = playOrder[i];
            playOrder[i] = playOrder[j];
            playOrder[j] = row;
        }
        int position = positionOf(playOrder, currentIndex);
        if (position > 0) {
            playOrder[position] = playOrder[0];
            playOrder[0] = currentIndex;
        }
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && (other == this || Arrays.equals(playOrder, other.playOrder));
    }

    /** Steps back in play order. At the first track only ALL_TRACKS wraps to the last one. */
    public boolean movePrevious() {
        int[] sequence = playSequence();
        if (sequence.length == 0)
            return false;
        int position = positionOf(sequence, currentIndex);
        if (position > 0) {
            currentIndex = sequence[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[sequence.length - 1];
            return true;
        }
        return false;
    }

    /**
     * Steps forward in play order and tells whether there is a track to play. A track that ended
     * under ONE_TRACK is played again; after the last track only ALL_TRACKS wraps to the first.
     * With no current track the first one of the order is taken.
     */
    public boolean moveNext(AdvanceReason reason) {
        int[] sequence = playSequence();
        if (sequence.length == 0)
            return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = positionOf(sequence, currentIndex);
        if (position + 1 < sequence.length) {
            currentIndex = sequence[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[0];
            return true;
        }
        return false;
    }

    private int[] playSequence() {
        if (order == PlaylistOrder.SHUFFLE) {
            if (playOrder == null || playOrder.length != items.size())
                shuffle();
            return playOrder;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++)
            sequence[i] = i;
        return sequence;
    }

    private static int positionOf(int[] sequence, int row) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == row)
                return i;
        }
        return -1;
    }

    /**
     * Builds a playlist: a screen fills it from its resource arrays, a playlist manager from the
     * arrays whose ids its EXPAND intent carries. Cancel stops it between tracks.
     */
    public static class PlaylistExpander extends PlaylistInfo {

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /** The playlist's folder under assets; it becomes the list's assetFolder and id. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        /** A screen's builder; the screen's class is the owner unless it says otherwise. */
        public PlaylistExpander(Context context) {
            activityClassName = context.getClass().getName();
        }

        /** A manager's builder for a base list; the id is that list's path. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.path = id;
        }

        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId,
                                          int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /** One track for each file; a missing title, description or type is left empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (state == State.PENDING)
                state = State.RUNNING;
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(trackTypes, i), files[i])));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        public Playlist build() {
            if (state != State.CANCELLED)
                state = State.FINISHED;
            Playlist playlist = new Playlist();
            playlist.copyInfo(this);
            playlist.id = id != null ? id : path;
            playlist.assetFolder = path;
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files. The file is JSON: the id,
     * name, asset folder, owner, repeat and order modes, the current index and the tracks.
     * Setting state to CANCELLED stops a read or write that is still running.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was last written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; unreadable content an IOException. */
        public void readFromFile(Context context, String filename) throws IOException {
            start();
            try {
                File file = context.getFileStreamPath(filename);
                if (!file.isFile())
                    throw new FileNotFoundException(file.getPath());
                timestamp = file.lastModified();
                String text = readText(context.openFileInput(filename));
                if (state == LoaderState.CANCELLED)
                    return;
                playlist = fromJson(new JSONObject(text));
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The list the last readFromFile read. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void writeToFile(Context context, String filename) throws IOException {
            start();
            try {
                if (playlist == null)
                    throw new IOException("No playlist to write");
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                if (state == LoaderState.CANCELLED)
                    throw new InterruptedIOException("Writing " + filename + " was cancelled");
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void start() {
            if (state != LoaderState.CANCELLED)
                state = LoaderState.RUNNING;
        }

        private void finish() {
            if (state == LoaderState.RUNNING)
                state = LoaderState.FINISHED;
        }

        private String readText(InputStream in) throws IOException {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (state != LoaderState.CANCELLED && (count = in.read(buffer)) != -1)
                    text.write(buffer, 0, count);
            } finally {
                in.close();
            }
            return text.toString("UTF-8");
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("assetFolder", playlist.assetFolder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("order", playlist.order.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.trackType.typeName);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.assetFolder = json.optString("assetFolder", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.order = PlaylistOrder.valueOf(json.getString("order"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String uri = track.getString("uri");
                playlist.items.add(new AudioItem(uri, track.optString("title", null),
                        track.optString("description", null),
                        AudioItem.TrackType.fromName(track.optString("type", null), uri)));
            }
            return playlist;
        }
    }
}
