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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags.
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
