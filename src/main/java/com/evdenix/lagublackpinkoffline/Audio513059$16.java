package com.evdenix.lagublackpinkoffline;

final class Audio513059$16
implements StreamInfoTask.Callback {
    final Audio513059 host;
    final AudioItem item;

    Audio513059$16(Audio513059 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }
    @Override
    public final void onLoaded(TrackInfo info) {
        host.showTrackInfo(item, info);
    }
    /**
     * Only codes -3 and -1 record the page in lastBadHtml; any other error code is dropped with no
     * feedback.
     */
    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1: {
                host.lastBadHtml = html;
                return;
            }
        }
    }
}
