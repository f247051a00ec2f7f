package com.evdenix.lagublackpinkoffline;

final class Audio504144_TrackInfoWithoutTags implements Runnable {

    final Audio504144 outer;
    final AudioItem item;

    Audio504144_TrackInfoWithoutTags(Audio504144 fragment, AudioItem item) {
        this.outer = fragment;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.prepareTrackInfo();
        outer.showTrackInfoPanel();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
