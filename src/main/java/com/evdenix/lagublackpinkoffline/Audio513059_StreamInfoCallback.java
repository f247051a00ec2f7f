/*
 * Hands one item's track-info lookup result to the host screen. A loaded TrackInfo goes to
 * showTrackInfo with the item, while any error first runs the shared failure step and then the
 * error code decides whether the page is kept.
 */
package com.evdenix.lagublackpinkoffline;

final class Audio513059_StreamInfoCallback
implements StreamInfoTask.Callback {
    final Audio513059 host;
    final AudioItem item;

    Audio513059_StreamInfoCallback(Audio513059 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }
    @Override
    public final void onLoaded(TrackInfo info) {
        host.showTrackInfo(item, info);
    }
    /**
     * Every error closes the progress dialog with a toast; only codes -3 and -1 record the page in
     * lastBadHtml.
     */
    @Override
    public final void onError(String html, int error) {
        new Audio513059_TrackInfoFailure(host).run();
        switch (error) {
            case -3:
            case -1: {
                host.lastBadHtml = html;
                return;
            }
        }
    }
}
