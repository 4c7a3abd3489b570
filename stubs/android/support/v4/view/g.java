package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper under its shrunk name "g": b(item) shows
 * that the item's work is in progress and a(item) that it has ended, through the item's own
 * enabled state (a busy refresh item is greyed out and can't be chosen again).
 */
public final class g {
    private g() {}

    public static MenuItem b(MenuItem item) {
        return item.setEnabled(false);
    }

    public static MenuItem a(MenuItem item) {
        return item.setEnabled(true);
    }
}
