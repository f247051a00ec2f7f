/*
 * Both methods return the given URI unchanged, and the flags are never read.
 */
package com.evdenix.lagublackpinkoffline;

import android.net.Uri;

/** Gives a link to another app in the form that app takes; the bundled links need no change. */
final class UriRewriter {

    static Uri rewrite(Uri uri, int flags) {
        return uri;
    }

    static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
