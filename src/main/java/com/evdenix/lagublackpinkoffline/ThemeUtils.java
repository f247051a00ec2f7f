/*
 * Looks up colours and theme resources through theme attributes. Every colour lookup goes through
 * one resolver, which accepts either a literal colour or a colour resource and otherwise returns
 * the caller's fallback.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Colour look-ups in the app's themes. */
final class ThemeUtils {

    /** The colour a theme attribute names, or -1 if the theme has none. */
    static int getColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, -1);
    }

    /** The theme resource a theme attribute names, or 0 if none. */
    static int findToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final theme that the attribute
        // points to.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getThemeResource(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour, drawn on its background. */
    static int getContrastColor(Resources.Theme theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary, -1);
    }

    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return resolveColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int getWindowColor(Context context) {
        return resolveColor(context.getTheme(), android.R.attr.colorBackground, -1);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A literal colour such as #FF0000 comes back as its packed ARGB int.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A colour resource or selector is read through the theme, and its default-state
            // colour is used.
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        // Any other kind of value, such as a dimension, gives the fallback; the -1 fallback used
        // above is the same int as opaque white, 0xFFFFFFFF.
        return fallback;
    }
}
