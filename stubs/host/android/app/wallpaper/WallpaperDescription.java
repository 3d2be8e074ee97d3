/*
 * Placeholder for an API 36 class that Robolectric 4.18.1's ShadowWallpaperManager refers to and
 * the SDK 35 jar lacks; without it the first WallpaperManager call fails. Test classpath only.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
