/*
 * Opens the host's track-info dialog once an item's tag metadata has loaded, writing the host's
 * shared trackInfo fields before the views refresh.
 */
package com.evdenix.lagublackpinkoffline;

final class Audio513059_TrackLoadListener
implements TrackLoadListener {
    final Audio513059 host;
    final AudioItem item;

    Audio513059_TrackLoadListener(Audio513059 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metaData) {
        host.removeDialog(Audio513059.TRACK_INFO_PROGRESS);
        host.prepareTrackInfo();
        // Title and description always come from the item, never from the tags.
        host.trackInfoTitle = item.title;
        // Missing metadata still opens the panel; artist, album and year are blanked so values
        // left from an earlier track never show.
        if (metaData != null) {
            host.trackInfoArtist = metaData.artist;
            host.trackInfoAlbum = metaData.album;
            host.trackInfoYear = metaData.year;
        } else {
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        // Shoutcast is always cleared for items.
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        host.refreshTrackInfoViews();
        host.showingTrackInfo = true;
        // Here the panel is shown after the views are refreshed, while the tagless path shows it
        // before any field is written.
        host.showTrackInfoPanel();
        host.showDialog(Audio513059.TRACK_INFO_DIALOG);
    }
}
