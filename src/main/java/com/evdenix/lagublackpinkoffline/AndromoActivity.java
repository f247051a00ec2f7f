/*
 * Screens build on this base in a fixed order. onCreate calls the setContentView() hook before it
 * touches the action bar, so a subclass's views exist when the rest of its onCreate runs.
 * onPostCreate then reads the theme colours and calls onToolbarSwatchReady. It also posts
 * onDelayedAdLoad, which runs after onPostCreate has returned. Up navigation in
 * onOptionsItemSelected finds the parent through ParentHelper and the class names that
 * getParentClassNamesArray returns.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the content through the {@link #setContentView()} hook, sets up the
 * action bar (title, Up to the parent screen) and tells the screen its toolbar colours.
 */
public abstract class AndromoActivity extends Activity {

    /** Answers whether a parent screen named by the activity's parent class names exists. */
    public static class ParentHelper {

        /**
         * The theme argument is never read. The answer is true as soon as any listed class name
         * loads.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return parentClass(activity) != null;
        }

        /**
         * Tries the names in array order and returns the first class that loads, skipping names
         * that fail. A null array, or one where no name loads, gives null.
         */
        static Class<?> parentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs right after super.onCreate, so the content view is in place before the
        // action bar is configured and before subclass code looks up views.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up appears only when isParentReachable returns true, and the base returns false.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The content exists now: the screen gets the bar's colour and its text colour.
        int toolbarColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
        // A theme id of 0 means no toolbar theme was found. The text colour passed on is then -1.
        int themeId = ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(toolbarColor,
                themeId != 0 ? ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, themeId)) : -1);
        // Posting to the decor view defers the ad load until the current message finishes. A
        // screen that is already finishing by then skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Lays out the screen's content. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each entry must be a name that Class.forName can load. Entries that fail to load are
     * skipped, not reported.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Called once the toolbar's colours are known and the content exists.
     *
     * @param toolbarColor the toolbar's colour, or -1 if none
     * @param textColor the colour for text and icons drawn on it, or -1 if none
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called after the screen is laid out, to load its banner. */
    public void onDelayedAdLoad() {
    }

    /** Ends a screen's own {@link #onCreateOptionsMenu(Menu)} once it has inflated its menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        // The inflater and inflateCommon are not used. Only the menu reaches the platform default,
        // whose result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent class is looked up again on every Up press. CLEAR_TOP brings an existing
            // parent instance forward and closes the screens above it, and finish() also ends this
            // one.
            Class<?> parent = ParentHelper.parentClass(this);
            if (parent != null) {
                Navigator.navigate(this, new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Up with no loadable parent, and every other item, falls through to the platform default.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform's retain call is forwarded to the overridable hook, so a subclass can see
        // that a configuration change is keeping its instance.
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object a screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
