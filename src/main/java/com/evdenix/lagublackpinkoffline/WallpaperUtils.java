/*
 * Gives fixed answers to device-specific wallpaper questions: no chooser preference and no custom
 * handler are reported, and opening the handler does nothing at all.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.Activity;

/** Device-specific ways of setting a wallpaper: this app knows none. */
final class WallpaperUtils {

    /** Whether devices before Gingerbread go through the set-as chooser: no, they set it directly. */
    static boolean prefersChooser() {
        return false;
    }

    /** Whether the device has its own wallpaper app to fall back on when no set-as app exists. */
    static boolean hasCustomHandler() {
        return false;
    }

    /** Opens the device's own wallpaper app; as none is known, nothing opens. */
    static void openCustomHandler(Activity activity) {
    }
}
