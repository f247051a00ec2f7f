/*
 * Ends a failed track-info lookup on the host screen by removing the progress dialog and showing a
 * long toast saying the info could not be got.
 */
package com.evdenix.lagublackpinkoffline;

import android.widget.Toast;

final class Audio513059_TrackInfoFailure
implements Runnable {
    final Audio513059 host;

    Audio513059_TrackInfoFailure(Audio513059 host) {
        this.host = host;
    }
    @Override
    public final void run() {
        host.removeDialog(Audio513059.TRACK_INFO_PROGRESS);
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
