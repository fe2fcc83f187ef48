package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Space;

import com.android.notification.decor.DecorWindowController;
import com.android.notification.decor.DecorWindowManagerImpl;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/**
 * SystemUI's native live card ("island") placed in the compact box on the cover display, and its
 * focus cards fitted to the square item. Runs in a JVM of its own, as the SystemUi*Test classes do.
 */
public class LiveIslandTest extends SystemUiRun {
    /** The tests share one JVM: the card's statics start afresh, as in a new SystemUI process. */
    @Override
    @Before
    public void startSystemUi() throws Throwable {
        ModuleConfig.prefs = null;
        ((List<?>) WidgetAnchorTest.getStatic(ModuleConfig.class, "listeners")).clear();
        ((List<?>) WidgetAnchorTest.getStatic(DesktopAlignment.class, "remoteCenterListeners")).clear();
        WidgetAnchorTest.setStatic(DesktopAlignment.class, "lastRemoteCenter", Float.NaN);
        WidgetAnchorTest.setStatic(DesktopAlignment.class, "geometryReceiver", null);
        // The display and device caches hold the previous test's application and display.
        WidgetAnchorTest.setStatic(CoverGeometry.class, "application", null);
        WidgetAnchorTest.setStatic(CoverGeometry.class, "outerDisplay", null);
        WidgetAnchorTest.setStatic(CoverGeometry.class, "outerDisplayValid", false);
        WidgetAnchorTest.setStatic(CoverGeometry.class, "defaultDisplayOuter", null);
        WidgetAnchorTest.setStatic(CoverGeometry.class, "displayListenerRegistered", false);
        WidgetAnchorTest.setStatic(CoverGeometry.class, "screenReceiverRegistered", false);
        WidgetAnchorTest.setStatic(CoverGeometry.class, "stateCheckedAt", 0L);
        for (String name : new String[]{"controller", "host", "original", "target", "context"}) {
            WidgetAnchorTest.setStatic(LiveIsland.class, name, null);
        }
        WidgetAnchorTest.setStatic(LiveIsland.class, "iconCenter", -1f);
        WidgetAnchorTest.setStatic(LiveIsland.class, "panelProgress", 1f);
        for (String name : new String[]{"adapted", "updating", "observing", "addedUntouchable",
                "sizesSquare"}) {
            WidgetAnchorTest.setStatic(LiveIsland.class, name, false);
        }
        WidgetAnchorTest.setStatic(LiveIsland.class, "focusCardSize", 356);
        super.startSystemUi();
    }

    @Test
    public void cardWindowTakesTheCompactBoxOrKeepsItsNativeSize() throws Throwable {
        // SystemUI creates the card's manager, and the framework runs the constructor's hooks on it.
        DecorWindowManagerImpl manager = new DecorWindowManagerImpl(host);
        Object controller = CoverGeometry.field(manager, "mWindowController");
        View cardRoot = (View) CoverGeometry.field(controller, "mWindowRootView");
        XposedModule.callHooked(DecorWindowManagerImpl.class.getDeclaredConstructor(Context.class),
                manager, host);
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

        // At density 4 with the launcher's first icon row centred at 500 the orb reaches 634,
        // leaving no room above the camera: the card keeps the size SystemUI gives it.
        RuntimeEnvironment.setQualifiers("w302dp-h348dp-xxxhdpi");
        host.sendBroadcast(new Intent(DesktopAlignment.GEOMETRY)
                .setPackage(CoverGeometry.SYSTEMUI)
                .putExtra("iconCenter", 500f), STATUS_BAR_SERVICE);
        idle();
        XposedModule.callHooked(updateLength, controller);
        XposedModule.callHooked(updateLayoutParams, controller);

        assertWindow(params, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 712, 712);
        assertEquals(nativeFlags, params.flags);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                params.layoutInDisplayCutoutMode);
    }

    @Test
    public void cardOnScreenFollowsTheRotationAndTheSwitches() throws Throwable {
        View island = showCard(systemUi.createDisplayContext(cover()));
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) CoverGeometry.field(
                island.getViewRootImpl(), "mWindowAttributes");
        assertWindow(window, Gravity.TOP | Gravity.LEFT, 831, 190, 356, 356);

        // The display turns: the card on screen moves into the box of the new rotation.
        shadowOf(cover()).setRotation(Surface.ROTATION_180);
        idle();
        assertWindow(window, Gravity.TOP | Gravity.LEFT, 21, 846, 356, 356);

        // With the island and the panel both off the card gets SystemUI's own size back.
        panel.edit().putBoolean(ModuleConfig.KEY_LIVE_ISLAND, false)
                .putBoolean(ModuleConfig.KEY_PANEL, false).commit();
        idle();
        assertWindow(window, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 356, 356);
    }

    @Test
    public void focusCardIsFittedToTheSquareItem() throws Throwable {
        host.getAssets().addAssetPath("target/systemui-res.apk");
        DecorWindowManagerImpl decor = new DecorWindowManagerImpl(host);
        XposedModule.callHooked(DecorWindowManagerImpl.class.getDeclaredConstructor(Context.class),
                decor, host);
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.addView(part("area_top", 300));
        card.addView(part("area_bottom", 150));

        XposedModule.callHooked(DecorWindowManagerImpl.class.getDeclaredMethod(
                "onlyUpdateContentView", ViewGroup.class, boolean.class), decor, card, false);
        idle();

        // 300 + 150 and the 20 px gap is taller than the 356 px item: laid out at 470, scaled down.
        assertEquals(470, card.getLayoutParams().height);
        assertEquals(356f / 470f, card.getScaleX(), 0.001f);

        panel.edit().putBoolean(ModuleConfig.KEY_LIVE_ISLAND, false)
                .putBoolean(ModuleConfig.KEY_PANEL, false).commit();
        idle();
        assertEquals(1f, card.getScaleX(), 0f);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, card.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, card.getLayoutParams().height);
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

    /** A part of a focus card with SystemUI's id of that name, as tall as given. */
    private Space part(String idName, int height) {
        Space part = new Space(host);
        part.setId(host.getResources().getIdentifier(idName, "id", CoverGeometry.SYSTEMUI));
        part.setMinimumHeight(height);
        return part;
    }
}
