package com.calrovio.freeringtonemissionimpossible;

/** The app's build-time switches. */
final class FeatureFlags {
    /** The gallery offers Set as Wallpaper. */
    private static final boolean WALLPAPER_DISABLED = false;

    private FeatureFlags() {
    }

    static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
