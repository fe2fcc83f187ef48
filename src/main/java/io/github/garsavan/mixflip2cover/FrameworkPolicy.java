package io.github.garsavan.mixflip2cover;

import android.view.WindowManager;

/** Pure display and window-type policy used by the framework hooks. */
final class FrameworkPolicy {
    /**
     * Used as the status-bar bit in nativeFullscreen.
     */
    static final int STATUS_BAR_TYPE = 1;
    static final int WINDOWING_MODE_FULLSCREEN = 1;
    static final int WINDOWING_MODE_MULTI_WINDOW = 6;

    private FrameworkPolicy() { }

    /**
     * A local display whose dimensions match the Cover Display.
     */
    static boolean coverDisplay(String address, int width, int height) {
        return address != null && address.startsWith("local:")
                && CoverDisplay.isOuterDimensions(width, height);
    }

    /**
     * Application (1-99) and sub-window (1000-1999) types on the Cover Display,
     * when enabled and in an undefined, fullscreen or multi-window windowing mode.
     */
    static boolean eligible(String address, int width, int height, int type,
                            boolean enabled, int windowingMode) {
        boolean appType = (type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
                && type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW)
                || (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW);
        return coverDisplay(address, width, height) && appType && enabled
                && (windowingMode == 0
                    || windowingMode == WINDOWING_MODE_FULLSCREEN
                    || windowingMode == WINDOWING_MODE_MULTI_WINDOW);
    }

    /**
     * Clears the bits of the given mask from the types.
     */
    static int filteredTypes(int types, int statusBarTypeMask) {
        // Example: types 0b0111 with mask 0b0001 gives 0b0110.
        return types & ~statusBarTypeMask;
    }

    /**
     * Fullscreen unless the status bar is suppressed on the cover; otherwise when the source
     * is fullscreen or the types do not include the status bar.
     */
    static boolean nativeFullscreen(int types, boolean sourceFullscreen,
                                    boolean suppressStatusBarOnCover) {
        // Example: with types 0b0110, a source that is not fullscreen and no suppression, the
        // result is true; setting bit 1 in types makes it false.
        return !suppressStatusBarOnCover
                && (sourceFullscreen || (types & STATUS_BAR_TYPE) == 0);
    }
}
