/*
 * Opens links in other apps and answers device-capability questions. openUri wraps openUrl and
 * turns a missing handler into false instead of an exception. createIntent builds a send-to
 * intent, and isWallpaperUnsupported always answers false.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands links to other apps and answers what the device can do. */
final class DeviceUtils {

    /** Opens a URL in the app that takes it; throws ActivityNotFoundException if none does. */
    static void openUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service or the
        // application, start the activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens a URI in the app that takes it; false if none does. */
    static boolean openUri(Context context, Uri uri) {
        try {
            // The Uri is passed on as its string form and parsed again inside openUrl.
            openUrl(context, uri.toString());
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that sends a message to an sms/smsto URI. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** Every device this app runs on can set a wallpaper. */
    static boolean isWallpaperUnsupported() {
        return false;
    }
}
