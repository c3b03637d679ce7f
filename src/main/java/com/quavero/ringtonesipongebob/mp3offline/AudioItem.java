/*
 * A parcelable track with title, description, uri, source and the optional artist, album and year.
 * Two items count as the same track by source and uri alone, which AudioService uses to tell a
 * resume from a new start.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an ASSET item the uri is the file name inside the playlist's asset
 * folder; for URL and STREAM items it is the http address.
 */
public class AudioItem implements Parcelable
{
    /** The kind of source, named by the words of the track types array. */
    public enum Source
    {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** An item that is the same as no playlist item. */
    public static AudioItem empty()
    {
        // Empty strings rather than nulls, so the title and uri can be read without checks.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** Only a file on the web can be downloaded; a live stream never ends. */
    public boolean isDownloadable()
    {
        return source == Source.URL;
    }

    /** A web link, which is worth giving along when the track is shared. */
    public boolean isShareable()
    {
        return source == Source.URL || source == Source.STREAM;
    }

    public boolean isSameAs(AudioItem other)
    {
        // Titles and tags are ignored, and a null uri matches only a null uri; the same uri as URL
        // on one side and STREAM on the other gives false.
        return other != null && source == other.source
               && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls are the same; one null and one item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        // The source goes as its enum name; createFromParcel reads the fields back in exactly this
        // order, so a field added here needs the same position there.
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Arguments are evaluated left to right, so the first three reads give title,
            // description and uri.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
