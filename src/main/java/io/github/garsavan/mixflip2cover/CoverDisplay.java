/*
 * Fixes the geometry of the 1208x1392 outer cover display and its camera cutout, whose corner sits
 * at (810, 664). From that geometry it derives per-rotation IME bounds and densities, along with
 * the cutout rectangles and safe insets for rotations 0 to 3. It recognises the outer display by
 * the physical size of its mode rather than by id, and checks the device and firmware through
 * Build fields and system properties read by reflection. It also offers a helper that sends a
 * broadcast for the current user and falls back to a plain send.
 */
package io.github.garsavan.mixflip2cover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;

import java.lang.reflect.Method;

final class CoverDisplay {
    static final String DEVICE = "bixi";
    static final String ALL_DISPLAYS_CATEGORY = "android.hardware.display.category.ALL_INCLUDING_DISABLED";

    static final int PHYSICAL_WIDTH = 1208;
    static final int PHYSICAL_HEIGHT = 1392;
    static final int WIDTH = 1208;
    static final int HEIGHT = 1392;
    static final int DENSITY_DPI = 520;
    static final int MAX_STATUS_BAR_INSETS_TOP = 220;

    static final int CAMERA_LEFT = 810;
    static final int CAMERA_TOP = 664;
    static final int CAMERA_CUTOUT_INSET = 398;
    static final String TARGET_DEVICE_NAME = "MIX Flip 2";
    static final String TARGET_SYSTEM_NAME = "HyperOS 4";
    static final String HYPEROS_VERSION_NAME_PREFIX = "OS4";
    static final String HYPEROS_MAJOR_PREFIX = "OS4.";
    static final String HYPEROS_VERSION_CODE = "4";

    private CoverDisplay() {
    }

    /**
     * Example: a usable width of 1208 splits at 402.67. A width of 0 or less falls back to WIDTH.
     */
    static float controlCenterSplitX(int usableWidth) {
        return (usableWidth > 0 ? usableWidth : WIDTH) / 3.0F;
    }

    /**
     * Touches at or to the right of the first third count as a control-center pull; touches left
     * of it do not.
     */
    static boolean isControlCenterPull(float localX, int usableWidth) {
        return localX >= controlCenterSplitX(usableWidth);
    }

    static final int IME_MAX_SCREEN_WIDTH_DP = 372;
    static final int IME_BOTTOM_CHIN_PX = 18;
    static final int IME_DENSITY_DPI_ROT0 = 340;
    static final int IME_DENSITY_DPI_WIDE = 420;
    static final int IME_TARGET_HEIGHT_PX = 730;
    static final int IME_TARGET_CANDIDATE_HEIGHT_PX = 144;

    /**
     * Example: rotation 0 gives 810 - 0 = 810, rotation 1 gives 1392, rotation 2 gives 1208, and
     * rotation 3 gives 1392 - 728 = 664.
     */
    static int coverImeWidth(int rotation) {
        return coverImeSafeRight(rotation) - coverImeSafeLeft(rotation);
    }

    /**
     * Rotations 0 and 2 use the 1392 px side as height; rotations 1 and 3 use 1208.
     */
    static int coverImeDisplayHeight(int rotation) {
        return isPortraitRotation(rotation) ? PHYSICAL_HEIGHT : PHYSICAL_WIDTH;
    }

    /**
     * Rotation 1 is capped at 810, the camera's left edge, and rotation 2 at 730. Other rotations
     * may use the full display height.
     */
    static int coverImeMaxHeight(int rotation) {
        if (rotation == 1) {
            return CAMERA_LEFT;
        }
        if (rotation == 2) {
            return IME_TARGET_HEIGHT_PX;
        }
        return coverImeDisplayHeight(rotation);
    }

    /**
     * Example: rotation 1 gives 1208 - 810 = 398, rotation 2 gives 1392 - 730 = 662, and rotations
     * 0 and 3 give 0.
     */
    static int coverImeMinTop(int rotation) {
        return coverImeDisplayHeight(rotation) - coverImeMaxHeight(rotation);
    }

    /**
     * Example: rotation 0 gives 810*160/340 = 381.2, which rounds to 381 and is capped to 372.
     * Rotation 3 gives 664*160/420 = 252.95, which rounds to 253.
     */
    static int coverImeScreenWidthDp(int rotation) {
        return Math.min(IME_MAX_SCREEN_WIDTH_DP,
                Math.round(coverImeWidth(rotation) * 160.0F / coverImeDensityDpi(rotation)));
    }

