/*
 * A Parcelable value class for one track: six strings plus a TrackType. Fields default to "" and
 * ASSET. The parcel form writes title, description, uri, artist, album, year and the type's name
 * in a fixed order, and createFromParcel reads them back in that same order. EMPTY is a shared
 * sentinel that isSame never matches, not even against itself.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
    /** Where a track comes from; the names are those of the *_track_types arrays. */
    public enum TrackType
    {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file on a web server, which the cache can download. */
        REMOTE,
        /** A SHOUTCAST live stream. */
        SHOUTCAST,
        /** A remote m3u or pls list whose entries become tracks when the playlist is expanded. */
        PLAYLIST;

        /**
         * Only SHOUTCAST counts as live; REMOTE and PLAYLIST do not.
         */
        public boolean isLiveStream()
        {
            return this == SHOUTCAST;
        }
    }

    /**
     * isSame compares against this sentinel by identity, not by its field values.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String description = "";
    public String uri = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType source = TrackType.ASSET;

    public AudioItem()
    {
    }

    /**
     * Leaves artist, album and year as "".
     */
    public AudioItem(String uri, String title, String description, TrackType source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A shared item that matches nothing. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Null-safe: whether both are the same track. */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a != null && b != null && a != EMPTY && b != EMPTY && a.source == b.source && a.uri.equals(b.uri);
    }

    /** A remote file that can be downloaded. */
    public boolean isCacheable()
    {
        return source == TrackType.REMOTE;
    }

    /** The uri is http(s), so share text carries it. */
    public boolean hasUrl()
    {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isAsset()
    {
        return source == TrackType.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Any change to this write order must be mirrored in createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws if the name is not a TrackType constant, so writer and reader must
            // share the same enum.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
