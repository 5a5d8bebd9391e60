package com.calrovio.freeringtonemissionimpossible;

import android.app.Activity;
import android.widget.Toast;

/** How the gallery sets a wallpaper when the usual route is not there. */
final class WallpaperHelper {
    /** Set to make old devices go through the Set as chooser too. */
    private static final boolean CHOOSER_FORCED = false;
    /** Set when a screen of its own should stand in for a missing chooser. */
    private static final boolean FALLBACK = false;

    private WallpaperHelper() {
    }

    static boolean isChooserForced() {
        return CHOOSER_FORCED;
    }

    /** Without a fallback the gallery sets the wallpaper directly. */
    static boolean hasFallback() {
        return FALLBACK;
    }

    static void showFallback(Activity activity) {
        Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    }
}
