package com.obmeno.EmergencySirenssounds;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
final class ThemeUtils {
    private ThemeUtils() {}

    /** The colour a theme attribute names, or -1 when the theme doesn't set it. */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** The resource a theme attribute refers to, or 0. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    static int getSecondaryColor(Context context, int fallback) {
        int color = getColor(context, android.R.attr.textColorSecondary);
        return color != -1 ? color : fallback;
    }
}
