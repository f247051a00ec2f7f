/*
 * Reads track tags from a URL on a background thread through TrackMetadata.read and hands the
 * result to the listener on the main thread.
 */
package com.evdenix.lagublackpinkoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a remote file by its URL. */
public class RemoteMetadataTask extends MetadataLoadTask<String, TrackMetadata> {

    private final TrackLoadListener listener;

    public RemoteMetadataTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        // Only the first URL passed to execute is read.
        return TrackMetadata.read(new TrackMetadata.Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The form with headers is the one that reads http URLs.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread, so the listener may update views.
        listener.onTrackLoaded(metadata);
    }
}
