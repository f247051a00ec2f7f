/*
 * Describes one playlist track by URL, text fields and a Kind. The kind drives the checks the
 * player and list make: asset or network, downloadable or not. matches and areSame compare tracks
 * by kind, URL and title only. The track travels between components as a Parcel, written and read
 * as a fixed-order string array.
 */
package com.evdenix.lagublackpinkoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** What a track is; a `_track_types` array names it in lower case ("local", "feed"...). */
    public enum Kind {
        /** A file in the app's assets, under the playlist's folder. */
        LOCAL,
        /** A file on the web. */
        REMOTE,
        /** A live stream. */
        LIVE,
        /** An RSS feed, whose items the expander puts in its place. */
        FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Trimming and upper-casing with Locale.US turns " feed " into FEED whatever the device
         * language is. A name that is not a constant makes valueOf throw IllegalArgumentException.
         */
        static Kind of(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String url, title, description, artist, album, year;
    public Kind kind;

    public AudioItem(String url, String title, String description, Kind kind) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Kind.LOCAL);
    }

    /** Live streams and remote files and feeds have a URL that can be shared. */
    public boolean isRemote() {
        return kind != Kind.LOCAL;
    }

    public boolean isLocal() {
        return kind == Kind.LOCAL;
    }

    /**
     * Only REMOTE counts; LIVE streams and FEEDs are not downloadable even though they are remote.
     */
    public boolean isDownloadable() {
        return kind == Kind.REMOTE;
    }

    /** The same track: the same kind, URL and title. */
    public boolean matches(AudioItem other) {
        return other != null && kind == other.kind && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    /** Like matches, and true for two nulls. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array order is the wire format, and createFromParcel reads it back by index, so both
        // must change together. The kind is written by name, at index 6.
        out.writeStringArray(new String[] {url, title, description, artist, album, year, kind.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // valueOf takes the name written by kind.name(), so renaming an enum constant breaks
            // reading older parcels.
            AudioItem item = new AudioItem(s[0], s[1], s[2], Kind.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
