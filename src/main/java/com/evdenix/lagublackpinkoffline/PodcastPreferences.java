/*
 * Returns STREAM for every call without reading any stored setting.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.Context;

/** The player settings; the app has one player, which streams. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
