package com.evdenix.lagublackpinkoffline;

final class Audio504144_TrackLoadListener implements TrackLoadListener {

    final Audio504144 outer;
    final AudioItem item;

    Audio504144_TrackLoadListener(Audio504144 fragment, AudioItem item) {
        this.outer = fragment;
        this.item = item;
    }

    /**
     * Closes progress dialog 3 and pending callbacks first. Null metadata blanks artist, album and
     * year so values from an earlier track never show. Strings are refreshed before dialog 2
     * opens.
     */
    @Override
    public final void onTrackLoaded(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.prepareTrackInfo();

        outer.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showTrackInfoPanel();
        outer.showDialog(2);
    }
}
