package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.systemui.statusbar.notification.policy.HeadsUpManagerInjectorImplKt;
import com.miui.systemui.shade.header.ShadeHeaderControllerImpl;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;

import java.lang.reflect.Method;

/** Job 8: the shade header is trimmed and heads-up notifications sit at the top, in fullscreen mode. */
public class SystemUiNotificationTopTest extends SystemUiRun {
    @Test
    public void headerTrimmedAndHeadsUpInsetCapped() throws Throwable {
        Method headerHeight = ShadeHeaderControllerImpl.class.getDeclaredMethod("getCombinedHeaderHeight");
        Method headsUpInset = HeadsUpManagerInjectorImplKt.class
                .getDeclaredMethod("miuiHeadsUpInset", Context.class);
        ShadeHeaderControllerImpl header = new ShadeHeaderControllerImpl(systemUi);

        // MIUI's 260 px header loses 65 px; its 40 px heads-up inset becomes 16 px.
        assertEquals(195f, (Float) XposedModule.callHooked(headerHeight, header), 0f);
        assertEquals(16, XposedModule.callHooked(headsUpInset, null, systemUi));

        panel.edit().putBoolean(ModuleConfig.KEY_IMMERSIVE, false).commit();
        idle();
        assertEquals(260f, (Float) XposedModule.callHooked(headerHeight, header), 0f);
        assertEquals(40, XposedModule.callHooked(headsUpInset, null, systemUi));
    }
}
