// Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its methods, and the
// Android 15 android-all that the tests run on lacks it: getting the WallpaperManager then fails
// with NoClassDefFoundError. This empty class of that name lets the shadow load. Tests only.
package android.app.wallpaper;

public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
