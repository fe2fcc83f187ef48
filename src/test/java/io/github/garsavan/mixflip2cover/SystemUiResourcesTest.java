package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

import java.lang.reflect.Method;

/**
 * Job 12: in SystemUI on the cover the live card's height dimens read as its width (square cards)
 * while the island is on, and the status-bar height reads native (114 px) where the resources give
 * one within the app-sized range (here Android's own 24 dp, 48 px); other dimens are left.
 */
public class SystemUiResourcesTest extends SystemUiRun {
    @Test
    public void squareCardsAndNativeStatusBarHeight() throws Throwable {
        // The process's resources hold SystemUI's own package beside the framework's.
        host.getAssets().addAssetPath("target/systemui-res.apk");
        Resources resources = host.getResources();
        Method pixelSize = Resources.class.getDeclaredMethod("getDimensionPixelSize", int.class);
        Method dimension = Resources.class.getDeclaredMethod("getDimension", int.class);

        int cardHeight = resources.getIdentifier("decor_window_height", "dimen", CoverGeometry.SYSTEMUI);
        assertEquals(356, XposedModule.callHooked(pixelSize, resources, cardHeight));
        assertEquals(356f, (Float) XposedModule.callHooked(dimension, resources, cardHeight), 0f);

        int statusBarHeight = com.android.internal.R.dimen.status_bar_height;
        int iconSize = com.android.internal.R.dimen.status_bar_icon_size;
        assertEquals(CoverResourceOverlay.NATIVE_COVER_STATUS_BAR_PX,
                XposedModule.callHooked(pixelSize, resources, statusBarHeight));
        assertEquals((float) CoverResourceOverlay.NATIVE_COVER_STATUS_BAR_PX,
                (Float) XposedModule.callHooked(dimension, resources, statusBarHeight), 0f);
        assertEquals(resources.getDimensionPixelSize(iconSize),
                XposedModule.callHooked(pixelSize, resources, iconSize));

        // With the orb and the island off, the card keeps its own height.
        panel.edit().putBoolean(ModuleConfig.KEY_PANEL, false)
                .putBoolean(ModuleConfig.KEY_LIVE_ISLAND, false).commit();
        assertEquals(400, XposedModule.callHooked(pixelSize, resources, cardHeight));
    }
}
