package com.evdenix.lagublackpinkoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the metadata of a remote file by its URL. */
public class RemoteMetadataTask extends MetadataLoadTask<String, TrackMetadata> {

    private final TrackLoadListener listener;

    public RemoteMetadataTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads http URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file has no metadata.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackLoaded(metadata);
    }
}
