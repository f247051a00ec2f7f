/*
 * Shows HTML content in a WebView, keeps a refresh action in the toolbar menu, and sends links the
 * web view should not load itself to other apps. onCreate configures the web view and attaches two
 * inner clients: one for navigation and load errors, one for storage quota and location prompts.
 * It then picks what to load: a page named in the launching intent, else the saved state, else a
 * string resource. Both clients share the activity's currentUrl, pageLoading and refreshItem
 * fields, so page callbacks drive the refresh spinner and the menu and retry dialog reload
 * currentUrl. A pending location prompt waits in geolocationCallback and geolocationOrigin until
 * onRequestPermissionsResult answers it for request code 1.
 */
package com.evdenix.lagublackpinkoffline;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html136612 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, and a request is
     * granted only when every entry in the result is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * One static helper is shared by all instances and is used only by isParentReachable.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

    /**
     * The value -1 means the window color has not been read yet, so onCreate fills it from the
     * theme only on that first pass.
     */
    int windowColor = -1;
    WebView webView;
    MenuItem refreshItem;

    /**
     * Holds the URL of the last page load that started, excluding about:blank. Refresh, the retry
     * dialog and the error filter in showRetryDialog all rely on it.
     */
    private String currentUrl;
    private int savedIndex = -1;
    private boolean externalSchemesEnabled = false;
    /**
     * Set between onPageStarted and onPageFinished. onCreateOptionsMenu reads it because the menu
     * can be built after the first page has already started, and the spinner must then be applied
     * late.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Together with geolocationOrigin, holds a location prompt that is waiting for the runtime
     * permission result. Both are cleared once it is answered.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it by reflection. A null web
     * view, a missing method or a failing call simply skips the call, with no error reported.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps the refresh icon for a progress layout while a page loads. onPageFinished restores the
     * icon by clearing the action view.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html136612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reads the theme's window color only while the field still holds the -1 sentinel.
        if (windowColor == -1) {
            windowColor = ThemeUtils.getWindowColor(this);
        }

        setToolbarTitle(R.string.Html136612_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance, so it is created here ahead of any page load.
        CookieSyncManager.createInstance(this);

        // Initialize the webview
        this.webView = (WebView) this.findViewById(R.id.webView1);
        // The chrome client is installed before any URL is loaded, so quota and location callbacks
        // from the first page reach it.
        this.webView.setWebChromeClient(new GeoWebChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        // this enables clicked links in the webpage to work properly
        this.webView.setWebViewClient(new NavigationWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, for example
        // /data/data/<package>/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are API 21 settings, so they are applied only
        // on Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all five zoom and viewport settings together.
        // setDisplayZoomControls(false) hides the on-screen buttons while pinch zoom still works.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Set the listener so we can listen for downloads
        this.webView.setDownloadListener(new DownloadListener() {
            // Hands the download URL and its MIME type to any activity that can view them. If no
            // activity matches, the bare URL is passed to DeviceUtils.openUrl instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html136612.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DeviceUtils.openUrl(
                            Html136612.this.webView.getContext(),
                            url);
                }
            }
        });

        // Check if we had launched an external intent with specified page
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.evdenix.lagublackpinkoffline.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/Html136612" + page);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            // Load the content webview
            this.webView.loadUrl(this.getString(R.string.Html136612_webview_content));
        }

        // The ad is requested after the content starts loading, and onDelayedAdLoad repeats the
        // same request into the same container.
        LinearLayout adContainerLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainerLayout, AdTypes.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Initialize the menu
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The reference is kept so that page callbacks can switch this item between its icon and
        // the progress view.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) updateRefreshIcon();

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainerLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainerLayout, AdTypes.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the web view's history. Only when there is no
        // history left does it fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Refresh loads currentUrl rather than calling reload(). After a host lookup error the
            // view shows about:blank, and reload() would only reload that blank page.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null)
                        this.webView.loadUrl(currentUrl);
                    else
                        this.webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the web view through reflection, and stops cookie syncing while the
        // activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a pending location prompt is handled here. Any other result, or
        // a code 1 result with nothing pending, goes to the superclass.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            boolean allGranted = false;
            // An empty result array, as when the request is interrupted, counts as a denial, and a
            // single denied entry denies the whole request.
            if (grantResults.length > 0) {
                allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            // Tell the webview that the user either granted or rejected the location permission
            geolocationCallback.invoke(geolocationOrigin, allGranted, false);
            // Clearing both fields means a later code 1 result with no prompt pending is passed to
            // the superclass.
            geolocationCallback = null;
            geolocationOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view's history is written into the bundle, and onCreate reads it back with
        // restoreState when no page extra is present.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Decides for each navigation whether the web view loads it or another app handles it. It
     * keeps lastUrl so that a navigation to about:blank can replay the last link, and it turns
     * host lookup failures into a retry dialog.
     */
    private final class NavigationWebViewClient extends WebViewClient {

        /**
         * Holds the last URL that was loaded, launched externally or suppressed. It starts empty
         * and is the target that the about:blank branch replays.
         */
        String lastUrl = "";

        private void showRetryDialog(final WebView view, int errorCode, final String failingUrl) {

            // The dialog appears only when the failing URL is the main page being shown. Errors for
            // subresources, which the request-based overload also reports, are ignored.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                // The failing page is replaced with about:blank to hide the web view's error page.
                // onPageStarted ignores about:blank, so currentUrl still points at the failed page
                // when the user retries.
                if (currentUrl != null && currentUrl.equals(failingUrl)) {
                    view.loadUrl("about:blank");

                    AlertDialog.Builder builder = new AlertDialog.Builder(Html136612.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry loads currentUrl, which still holds the page that failed, for
                            // the reason given on onPageStarted.
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        /**
         * Safely launch the application for a given url and scheme.
         *
         * @return {@code true} if the activity successfully launched; {@code false} if it could not be launched.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            // The URI is recorded before the launch is attempted, so an about:blank replay can try
            // it again. Any exception from building or starting the intent shows a toast and
            // returns false.
            this.lastUrl = uri.toString();
            try {
                Intent intent = DeviceUtils.createIntent(uri, scheme);
                Html136612.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(
                        Html136612.this.getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        /**
         * Overrides loading of selected URI depending on the scheme (i.e. mailto, geo, tel, etc.)
         *
         * @return TRUE to indicate that the URI was handled internally.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Returns true when the navigation is consumed here and false when the web view should
            // load it. The first matching branch wins, so the check for apps that must open
            // externally runs before any scheme test, and the sms test depends on
            // externalSchemesEnabled.
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.requiresExternalApp(uri)) {
                // open the link outside the webview
                if (!DeviceUtils.openUri(Html136612.this, uri)) {
                    Toast.makeText(
                            Html136612.this.getApplicationContext(),
                            Html136612.this.getString(
                                    R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }

                // Regardless whether the link opens or not, suppress its opening within the webview
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // A tel link is turned into a phone URI and rewritten, then opened with
                // ACTION_DIAL, which shows the dialer without placing the call.
                this.startActivityForUri(
                        Intent.ACTION_DIAL,
                        UriRewriter.rewrite(UriUtils.toPhoneUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!Html136612.this.externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube links each go to startActivityForUri with
                // their own rewrite code and their own failure message, and each is always
                // consumed.
                this.startActivityForUri(
                        Intent.ACTION_VIEW,
                        UriRewriter.rewrite(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.startActivityForUri(
                        Intent.ACTION_VIEW,
                        UriRewriter.rewrite(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.startActivityForUri(
                        Intent.ACTION_VIEW,
                        UriRewriter.rewrite(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.startActivityForUri(
                        Intent.ACTION_VIEW,
                        UriRewriter.rewrite(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (Html136612.this.externalSchemesEnabled) {
                // for non-web links, attempt to open the link outside the webview
                Uri externalUri = null;
                String externalUrl = null;
                // With external schemes enabled, web URIs go back to the web view. Any other URI
                // is converted with UriRewriter.toExternalUri and opened outside. If no app can
                // take it, a toast is shown but the link is still consumed.
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;    // let the webview handle this one
                    } else {
                        externalUri = UriRewriter.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            DeviceUtils.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    Html136612.this.getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception from the conversion or the launch ends up here. Web URIs get a
                    // toast with a shortened display string, a converted URI is reported under its
                    // converted form, and in every case the link is consumed.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(
                                Html136612.this.getApplicationContext(),
                                Html136612.this.getString(
                                        R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT)
                                .show();
                    } else if (externalUri != null) {
                        Toast.makeText(
                                Html136612.this.getApplicationContext(),
                                Html136612.this.getString(
                                        R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(
                                Html136612.this.getApplicationContext(),
                                Html136612.this.getString(
                                        R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    this.lastUrl = url;
                    return true;
                }
                // handle clicking on static content
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The bundled webkit asset directory is left for the web view to load itself.
                return false;
            }
            // handle click on event that webkit cannot handle when Javascript is not enabled
            else if ("about:blank".equalsIgnoreCase(url)) {
                // reload last link clicked
                Uri lastUri = Uri.parse(this.lastUrl);
                // A navigation to about:blank replays lastUrl. If its scheme is one of the
                // recognized app schemes, it goes through this method again so the matching app is
                // launched. Otherwise lastUrl is loaded straight into the view.
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    boolean schemeRecognized = ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme));
                    if (schemeRecognized) {
                        this.handleUrlOverride(view, lastUri);
                        return true;
                    }
                }
                view.loadUrl(this.lastUrl);
                return true;
                // attempt to continue loading the link
            } else {
                // Any other URL is remembered and loaded by the web view.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * Starts the activity and specified URI.
         *
         * @param action     Action for the intent
         * @param failureMsg Detailed message to display if the operation failed.
         * @return TRUE if the activity was successfully launched; FALSE otherwise.
         */
        private boolean startActivityForUri(String action, Uri uri, int failureMsg) {
            // A failureMsg of 0 suppresses the toast when no activity can handle the intent, and
            // the method then just returns false.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html136612.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureMsg != 0) {
                    Toast.makeText(
                            Html136612.this.getApplicationContext(),
                            failureMsg,
                            Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, restores the refresh icon, and flushes cookies so they
            // persist after each finished page.
            Html136612.this.pageLoading = false;
            if (Html136612.this.refreshItem != null)
                refreshItem.setActionView(null);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that, after showRetryDialog blanks the view, refresh and
            // Retry still target the page that failed.
            if (!url.equals("about:blank")) Html136612.this.currentUrl = url;
            Html136612.this.pageLoading = true;
            Html136612.this.updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads feed the same dialog, and the request-based one passes the
            // error code from WebResourceError for the same host lookup check.
            this.showRetryDialog(view, errorCode, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            this.showRetryDialog(view, error.getErrorCode(), request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload passes the request URI straight through, while the string
            // overload below first guards against a null or empty URL.
            return this.handleUrlOverride(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                // doing nothing
                this.lastUrl = url;
                return true;
            } else {
                Uri uri = Uri.parse(url);
                return this.handleUrlOverride(view, uri);
            }
        }

    }

    private final class GeoWebChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page exceeds its database quota, the new quota is set to double the
            // estimated size, so an estimate of 1,000,000 bytes grants 2,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // A prompt is allowed at once only when both fine and coarse location are already
            // granted. Otherwise the callback is parked and a rationale dialog or a direct
            // permission request follows, and onRequestPermissionsResult gives the answer. When
            // geolocation is disabled, every prompt is denied without being remembered.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html136612.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html136612.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html136612.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html136612.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the runtime permission request under code 1,
                                        // while Cancel denies the prompt at once.
                                        ActivityCompat.requestPermissions(Html136612.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the rationale dialog with back or by tapping outside
                                // it also counts as a denial.
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html136612.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html136612.this, locationPermissions, 1);
                    }

                }
            } else
                callback.invoke(origin, false, false);
        }
    }
}
