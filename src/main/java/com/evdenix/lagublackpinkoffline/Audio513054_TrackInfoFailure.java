/*
 * Closes Audio513054's track-info progress dialog and shows a long toast saying the info could not
 * be obtained.
 */
package com.evdenix.lagublackpinkoffline;

import android.widget.Toast;

final class Audio513054_TrackInfoFailure
implements Runnable {
    final Audio513054 host;

    Audio513054_TrackInfoFailure(Audio513054 host) {
        this.host = host;
    }
    @Override
    public final void run() {
        host.removeDialog(Audio513054.TRACK_INFO_PROGRESS);
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
