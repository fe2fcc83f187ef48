package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

/**
 * Job 12: SystemUI on the cover reads the native status-bar height (114 px) where the resources
 * give one within the app-sized range (here Android's own 24 dp, 48 px); other dimens are left.
 */
public class SystemUiResourceGuardTest extends SystemUiRun {
    @Test
    public void statusBarHeightStaysNative() throws Throwable {
        Resources resources = systemUi.getResources();
        int height = com.android.internal.R.dimen.status_bar_height;
        int iconSize = com.android.internal.R.dimen.status_bar_icon_size;
        assertEquals(CoverResourceOverlay.NATIVE_COVER_STATUS_BAR_PX, XposedModule.callHooked(
                Resources.class.getDeclaredMethod("getDimensionPixelSize", int.class), resources, height));
        assertEquals((float) CoverResourceOverlay.NATIVE_COVER_STATUS_BAR_PX, (Float) XposedModule.callHooked(
                Resources.class.getDeclaredMethod("getDimension", int.class), resources, height), 0f);
        assertEquals(resources.getDimensionPixelSize(iconSize), XposedModule.callHooked(
                Resources.class.getDeclaredMethod("getDimensionPixelSize", int.class), resources, iconSize));
    }
}
