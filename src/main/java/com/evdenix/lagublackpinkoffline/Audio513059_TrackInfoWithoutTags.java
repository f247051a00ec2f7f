/*
 * Opens the host's track-info dialog for an item when no tags are read, filling the host's shared
 * trackInfo fields from the item alone.
 */
package com.evdenix.lagublackpinkoffline;

final class Audio513059_TrackInfoWithoutTags
implements Runnable {
    final Audio513059 host;
    final AudioItem item;

    Audio513059_TrackInfoWithoutTags(Audio513059 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Shows the panel with only the item's title and description; every metadata field is blanked
     * before the track-info dialog opens.
     */
    @Override
    public final void run() {
        // The lookup's progress dialog is closed before the info dialog is shown, and
        // showingTrackInfo is raised just before that dialog opens.
        host.removeDialog(Audio513059.TRACK_INFO_PROGRESS);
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
        host.showDialog(Audio513059.TRACK_INFO_DIALOG);
    }
}
