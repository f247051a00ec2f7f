package com.evdenix.lagublackpinkoffline;

final class Audio504144_StreamInfoCallback implements StreamInfoTask.Callback {

    final Audio504144 outer;
    final AudioItem item;

    Audio504144_StreamInfoCallback(Audio504144 fragment, AudioItem item) {
        this.outer = fragment;
        this.item = item;
    }

    /**
     * Passes the parsed stream info for this item to the outer class.
     */
    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the returned HTML. Every error closes the progress dialog.
        if (responseCode == -3
                || responseCode == -1)
            outer.lastBadHtml = html;
        new Audio504144_TrackInfoFailure(outer).run();
    }
}
