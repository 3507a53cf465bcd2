package android.app.wallpaper;

/**
 * Lets Robolectric 4.18.1 run WallpaperManager on SDK 35: its ShadowWallpaperManager names this
 * SDK 36 type in a method signature, which SDK 35's android-all lacks. Nothing uses it.
 */
public final class WallpaperDescription {
}
