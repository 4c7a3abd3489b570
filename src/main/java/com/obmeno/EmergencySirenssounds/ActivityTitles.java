package com.obmeno.EmergencySirenssounds;

import android.content.Context;

/** Titles of the app's screens, in the order of the activity_000_classes array. */
final class ActivityTitles {
    private ActivityTitles() {}

    /** The title string NAME_activity_title of the screen at index, or the app's label. */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
