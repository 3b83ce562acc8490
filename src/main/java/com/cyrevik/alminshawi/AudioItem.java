/*
 * A track of a playlist: its source (bundled asset, URL or live stream), address, title,
 * description and tags, passed between components as a Parcelable. Identity rests on source, URL
 * and title only. Items that differ only in description or tags are therefore equal.
 */
package com.cyrevik.alminshawi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        // A URL item with no address or title; all such items are equal.
        return new AudioItem(Source.URL, null, null, null);
    }

    /**
     * Null-safe: two nulls are the same; one null and one item are not.
     */
    static boolean areSame(AudioItem first, AudioItem second) {
        return Objects.equals(first, second);
    }

    /** Trimmed, without trailing slashes. */
    static String normalizeUrl(String url) {
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A bundled track's asset path: relative to the playlist folder when one is set. */
    String getAssetPath(String folder) {
        // Example: folder "tracks" and url "x.mp3" give "tracks/x.mp3"; a null or empty folder
        // gives "x.mp3".
        return (folder == null || folder.length() == 0) ? url : folder + "/" + url;
    }

    public boolean isShareable() {
        return !isAsset();
    }

    public boolean isCacheable() {
        // Only URL items are cacheable; assets and live streams never are.
        return source == Source.URL;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Must stay in step with hashCode, which hashes the same three fields.
        return source == item.source && Objects.equals(url, item.url) && Objects.equals(title, item.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, url, title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here must match the read order in createFromParcel; source must be
        // non-null, since name() is called on it.
        parcel.writeString(source.name());
        parcel.writeString(url);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(album);
        parcel.writeString(artist);
        parcel.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            // Arguments are evaluated left to right, so the reads yield url, title and description
            // in write order.
            AudioItem item = new AudioItem(Source.valueOf(parcel.readString()), parcel.readString(),
                    parcel.readString(), parcel.readString());
            item.album = parcel.readString();
            item.artist = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
