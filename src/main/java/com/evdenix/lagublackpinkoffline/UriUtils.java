/*
 * Classifies URIs by scheme and formats them for dialing or display.
 */
package com.evdenix.lagublackpinkoffline;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Sorts and shows the links a page opens. */
final class UriUtils {

    /** The app's own links, which no page can show: another app takes them. */
    static boolean requiresExternalApp(Uri uri) {
        // The comparison is case-sensitive, and a URI with no scheme gives false.
        return "andromo".equals(uri.getScheme());
    }

    /** Links the WebView loads itself. */
    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The tel: URI of the number alone, as a dialer takes it (drops "//" and separators). */
    static Uri toPhoneUri(Uri uri) {
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }

    static String toDisplayString(Uri uri) {
        return uri.toString();
    }

    /** The text cut to 50 characters. */
    static String shortenForDisplay(String text) {
        // 49 characters plus the ellipsis make exactly 50, and a text of 50 characters is kept
        // whole.
        return text.length() > 50 ? text.substring(0, 49) + "\u2026" : text;
    }
}
