package com.evdenix.lagublackpinkoffline;

final class Audio513054$16
implements StreamInfoTask.Callback {
    final Audio513054 host;
    final AudioItem item;

    Audio513054$16(Audio513054 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }
    @Override
    public final void onLoaded(TrackInfo info) {
        host.onTrackInfoLoaded(item, info);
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
