package android.app.wallpaper;

/**
 * Stand-in for an API 36 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
 * method signatures: without it WallpaperManager cannot load at SDK 35.
 */
public final class WallpaperDescription {
}
