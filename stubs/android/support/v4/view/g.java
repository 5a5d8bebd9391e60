/*
 * Stand-in (outside code): the menu item helper that the app's code calls under the shrunk name
 * android.support.v4.view.g. It hands on to the support library's MenuItemCompat: b expands the
 * item's action view (the refresh item's progress spinner), a collapses it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
