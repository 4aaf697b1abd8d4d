package com.evletix.mixalbum.adellabaru;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its kind comes from the track type tokens of the playlist arrays:
 * asset (a file under the playlist's asset folder), remote (a downloadable file url), live (a live
 * stream url) and podcast (an RSS feed url, turned into remote tracks when the list is expanded).
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, REMOTE, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromToken(String token) {
            // Trimming and upper-casing in Locale.US make " asset " and "Live" map to ASSET and
            // LIVE under any device locale. An unknown token throws IllegalArgumentException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    public final String title;
    public final String uri;
    public final String description;
    public final Source source;
    public String artist;
    public String album;
    public String year;

    AudioItem(String title, String uri, String description, Source source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /** A sentinel that is the same as no track. */
    public static AudioItem empty() {
        // A null uri makes isSameAs false against every item, even another empty one.
        return new AudioItem("", null, "", Source.REMOTE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The track comes from a network source, so it can be downloaded unless it is live. */
    public boolean hasSource() {
        // Live items pass too. Only ASSET items and uris that are not http(s) fail.
        return source != Source.ASSET && isWebUrl();
    }

    public boolean isSameAs(AudioItem other) {
        // Identity is the uri alone, and title and description are ignored.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel exactly.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        // Written by name, so reordering the enum constants keeps parcels readable, but renaming
        // one does not.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
