package com.evdenix.lagublackpinkoffline;

import android.media.MediaMetadataRetriever;

/** A file's tags; a tag the file lacks is null. */
public class TrackMetadata {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
