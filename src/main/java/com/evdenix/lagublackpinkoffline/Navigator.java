/*
 * Starts each screen with a plain startActivity from the calling activity.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.Activity;
import android.content.Intent;

/** Opens screens. */
final class Navigator {

    static void navigate(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
