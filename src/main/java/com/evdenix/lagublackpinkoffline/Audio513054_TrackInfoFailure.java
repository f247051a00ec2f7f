package com.evdenix.lagublackpinkoffline;

import android.widget.Toast;

final class Audio513054_TrackInfoFailure
implements Runnable {
    final Audio513054 host;

    Audio513054_TrackInfoFailure(Audio513054 host) {
        this.host = host;
    }
    /**
     * Closes dialog 3; duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        host.removeDialog(Audio513054.TRACK_INFO_PROGRESS);
        Toast.makeText(host, R.string.unable_to_get_track_info, 1).show();
    }
}
