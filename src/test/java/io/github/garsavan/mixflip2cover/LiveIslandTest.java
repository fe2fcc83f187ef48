package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.notification.decor.DecorWindowController;
import com.android.notification.decor.DecorWindowManagerImpl;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import stub.Framework;

/** SystemUI's native live card ("island") placed in the compact box on the cover display. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w604dp-h696dp-xhdpi")
public class LiveIslandTest {
    private static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";

    private Application app;

    @Before
    public void setUp() throws Exception {
        XposedModule.clearHooks();
        ShadowBuild.setDevice("bixi");
        ShadowBuild.setVersionIncremental("OS4.0.1.0.WOBCNXM");
        app = RuntimeEnvironment.getApplication();
        ModuleConfig.prefs = null;
        ((List<?>) getStatic(ModuleConfig.class, "listeners")).clear();
        ((List<?>) getStatic(DesktopAlignment.class, "remoteCenterListeners")).clear();
        setStatic(DesktopAlignment.class, "lastRemoteCenter", Float.NaN);
        setStatic(DesktopAlignment.class, "geometryReceiver", null);
        // The display and device caches hold the previous test's application and display.
        setStatic(CoverGeometry.class, "application", null);
        setStatic(CoverGeometry.class, "outerDisplay", null);
        setStatic(CoverGeometry.class, "outerDisplayValid", false);
        setStatic(CoverGeometry.class, "defaultDisplayOuter", null);
        setStatic(CoverGeometry.class, "displayListenerRegistered", false);
        setStatic(CoverGeometry.class, "screenReceiverRegistered", false);
        setStatic(CoverGeometry.class, "stateCheckedAt", 0L);
        for (String name : new String[]{"controller", "host", "original", "target", "context"}) {
            setStatic(LiveIsland.class, name, null);
        }
        setStatic(LiveIsland.class, "iconCenter", -1f);
        setStatic(LiveIsland.class, "panelProgress", 1f);
        for (String name : new String[]{"adapted", "updating", "observing", "addedUntouchable",
                "sizesSquare"}) {
            setStatic(LiveIsland.class, name, false);
        }
        setStatic(LiveIsland.class, "focusCardSize", 356);
    }

    @Test
    public void cardWindowTakesTheCompactBoxOrKeepsItsNativeSize() throws Throwable {
        SystemUiEntry entry = Framework.loadModule(SystemUiEntry.class);
        Framework.packageReady(entry, CoverGeometry.SYSTEMUI, getClass().getClassLoader(), true);
        // SystemUI's application start (SystemUiEntry.startObserver) starts the card's observers.
        LiveIsland.start(app);
        // SystemUI creates the card's manager, and the framework runs the constructor's hooks on it.
        DecorWindowManagerImpl manager = new DecorWindowManagerImpl(app);
        Object controller = CoverGeometry.field(manager, "mWindowController");
        View cardRoot = (View) CoverGeometry.field(controller, "mWindowRootView");
        XposedModule.callHooked(DecorWindowManagerImpl.class.getDeclaredConstructor(Context.class),
                manager, app);
        Method updateLength = DecorWindowController.class.getDeclaredMethod("updateLength");
        Method updateLayoutParams = DecorWindowController.class.getDeclaredMethod(
                "updateLayoutParams");
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) CoverGeometry.field(controller, "mLayoutParams");
        int nativeFlags = params.flags;
        // The card's root is wrapped, so SystemUI adds the module's host to its window.
        assertSame(cardRoot, ((ViewGroup) CoverGeometry.field(controller, "mWindowRootView")).getChildAt(0));

        XposedModule.callHooked(updateLayoutParams, controller);

        // Orb bottom 178 and margin 12 at density 2: the 356 card sits under the orb.
        assertWindow(params, Gravity.TOP | Gravity.LEFT, 831, 190, 356, 356);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                params.layoutInDisplayCutoutMode);
        assertEquals(0, params.getFitInsetsTypes());

        Display display = app.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        shadowOf(display).setRotation(Surface.ROTATION_180);
        shadowOf(Looper.getMainLooper()).idle();
        XposedModule.callHooked(updateLayoutParams, controller);

        assertWindow(params, Gravity.TOP | Gravity.LEFT, 21, 846, 356, 356);

        // At density 4 with the launcher's first icon row centred at 500 the orb reaches 634,
        // leaving no room above the camera: the card keeps the size SystemUI gives it.
        RuntimeEnvironment.setQualifiers("w302dp-h348dp-xxxhdpi");
        shadowOf(app).grantPermissions(STATUS_BAR_SERVICE);
        app.sendBroadcast(new Intent(DesktopAlignment.GEOMETRY)
                .setPackage(CoverGeometry.SYSTEMUI)
                .putExtra("iconCenter", 500f), STATUS_BAR_SERVICE);
        shadowOf(Looper.getMainLooper()).idle();
        XposedModule.callHooked(updateLength, controller);
        XposedModule.callHooked(updateLayoutParams, controller);

        assertWindow(params, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 712, 712);
        assertEquals(nativeFlags, params.flags);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                params.layoutInDisplayCutoutMode);
    }

    @Test
    public void compactBoxFitsUnderTheOrbInEachRotation() {
        LiveIslandGeometry.Box box = LiveIslandGeometry.compact(178, 12, 356, 356);
        assertEquals(new LiveIslandGeometry.Box(831, 190, 1187, 546), box);
        assertEquals(box, LiveIslandGeometry.rotated(box, Surface.ROTATION_0));
        assertEquals(new LiveIslandGeometry.Box(190, 21, 546, 377),
                LiveIslandGeometry.rotated(box, Surface.ROTATION_90));
        assertEquals(new LiveIslandGeometry.Box(21, 846, 377, 1202),
                LiveIslandGeometry.rotated(box, Surface.ROTATION_180));
        assertEquals(new LiveIslandGeometry.Box(846, 831, 1202, 1187),
                LiveIslandGeometry.rotated(box, Surface.ROTATION_270));
        assertNull(LiveIslandGeometry.rotated(box, -1));
        assertNull(LiveIslandGeometry.rotated(box, 4));
        assertNull(LiveIslandGeometry.rotated(null, Surface.ROTATION_0));
        // A box across the camera's top edge would cross the cutout once turned sideways.
        LiveIslandGeometry.Box low = new LiveIslandGeometry.Box(820, 100, 1200, 700);
        assertNull(LiveIslandGeometry.rotated(low, Surface.ROTATION_90));
        assertNull(LiveIslandGeometry.rotated(low, Surface.ROTATION_270));

        // A card narrower than the column is centred on the orb and never scaled up.
        assertEquals(new LiveIslandGeometry.Box(949, 190, 1069, 490),
                LiveIslandGeometry.compact(178, 12, 120, 300));
        assertNull(LiveIslandGeometry.compact(650, 12, 356, 356));
        assertNull(LiveIslandGeometry.compact(178, 200, 356, 356));
        assertNull(LiveIslandGeometry.compact(178, 12, 0, 356));
        assertNull(LiveIslandGeometry.compact(178, 12, 356, 0));
    }

    private static void assertWindow(WindowManager.LayoutParams params, int gravity, int x, int y,
                                     int width, int height) {
        assertEquals(gravity, params.gravity);
        assertEquals(x, params.x);
        assertEquals(y, params.y);
        assertEquals(width, params.width);
        assertEquals(height, params.height);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