    /**
     * Example: rotation 0 gives 1392*160/340 = 655.06, which rounds to 655 dp.
     */
    static int coverImeScreenHeightDp(int rotation) {
        return Math.round(coverImeDisplayHeight(rotation) * 160.0F / coverImeDensityDpi(rotation));
    }

    /**
     * The rectangle always spans from 0 to the full rotated height; only its horizontal extent
     * depends on the cutout.
     */
    static Rect coverImeSafeBounds(int rotation) {
        int left = coverImeSafeLeft(rotation);
        int right = coverImeSafeRight(rotation);
        int height = coverImeDisplayHeight(rotation);
        return new Rect(left, 0, right, height);
    }

    static int coverImeCandidateLeftInset(int rotation) {
        return rotation == 2 ? CAMERA_CUTOUT_INSET : 0;
    }

    /**
     * Only rotation 0 uses 340 dpi; every other value, including values outside 0 to 3, uses 420.
     */
    static int coverImeDensityDpi(int rotation) {
        return rotation == 0 ? IME_DENSITY_DPI_ROT0 : IME_DENSITY_DPI_WIDE;
    }

    /**
     * Rotation 3 starts after the camera: 1392 - 664 = 728. All other rotations start at 0.
     */
    static int coverImeSafeLeft(int rotation) {
        return rotation == 3 ? PHYSICAL_HEIGHT - CAMERA_TOP : 0;
    }

    static int coverImeSafeRight(int rotation) {
        if (rotation == 1 || rotation == 3) {
            return PHYSICAL_HEIGHT;
        }
        return rotation == 2 ? PHYSICAL_WIDTH : CAMERA_LEFT;
    }

    static boolean isPortraitRotation(int rotation) {
        return rotation == 0 || rotation == 2;
    }

    /**
     * Arrays are ordered left, top, right, bottom. Rotation 0 gives {810, 664, 1208, 1392}, the
     * bottom-right corner, and any unknown rotation falls through to that case.
     */
    static int[] outerCutoutBounds(int rotation) {
        if (rotation == 1) {
            return new int[]{CAMERA_TOP, 0, PHYSICAL_HEIGHT, CAMERA_CUTOUT_INSET};
        }
        if (rotation == 2) {
            return new int[]{0, 0, CAMERA_CUTOUT_INSET, PHYSICAL_HEIGHT - CAMERA_TOP};
        }
        if (rotation == 3) {
            return new int[]{0, CAMERA_LEFT, PHYSICAL_HEIGHT - CAMERA_TOP, PHYSICAL_WIDTH};
        }
        return new int[]{CAMERA_LEFT, CAMERA_TOP, PHYSICAL_WIDTH, PHYSICAL_HEIGHT};
    }

    /**
     * Also ordered left, top, right, bottom. The 398 px inset lands on the side where the camera
     * sits in each rotation.
     */
    static int[] outerCutoutSafeInsets(int rotation) {
        if (rotation == 1) {
            return new int[]{0, CAMERA_CUTOUT_INSET, 0, 0};
        }
        if (rotation == 2) {
            return new int[]{CAMERA_CUTOUT_INSET, 0, 0, 0};
        }
        if (rotation == 3) {
            return new int[]{0, 0, 0, CAMERA_CUTOUT_INSET};
        }
        return new int[]{0, 0, CAMERA_CUTOUT_INSET, 0};
    }

    /**
     * DisplayCutout takes the safe insets and then bounding rects for the left, top, right and
     * bottom sides. The rect goes to the right side for rotation 0, the top for 1, the left for 2,
     * and the bottom for 3.
     */
    static DisplayCutout buildOuterDisplayCutout(int rotation) {
        int[] bounds = outerCutoutBounds(rotation);
        int[] safe = outerCutoutSafeInsets(rotation);
        Rect rect = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
        Insets insets = Insets.of(safe[0], safe[1], safe[2], safe[3]);
        if (rotation == 1) {
            return new DisplayCutout(insets, null, rect, null, null);
        }
        if (rotation == 2) {
            return new DisplayCutout(insets, rect, null, null, null);
        }
        if (rotation == 3) {
            return new DisplayCutout(insets, null, null, null, rect);
        }
        return new DisplayCutout(insets, null, null, rect, null);
    }

    /**
     * Either orientation matches, so a mode reported as 1392x1208 still counts as outer.
     */
    static boolean isOuterDimensions(int physicalWidth, int physicalHeight) {
        return (physicalWidth == WIDTH && physicalHeight == HEIGHT)
                || (physicalWidth == HEIGHT && physicalHeight == WIDTH);
    }

