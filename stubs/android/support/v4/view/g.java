/*
 * Stand-in for the support library's obfuscated menu-item helper (android.support.v4.view.g),
 * which no served package holds: starts and stops a menu item's refresh spinner on the framework's
 * MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Stops the spinner and gives the item its icon back. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows a spinner in place of the item's icon. */
    public static void b(MenuItem item) {
        item.setActionView(com.evdenix.lagublackpinkoffline.R.layout.refresh_progress);
    }
}
