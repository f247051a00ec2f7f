/*
 * Holds the parsed fields of a stream status page. The numeric fields are public and filled in
 * after construction, while the song title is fixed when the object is created.
 */
package com.evdenix.lagublackpinkoffline;

/** A live stream's status page: server status (0 = offline), listeners, bitrate and song. */
public class TrackInfo {

    /**
     * Built once at class load, with an empty title and every count at 0.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    TrackInfo(String description) {
        this.description = description;
    }

    /** The one instance that stands for "no stream info"; callers compare it by reference. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song playing; never null. */
    public String getDescription() {
        return description;
    }
}
