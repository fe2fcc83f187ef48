/*
 * Checks that the shade header's transition alpha follows the notification shade's expansion while
 * fullscreen (immersive) mode is on, and returns to SystemUI's own value once that mode is
 * switched off. The shade controller is built through its hooked constructor and the header
 * through its hooked onFinishInflate. The header is then added on the cover display before any
 * expansion is reported.
 */
package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

import com.android.systemui.qs.MiuiNotificationHeaderView;
import com.android.systemui.shade.NotificationPanelExpandController;
import com.android.systemui.shade.NotificationShadeWindowControllerImpl;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

import java.lang.reflect.Method;

/** Job 3: the native shade header fades with the shade in fullscreen mode on the cover. */
public class SystemUiHeaderFadeTest extends SystemUiRun {
    @Test
    public void nativeHeaderFollowsTheShade() throws Throwable {
        NotificationPanelExpandController shade = new NotificationPanelExpandController();
        // Runs the constructor through the hooks, as SystemUI would, so the module's constructor
        // hook sees this shade instance.
        XposedModule.callHooked(NotificationPanelExpandController.class.getDeclaredConstructor(), shade);
        Method shadeExpansion = NotificationPanelExpandController.class
                .getDeclaredMethod("onExpansionChanged", float.class);
        Method shadeOrQsExpanded = NotificationShadeWindowControllerImpl.class
                .getDeclaredMethod("onShadeOrQsExpanded", Boolean.class);
        Method transitionAlpha = View.class.getDeclaredMethod("setTransitionAlpha", float.class);
        NotificationShadeWindowControllerImpl window = new NotificationShadeWindowControllerImpl();

        // SystemUI inflates the shade header and shows it in the shade's window.
        MiuiNotificationHeaderView header = new MiuiNotificationHeaderView(systemUi);
        XposedModule.callHooked(MiuiNotificationHeaderView.class.getDeclaredMethod("onFinishInflate"),
                header);
        // The header is added through a window manager taken from a cover display context, so it
        // sits on the cover display like SystemUI's own shade header.
        systemUi.createDisplayContext(cover()).getSystemService(WindowManager.class).addView(header,
                new WindowManager.LayoutParams(600, 200,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0,
                        PixelFormat.TRANSLUCENT));

        // The shade is marked expanded before its expansion value is reported. The 0.5 expansion
        // then gives the header a transition alpha of 0.5.
        XposedModule.callHooked(shadeOrQsExpanded, window, Boolean.TRUE);
        XposedModule.callHooked(shadeExpansion, shade, 0.5f);
        idle();
        assertEquals(0.5f, header.getTransitionAlpha(), 0.01f);
        // SystemUI's own alpha is kept and scaled by the shade's expansion.
        XposedModule.callHooked(transitionAlpha, header, 0.8f);
        assertEquals(0.4f, header.getTransitionAlpha(), 0.01f);

        // Outside fullscreen mode the header keeps SystemUI's alpha.
        panel.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        idle();
        assertEquals(0.8f, header.getTransitionAlpha(), 0.01f);
    }
}
