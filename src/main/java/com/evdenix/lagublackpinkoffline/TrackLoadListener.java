/*
 * Callback that hands back the tags read from an audio file.
 */
package com.evdenix.lagublackpinkoffline;

/** Receives a file's tags; null when the file could not be read. */
public interface TrackLoadListener {

    void onTrackLoaded(TrackMetadata metadata);
}
