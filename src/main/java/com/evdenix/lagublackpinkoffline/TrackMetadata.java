/*
 * Reads the artist, album and year tags through a MediaMetadataRetriever that a Source points at a
 * file. Any runtime failure becomes a null result.
 */
package com.evdenix.lagublackpinkoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A file's tags; a tag the file lacks is null. */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String year;

    /** Where a retriever reads a file from. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /** The file's tags, or null when the retriever can't read it. */
    static TrackMetadata read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Setting the data source is where a missing or unreadable file fails, which is why it
            // sits inside the try.
            source.setOn(retriever);
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on success and on failure alike; its IOException is dropped so it
            // cannot replace the result.
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    private TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
