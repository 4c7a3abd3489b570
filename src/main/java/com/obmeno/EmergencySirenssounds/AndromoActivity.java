package com.obmeno.EmergencySirenssounds;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base screen: sets the content view, makes the layout's toolbar the action bar with the screen's
 * title, works out the toolbar colours and hands them to onToolbarSwatchReady, and asks for the
 * ad once the screen has settled (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends FragmentActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether one of the screen's parent screens is an activity this app declares. */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = false;
                String prefix = activity.getPackageName() + ".";
                for (String name : activity.getParentClassNamesArray()) {
                    if (activity.getClass().getName().equals(prefix + name)) {
                        continue;
                    }
                    try {
                        activity.getPackageManager().getActivityInfo(
                                new ComponentName(activity.getPackageName(), prefix + name), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a declared activity
                    }
                }
            }
            return reachable;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called with the toolbar's background colour and its text colour (-1 when unknown). */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Once the screen has built its views, colours the toolbar and hands its colours on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            int background = ThemeUtils.getColor(this, R.attr.colorPrimary);
            toolbar.setBackgroundColor(background);
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            int textColor = themeId != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId)) : -1;
            if (textColor != -1) {
                toolbar.setTitleTextColor(textColor);
            }
            onToolbarSwatchReady(background, textColor);
        }
    }

    /** Sets the screen's title, shown in the toolbar. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Loads the screen's ad once it has settled; a direct call cancels the pending one. */
    public void onDelayedAdLoad() {
        adHandler.removeCallbacks(delayedAdLoad);
    }

    /** Lets the framework show the menu the screen has inflated; showAlways is kept for callers. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAlways) {
        return super.onCreateOptionsMenu(menu);
    }
}
