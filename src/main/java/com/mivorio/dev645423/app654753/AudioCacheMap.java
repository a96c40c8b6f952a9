/*
 * All access to the entries holds the map's own lock, and getItem hands out copies, so callers
 * never hold a live CacheItem. State changes go through putState, which decides under the lock and
 * calls the listener after releasing it. read and createFromParcel rebuild entries through entry()
 * in the same field order that write and writeToParcel produce. Nothing in the class removes an
 * entry once it is added.
 */
package com.mivorio.dev645423.app654753;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev645423.app654753.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to CacheItem. A setter on a URI that is not in the map
 * adds an entry for it; the listener hears every change of an entry's state. The map travels as a
 * Parcelable and is kept in a file as one line per entry, fields separated by tabs:
 * uri, path, cached, state, progress, position.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
     * they were first added, and a file read back keeps its line order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Guarded by the map's lock; putState reads it under the lock and calls it outside.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers hold the lock, or work on a map no other thread sees yet as read and
     * createFromParcel do; the result is never null.
     */
    private CacheItem entry(String uriString) {
        CacheItem item = items.get(uriString);
        if (item == null) {
            item = new CacheItem();
            items.put(uriString, item);
        }
        return item;
    }

    private void putState(String uriString, CacheState cacheState) {
        CacheListener stateListener = null;
        synchronized (this) {
            CacheItem item = entry(uriString);
            // Setting the state an entry already has notifies nobody; e.g. two setState(uri, X)
            // calls in a row give one callback.
            if (item.state != cacheState) {
                item.state = cacheState;
                stateListener = listener;
            }
        }
        // The callback runs after the lock is released, so other threads are not blocked on the
        // map while it runs.
        if (stateListener != null)
            stateListener.onStateChanged(uriString, cacheState);
    }

    /** A copy of the entry, or an empty item when the URI has none. */
    @Override
    public synchronized CacheItem getItem(String uriString) {
        CacheItem item = items.get(uriString);
        // When the URI has no entry, the copy keeps CacheItem's default field values.
        CacheItem copy = new CacheItem();
        if (item != null) {
            copy.path = item.path;
            copy.cached = item.cached;
            copy.state = item.state;
            copy.progress = item.progress;
            copy.position = item.position;
        }
        return copy;
    }

    /** The app's own folder on the external storage, as Context.getExternalCacheDir() names it. */
    @Override
    public String getCacheDirectory() {
        // Built from the storage root without a Context; no directory is created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev645423.app654753/cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uriString, int progress) {
        // A progress change alone never reaches the listener.
        entry(uriString).progress = progress;
    }

    @Override
    public void setState(String uriString, int progress, CacheState cacheState) {
        // The two steps take the lock separately, so another thread can see the new progress
        // before the new state.
        setProgress(uriString, progress);
        putState(uriString, cacheState);
    }

    @Override
    public void setState(String uriString, CacheState cacheState) {
        putState(uriString, cacheState);
    }

    @Override
    public synchronized void setPath(String uriString, String path) {
        entry(uriString).path = path;
    }

    @Override
    public synchronized void setCached(String uriString, boolean cached) {
        entry(uriString).cached = cached;
    }

    @Override
    public synchronized void setPosition(String uriString, int position) {
        entry(uriString).position = position;
    }

    @Override
    public synchronized boolean contains(String uriString) {
        return items.containsKey(uriString);
    }

    @Override
    public synchronized boolean isCached(String uriString) {
        CacheItem item = items.get(uriString);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheState getState(String uriString) {
        CacheItem item = items.get(uriString);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String uriString) {
        CacheItem item = items.get(uriString);
        // An unknown URI gives an empty path, not null, which getFileName relies on.
        return item != null ? item.path : "";
    }

    @Override
    public String getFileName(String uriString) {
        String path = getPath(uriString);
        // For a path ending in "cache/1a2b3c4d_song.mp3" this gives "1a2b3c4d_song.mp3".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A path in the cache folder: the URI's hash, so that equal names from different places do
     * not meet, then its last path segment with only plain file-name characters kept.
     */
    @Override
    public String createPath(String uriString) {
        String name = Uri.parse(uriString).getLastPathSegment();
        // Example: "song (1).mp3" becomes "song__1_.mp3"; a URI with no path segment gives an
        // empty name, so the file name is the hash and an underscore.
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // %08x prints the hash as eight hex digits, a negative hash in two's-complement form, e.g.
        // -1 becomes ffffffff.
        return new File(getCacheDirectory(),
                String.format("%08x_%s", uriString.hashCode(), name)).getPath();
    }

    public synchronized void write(Writer writer) throws IOException {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // The state is written by enum name, so read's valueOf needs the same constant names
            // to exist.
            writer.write(e.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.state.name()
                    + "\t" + item.progress + "\t" + item.position + "\n");
        }
    }

    public static AudioCacheMap read(BufferedReader reader) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        String line;
        while ((line = reader.readLine()) != null) {
            // Splitting with limit -1 keeps every empty field, e.g. an empty path, so the six
            // fields stay at fixed indexes.
            String[] fields = line.split("\t", -1);
            // A URI repeated in the file maps to one entry, and the later line's values win.
            CacheItem item = map.entry(fields[0]);
            item.path = fields[1];
            item.cached = Boolean.parseBoolean(fields[2]);
            // valueOf throws on an unknown name, and AudioCacheLoader catches that as a
            // RuntimeException.
            item.state = CacheState.valueOf(fields[3]);
            item.progress = Integer.parseInt(fields[4]);
            item.position = Integer.parseInt(fields[5]);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count goes first so createFromParcel knows how many records to read; each record's
        // field order must match the reads there.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            // The boolean travels as an int, 1 or 0, and is read back as "not 0".
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // The new map has no listener, because the listener is not written to the parcel.
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.entry(source.readString());
                item.path = source.readString();
                item.cached = source.readInt() != 0;
                item.state = CacheState.valueOf(source.readString());
                item.progress = source.readInt();
                item.position = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
