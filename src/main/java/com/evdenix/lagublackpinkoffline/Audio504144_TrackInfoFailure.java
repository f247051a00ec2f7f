package com.evdenix.lagublackpinkoffline;

import android.widget.Toast;

final class Audio504144_TrackInfoFailure implements Runnable {

    final Audio504144 outer;

    Audio504144_TrackInfoFailure(Audio504144 fragment) {
        this.outer = fragment;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