    /**
     * Prefers Build.VERSION.INCREMENTAL. When that is empty it uses the OS version-name property,
     * and when that is empty too it uses the Android release string.
     */
    static String systemVersionSummary() {
        String displayVersion = Build.VERSION.INCREMENTAL;
        if (displayVersion != null && !displayVersion.isEmpty()) {
            return displayVersion;
        }
        String versionName = readSystemProperty("ro.mi.os.version.name");
        return versionName.isEmpty() ? String.valueOf(Build.VERSION.RELEASE) : versionName;
    }

    static boolean isSupportedDevice() {
        return DEVICE.equalsIgnoreCase(Build.DEVICE) || DEVICE.equalsIgnoreCase(Build.PRODUCT);
    }

    /**
     * Example: a versionName of "OS4.0.1" passes, and so does a firmwareCode of exactly "OS4".
     * With both null, only an internalCode of "4" passes.
     */
    static boolean isHyperOs4Version(String versionName, String firmwareCode, String internalCode) {
        if ((versionName != null && versionName.startsWith(HYPEROS_MAJOR_PREFIX))
                || (firmwareCode != null && (HYPEROS_VERSION_NAME_PREFIX.equals(firmwareCode)
                        || firmwareCode.startsWith(HYPEROS_MAJOR_PREFIX)))) {
            return true;
        }
        return HYPEROS_VERSION_CODE.equals(internalCode);
    }

    /**
     * The build incremental is checked as the version name, and the version-name property is
     * checked as the firmware code.
     */
    static boolean isSupportedFirmware() {
        return isSupportedDevice()
                && isHyperOs4Version(Build.VERSION.INCREMENTAL,
                        readSystemProperty("ro.mi.os.version.name"),
                        readSystemProperty("ro.mi.os.version.code"));
    }

    /**
     * Calls the hidden SystemProperties.get with a default of "". Any reflection or invocation
     * failure, and any non-string value, gives "".
     */
    private static String readSystemProperty(String key) {
        try {
            Method method = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class);
            Object value = method.invoke(null, key, "");
            return value instanceof String ? ((String) value).trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Matches on the mode's physical size only, so the display's id and state do not matter here.
     */
    static boolean isOuter(Display display) {
        if (display == null) {
            return false;
        }
        Display.Mode mode = display.getMode();
        return mode != null && isOuterDimensions(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }

    static boolean isOuterDisplay(Display display) {
        return isOuter(display);
    }

    /**
     * A null display never reaches getState, because isOuter returns false first.
     */
    static boolean isOuterActive(Display display) {
        return isOuter(display) && display.getState() == Display.STATE_ON;
    }

    /**
     * Requires the unrotated 1208x1392 mode and a rotation of 0 or 2.
     */
    static boolean isOuterPortrait(Display display) {
        if (display == null) {
            return false;
        }
        Display.Mode mode = display.getMode();
        return mode != null
                && mode.getPhysicalWidth() == PHYSICAL_WIDTH
                && mode.getPhysicalHeight() == PHYSICAL_HEIGHT
                && isPortraitRotation(display.getRotation());
    }

    static boolean isOuterPortraitDisplay(Display display) {
        return isOuterPortrait(display);
    }

    /**
     * Returns the first outer display in the default list whatever its state. If the list throws
     * or holds none, it tries findActiveOuterDisplay, whose exceptions are not caught here.
     */
    static Display findOuterDisplay(DisplayManager manager) {
        if (manager == null) {
            return null;
        }
        try {
            Display[] displays = manager.getDisplays();
            for (Display display : displays) {
                if (isOuter(display)) {
                    return display;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return findActiveOuterDisplay(manager);
    }

    /**
     * Searches the normal display list first, then the category that also includes disabled
     * displays, and returns only a display that is switched on.
     */
    static Display findActiveOuterDisplay(DisplayManager manager) {
        if (manager == null) {
            return null;
        }
        for (Display display : manager.getDisplays()) {
            if (isOuterActive(display)) {
                return display;
            }
        }
        Display[] all = manager.getDisplays(ALL_DISPLAYS_CATEGORY);
        for (Display display : all) {
            if (isOuterActive(display)) {
                return display;
            }
        }
        return null;
    }

    /**
     * Tries a broadcast to the calling process's user first, then a plain broadcast. Both failures
     * are swallowed, so nothing is reported when delivery fails.
     */
    static void sendBroadcastAsUser(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            context.sendBroadcastAsUser(intent, android.os.Process.myUserHandle());
        } catch (Throwable ignored) {
            try {
                context.sendBroadcast(intent);
            } catch (Throwable ignoredAgain) {
            }
        }
    }
}
