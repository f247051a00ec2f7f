/*
 * Reads track tags from an asset file descriptor on a background thread through
 * TrackMetadata.read, pointing the retriever at the descriptor's byte range, then passes the
 * result to the listener on the main thread.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file. */
public class LocalFileMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackLoadListener listener;

    public LocalFileMetadataTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read.
        final AssetFileDescriptor file = files[0];
        try {
            return TrackMetadata.read(new TrackMetadata.Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        } finally {
            // The descriptor is closed whether reading succeeds or throws; an error while closing
            // is ignored.
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackLoaded(metadata);
    }
}
