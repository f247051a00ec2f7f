/*
 * Supplies the names the app uses when it describes what is playing: a default string resource,
 * the text behind a resource id, and a fixed banner placement of 0.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.Context;

/** Names the app shows for itself. */
final class AppNames {

    /** The string resource that names what the user listens to. */
    static int getDefaultSource(Context context) {
        return R.string.app_name;
    }

    static String getName(Context context, int source) {
        return context.getString(source);
    }

    /** Where a screen shows its banner: 0, in its content. */
    static int getAdPlacement(Context context) {
        return 0;
    }
}
