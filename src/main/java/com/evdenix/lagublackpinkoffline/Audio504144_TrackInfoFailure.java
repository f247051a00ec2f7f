/*
 * Ends a failed track-info lookup on Audio504144: the progress dialog is removed and a long toast
 * reports that no info could be fetched.
 */
package com.evdenix.lagublackpinkoffline;

import android.widget.Toast;

final class Audio504144_TrackInfoFailure implements Runnable {

    final Audio504144 host;

    Audio504144_TrackInfoFailure(Audio504144 host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.removeDialog(Audio504144.TRACK_INFO_PROGRESS);
        Toast.makeText(host, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
