package com.mivorio.dev645423.app654753;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intents as a Parcelable. For an asset track
 * the uri is relative to the playlist's asset folder; for the others it is the track's URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names in the R.array.*_track_types arrays are "asset",
     * "remote" and "stream".
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("stream");

        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing type name counts as a remote track when the uri has a scheme
         * ("http://..."), otherwise as an asset.
         */
        static TrackType fromName(String name, String uri) {
            for (TrackType type : values()) {
                if (type.typeName.equals(name))
                    return type;
            }
            return uri != null && uri.contains("://") ? REMOTE : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A placeholder that is the same track as no other item, not even another empty one. */
    static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    /** Same uri and same kind of track. A null or empty item is never the same track. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    static boolean areSameTrack(AudioItem item, AudioItem other) {
        return item != null && item.isSameTrack(other);
    }

    /** Remote tracks can be downloaded into the cache; assets are local and streams never end. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /** A URL that means something outside the app, so it can go into shared text. */
    public boolean hasShareableUri() {
        return trackType != TrackType.ASSET;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
