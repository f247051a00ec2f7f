/*
 * Fallback for Audio513054 when a track's tags cannot be read. It removes the progress dialog and
 * pending host callbacks, and showTrackInfoPanel cancels any running fetch and forgets the pending
 * item before the fields are filled.
 */
package com.evdenix.lagublackpinkoffline;

final class Audio513054_TrackInfoWithoutTags
implements Runnable {
    final Audio513054 host;
    final AudioItem item;

    Audio513054_TrackInfoWithoutTags(Audio513054 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Shows the panel with only the item's title and description; every metadata field is blanked
     * before the track-info dialog opens.
     */
    @Override
    public final void run() {
        host.removeDialog(Audio513054.TRACK_INFO_PROGRESS);
        host.prepareTrackInfo();
        // The task is dropped before the fields change, so a late result from it cannot overwrite
        // the text shown here.
        host.showTrackInfoPanel();
        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        host.refreshTrackInfoViews();
        host.showingTrackInfo = true;
        host.showDialog(Audio513054.TRACK_INFO_DIALOG);
    }
}
