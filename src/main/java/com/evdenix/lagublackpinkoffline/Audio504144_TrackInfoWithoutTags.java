/*
 * Fallback for Audio504144 when a track's tags cannot be read. It removes the progress dialog,
 * drops pending host callbacks and any running task, then fills the info fields from the item
 * alone and opens the info dialog.
 */
package com.evdenix.lagublackpinkoffline;

final class Audio504144_TrackInfoWithoutTags implements Runnable {

    final Audio504144 host;
    final AudioItem item;

    Audio504144_TrackInfoWithoutTags(Audio504144 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        host.removeDialog(Audio504144.TRACK_INFO_PROGRESS);
        host.prepareTrackInfo();
        host.showTrackInfoPanel();

        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;

        host.refreshTrackInfoViews();
        host.showingTrackInfo = true;
        host.showDialog(Audio504144.TRACK_INFO_DIALOG);
    }
}
