/*
 * Drives the Html136612 web archive screen under Robolectric, reached both from the home list and
 * by a direct launch. Each test first calls open, which keeps the activity, its web view and the
 * WebViewClient installed on it, then calls the client's callbacks by hand as the web view would.
 * A link the client claims is checked through the next started activity or, once noAppTakesLinks
 * makes intent resolution strict, through the latest toast. The shadow web view only records
 * loads, so history entries are pushed by hand and assertions read back what the activity asked
 * the view to load.
 */
package com.evdenix.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html136612Test {

    /**
     * START is the page the activity loads on creation; MEMBERS is a second asset page used as a
     * link that stays in the view.
     */
    private static final String START = "file:///android_asset/Html136612/index.html";
    private static final String MEMBERS = "file:///android_asset/Html136612/members.html";

    private Html136612 archive;
    private WebView webView;
    private WebViewClient client;

    /**
     * Must run before any helper or assertion that touches archive, webView or client; a null
     * intent launches the screen without extras, as the last two tests do.
     */
    private void open(Intent intent) {
        archive = Robolectric.buildActivity(Html136612.class, intent).setup().get();
        webView = archive.findViewById(R.id.webView1);
        // The client is read from the shadow because the tests call shouldOverrideUrlLoading,
        // onPageStarted and onReceivedError on it directly instead of navigating.
        client = shadowOf(webView).getWebViewClient();
    }

    private void noAppTakesLinks() {
        // With checkActivities on, startActivity throws when no activity matches the intent, which
        // sends the client down its toast branches; it stays on for the rest of the test, so
        // checks that expect a started intent must come before it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Pops the next started intent, so each call consumes one; it returns null when nothing was
     * started.
     */
    private Intent started() {
        return shadowOf(archive).getNextStartedActivity();
    }

    @Test
    public void homeOpensTheArchiveWhichShowsItsPagesAndHandsLinksOn() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = home.getListView();
        // The home list has five entries and the archive is the fifth, at position 4, which the
        // click below opens.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Html136612_activity_title), list.getAdapter().getItem(4));
        list.performItemClick(null, 4, 4);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Html136612.class.getName(), intent.getComponent().getClassName());

        open(intent);
        ShadowWebView web = shadowOf(webView);
        assertEquals(START, web.getLastLoadedUrl());
        // Pushing START makes it the history entry the back key later returns to.
        web.pushEntryToHistory(START);

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel://+82-2-3140-4600"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number with the slashes after the scheme and the dashes
        // removed.
        assertEquals("tel:+82231404600", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:fans@example.com"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        noAppTakesLinks();
        // From here intent resolution fails, so the same schemes end in their own toasts instead
        // of started activities.
        client.shouldOverrideUrlLoading(webView, "tel:123");
        assertEquals(archive.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "mailto:fans@example.com");
        assertEquals(archive.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());

        // A web link stays in the view, which loads it itself; refresh loads it again.
        assertFalse(client.shouldOverrideUrlLoading(webView, MEMBERS));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        // MEMBERS is pushed and reported as started so it is the view's current page, which
        // refresh then reloads.
        web.pushEntryToHistory(MEMBERS);
        client.onPageStarted(webView, MEMBERS, null);
        shadowOf(archive).clickMenuItem(R.id.refresh);
        assertEquals(MEMBERS, web.getLastLoadedUrl());

        // A failed host lookup blanks the page, but only the shown one; the dialog's Retry loads it again.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", "https://example.com/a.css");
        assertEquals(MEMBERS, web.getLastLoadedUrl());
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", MEMBERS);
        assertEquals("about:blank", web.getLastLoadedUrl());
        // The Retry click posts its work to the main looper, so the looper must be idled before
        // the reload shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MEMBERS, web.getLastLoadedUrl());

        // Back steps once through the pushed history, from MEMBERS to START.
        archive.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(START, webView.getUrl());
    }

    @Test
    public void eachSchemeGoesToItsAppOrItsToast() {
        open(null);
        // Each row holds a link, the intent action it should start, and the toast shown when no
        // app takes it; the last row's toast embeds the link itself.
        String[][] cases = {
                {"sms:123", Intent.ACTION_SENDTO, archive.getString(R.string.no_app_found_to_open_url)},
                {"geo:37.5,126.9", Intent.ACTION_VIEW, archive.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x", Intent.ACTION_VIEW, archive.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, archive.getString(R.string.no_app_found_to_open_url)},
                {"andromo://page", Intent.ACTION_VIEW, archive.getString(R.string.failed_to_open_url, "andromo://page")}};
        // First pass: every scheme is claimed and starts an intent whose data is the link
        // unchanged.
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(webView, c[0]));
            Intent intent = started();
            assertEquals(c[1], intent.getAction());
            assertEquals(c[0], intent.getDataString());
        }
        noAppTakesLinks();
        // Second pass, with resolution strict: every link is still claimed and only the toast
        // tells them apart.
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(webView, c[0]));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void blankPageReplaysTheLastLink() {
        open(null);
        client.shouldOverrideUrlLoading(webView, "tel:123");
        started();
        // An about:blank load is claimed and replays the last link the client handled; after
        // tel:123 that is a new intent with the same data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("tel:123", started().getDataString());

        // After a web link the replay reloads that page in the view and starts no activity.
        client.shouldOverrideUrlLoading(webView, MEMBERS);
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(MEMBERS, shadowOf(webView).getLastLoadedUrl());
        assertNull(started());
    }
}
