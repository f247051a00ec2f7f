/*
 * Connects the stream-info task to Audio504144 for one item. A successful load passes the item and
 * its parsed info to the host's showTrackInfo, and an error hands off to the failure runnable.
 */
package com.evdenix.lagublackpinkoffline;

final class Audio504144_StreamInfoCallback implements StreamInfoTask.Callback {

    final Audio504144 host;
    final AudioItem item;

    Audio504144_StreamInfoCallback(Audio504144 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Passes the parsed stream info for this item to the outer class.
     */
    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        host.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the returned HTML. Every error closes the progress dialog.
        if (responseCode == -3
                || responseCode == -1)
            host.lastBadHtml = html;
        // The failure runnable is run directly here rather than posted, so the dialog is removed
        // on whatever thread delivers the error.
        new Audio504144_TrackInfoFailure(host).run();
    }
}
