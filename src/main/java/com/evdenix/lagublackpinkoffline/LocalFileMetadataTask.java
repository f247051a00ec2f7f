package com.evdenix.lagublackpinkoffline;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset file. */
public class LocalFileMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackLoadListener listener;

    public LocalFileMetadataTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        return TrackMetadata.read(retriever -> retriever.setDataSource(files[0].getFileDescriptor(),
                files[0].getStartOffset(), files[0].getLength()));
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackLoaded(metadata);
    }
}
