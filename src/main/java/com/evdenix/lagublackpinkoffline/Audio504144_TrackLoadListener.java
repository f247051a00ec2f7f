/*
 * Turns a finished tag load for one Audio504144 item into the track-info dialog. Title and
 * description always come from the item, while artist, album and year come from the metadata when
 * there is any.
 */
package com.evdenix.lagublackpinkoffline;

final class Audio504144_TrackLoadListener implements TrackLoadListener {

    final Audio504144 host;
    final AudioItem item;

    Audio504144_TrackLoadListener(Audio504144 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Closes the progress dialog and pending callbacks first. Null metadata blanks artist, album
     * and year so values from an earlier track never show. Strings are refreshed before the
     * track-info dialog opens.
     */
    @Override
    public final void onTrackLoaded(TrackMetadata trackMetadata) {
        host.removeDialog(Audio504144.TRACK_INFO_PROGRESS);
        host.prepareTrackInfo();

        host.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            host.trackInfoArtist = trackMetadata.artist;
            host.trackInfoAlbum = trackMetadata.album;
            host.trackInfoYear = trackMetadata.year;
        } else {
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;

        host.refreshTrackInfoViews();
        host.showingTrackInfo = true;
        // The running task is cancelled and the pending item cleared only after the fields are
        // set. The no-tags path does this first, and both finish before the dialog opens.
        host.showTrackInfoPanel();
        host.showDialog(Audio504144.TRACK_INFO_DIALOG);
    }
}
