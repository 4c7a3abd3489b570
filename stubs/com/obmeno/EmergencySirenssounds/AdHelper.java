package com.obmeno.EmergencySirenssounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: no ad is ever served, so the ad area
 * stays empty and hidden, and there is no ad state to reset.
 */
final class AdHelper {
    private AdHelper() {}

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
