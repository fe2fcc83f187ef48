/*
 * Keeps a small non-touchable StatusOrb overlay window on the outer display, and places, fades and
 * scales it as that display's state, its rotation, the shade and the mirrored unlock animation
 * change. Display, screen and desktop-alignment events and shade updates all go through
 * scheduleRefresh, which reposts the single poll runnable on the main handler. Poll runs refresh
 * and repeats every 1500 ms only while the lit outer display stays locked. Refresh passes a chain
 * of gates and computes the orb rectangle. It then reapplies presentation, moves the attached
 * window, or removes and re-adds it. removeOverlay is the teardown path and clears the cached
 * layout state.
 */
package io.github.garsavan.mixflip2cover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowMetrics;

final class SystemUiOrb {
    private static final String TAG = "MF2C.Orb";

    /**
     * Delay between polls while the lit outer display is still locked; event-driven refreshes go
     * through scheduleRefresh, which posts the poll at once.
     */
    private static final long CHECK_INTERVAL_MS = 1500L;

    private final Context context;
    /**
     * Main-looper handler that runs start, every poll and the display callbacks, so refresh and
     * removeOverlay execute on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DisplayManager displays;
    private final PowerManager power;
    private WindowManager windowManager;
    private StatusOrb orb;
    private Context windowContext;
    private WindowManager windowContextManager;
    /**
     * A value of -1 means no cached window context, so windowManagerFor creates one on the next
     * call.
     */
    private int windowContextDisplayId = -1;
    /**
     * Layout inputs of the attached orb. Refresh compares them to skip relayout when nothing
     * moved, and removeOverlay nulls them so that comparison fails after teardown.
     */
    private Rect lastBounds;
    private Rect lastCutout;
    private Rect lastLocation;
    /**
     * Holds the last position string, so a position is logged only when it changes.
     */
    private String lastLoggedLocation;
    private boolean started;
    /**
     * Stays false until a shade callback arrives, and refresh keeps the overlay hidden until then.
     */
    private boolean shadeStateKnown;
    /**
     * Shade expansion fraction; 1 gives the orb alpha 0 in applyPresentation.
     */
    private float panelFraction = 1f;
    private int attachedDisplayId = -1;
    /**
     * The value -1 never equals a Surface rotation constant, so setting it makes the next refresh
     * fail the no-change check.
     */
    private int lastRotation = -1;
    /**
     * Desktop icon centre reported by DesktopAlignment; a negative value makes physicalPanelBounds
     * fall back to the fixed margin.
     */
    private float desktopIconCenter = -1f;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // A poll that runs before start has completed does nothing.
            if (!started) {
                return;
            }
            refresh();
            Display display = CoverGeometry.outerDisplay(context);
            if (display != null && display.getState() == Display.STATE_ON
                    && CoverGeometry.interactive(context)
                    && CoverGeometry.keyguardLocked(context)) {
                // Keep polling while the lit outer display is still locked.
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    private final DisplayManager.DisplayListener displayListener =
            new DisplayManager.DisplayListener() {
                // Every display event, for any display id, triggers a full refresh; refresh itself
                // picks the outer display.
                @Override public void onDisplayAdded(int displayId) { scheduleRefresh(); }
                @Override public void onDisplayChanged(int displayId) { scheduleRefresh(); }
                @Override public void onDisplayRemoved(int displayId) { scheduleRefresh(); }
            };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Invalidates CoverGeometry's device state before refreshing, so the refresh does not
            // read state from before the screen change.
            CoverGeometry.invalidateDeviceState();
            scheduleRefresh();
        }
    };

    SystemUiOrb(Context context) {
        // Keeps the application context when there is one, so the long-lived observer does not
        // hold the caller's context; otherwise it uses the given one.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        displays = this.context.getSystemService(DisplayManager.class);
        power = this.context.getSystemService(PowerManager.class);
    }

    void start() {
        // Runs on the main handler so registration and the started flag change on the poll's
        // thread. A repeated start returns early, and a missing DisplayManager or PowerManager
        // leaves the orb off.
        handler.post(() -> {
            if (started || displays == null || power == null) {
                return;
            }
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                context.registerReceiver(screenReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
                displays.registerDisplayListener(displayListener, handler);
                DesktopAlignment.listen(context, center -> {
                    if (desktopIconCenter != center) {
                        desktopIconCenter = center;
                        lastRotation = -1; // Forces the next refresh to re-lay out the orb.
                        scheduleRefresh();
                    }
                });
                // Set only after every registration succeeded; scheduleRefresh ignores calls until
                // then, so the call below makes the first refresh.
                started = true;
                scheduleRefresh();
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to start overlay observer", e);
                try { context.unregisterReceiver(screenReceiver); } catch (RuntimeException ignored) {}
                try { displays.unregisterDisplayListener(displayListener); } catch (RuntimeException ignored) {}
                removeOverlay();
            }
        });
    }

    void setSystemPanelExpanded(boolean expanded) {
        Runnable update = () -> {
            // Any report, expanded or not, marks the shade state known, which refresh requires
            // before it shows the orb.
            shadeStateKnown = true;
            if (expanded) {
                // Remove the overlay at once instead of waiting for the
                // next refresh.
                removeOverlay();
            }
            scheduleRefresh();
        };
        // Runs inline when already on the main thread so the removal is not delayed by a post;
        // otherwise the update is queued to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            handler.post(update);
        }
    }

    // Fades the orb out as the shade expands.
    void setPanelProgress(float fraction) {
        shadeStateKnown = true;
        panelFraction = fraction;
        if (orb != null) {
            applyPresentation();
        } else {
            // With no orb, a refresh is scheduled instead, since the now-known shade state may
            // allow showing it.
            scheduleRefresh();
        }
    }

    /** Apply the shared unlock-motion and real-shade handoff state. */
    void applyPresentation() {
        if (orb == null) return;
        boolean motion = UnlockMotion.active();
        // The shade fade is multiplied by the mirrored unlock alpha while a frame is fresh. For
        // example, panelFraction 0.25 and unlock alpha 0.5 give 0.75 × 0.5 = 0.375. Outside the
        // hold window the motion factors are 1.
        orb.setAlpha((1f - panelFraction) * (motion ? UnlockMotion.alpha : 1f));
        orb.setPivotX(orb.getWidth() / 2f);
        // The pivot sits at the design anchor height, scaled from design units to the view's
        // actual height.
        orb.setPivotY(orb.getHeight() * CoverGeometry.PANEL_DESIGN_ANCHOR_Y
                / CoverGeometry.PANEL_DESIGN_HEIGHT);
        orb.setScaleX(motion ? UnlockMotion.scaleX : 1f);
        orb.setScaleY(motion ? UnlockMotion.scaleY : 1f);
    }

    private void scheduleRefresh() {
        if (!started) {
            return;
        }
        // Removing any queued poll first leaves at most one pending. Bursts of events then
        // collapse into one refresh, and a delayed poll is pulled forward.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    void requestRefresh() { scheduleRefresh(); }

    // Reuses the window context while the display stays the same.
    private WindowManager windowManagerFor(Display display) {
        int displayId = display.getDisplayId();
        if (windowContextManager != null && windowContextDisplayId == displayId) {
            return windowContextManager;
        }
        Context created = context.createDisplayContext(display)
                .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        WindowManager manager = created.getSystemService(WindowManager.class);
        windowContext = created;
        windowContextManager = manager;
        // A null manager leaves the id at -1, so the next call tries again instead of returning
        // the cached null.
        windowContextDisplayId = manager == null ? -1 : displayId;
        return manager;
    }

    private void refresh() {
        try {
            // Each failed gate removes the overlay. The cheap flag checks come before any display
            // or window queries.
            if (!ModuleConfig.panelEnabled() || !shadeStateKnown
                    || !CoverGeometry.interactive(context)
                    || CoverGeometry.keyguardLocked(context)) {
                removeOverlay();
                return;
            }

            Display display = CoverGeometry.outerDisplay(context);
            if (display == null || display.getState() != Display.STATE_ON) {
                removeOverlay();
                return;
            }

            // Check the cover app policy before querying window metrics.
            if (CoverAppPolicy.hidePanel(display.getDisplayId())) {
                removeOverlay();
                return;
            }

            WindowManager manager = windowManagerFor(display);
            if (manager == null) {
                removeOverlay();
                return;
            }
            // The maximum window metrics give the full display area in the current rotation
            // together with its cutout.
            WindowMetrics metrics = manager.getMaximumWindowMetrics();
            Rect bounds = metrics.getBounds();
            DisplayCutout cutout = metrics.getWindowInsets().getDisplayCutout();
            // The orb is placed only on a display that reports a cutout and a non-empty area.
            if (cutout == null || bounds.isEmpty()) {
                removeOverlay();
                return;
            }
            Rect cutoutBounds = new Rect();
            // The union starts from an empty Rect, which Rect.union replaces with the first hole,
            // so the result is the box around all holes. It serves only for the emptiness test and
            // change detection.
            for (Rect rect : cutout.getBoundingRects()) {
                cutoutBounds.union(rect);
            }
            if (cutoutBounds.isEmpty()) {
                removeOverlay();
                return;
            }

            float density = windowContext.getResources().getDisplayMetrics().density;
            // Orb size is 54 × 81 dp; at density 2.5 this gives 135 × 203 px, since 202.5 rounds
            // up.
            int width = Math.round(54f * density);
            int height = Math.round(81f * density);
            // Only the top edge of physicalPanelBounds is used, so the margin follows the same
            // desktop-alignment rule in both places.
            int margin = physicalPanelBounds(density, desktopIconCenter).top;
            int rotation = display.getRotation();
            Rect logicalLocation = findLocation(bounds, cutout, width, height, margin, rotation);
            if (logicalLocation == null) {
                ModLog.i(TAG, "position unavailable: bounds=" + bounds
                        + " cutout=" + cutout.getBoundingRects()
                        + " rotation=" + rotation);
                removeOverlay();
                return;
            }

            // Hides the orb when ImeAvoidance reports an overlap with the computed location.
            if (ImeAvoidance.overlaps(display, logicalLocation)) {
                removeOverlay();
                return;
            }

            // When nothing that affects layout has changed, only alpha and scale are reapplied and
            // no window update is made.
            if (orb != null && attachedDisplayId == display.getDisplayId()
                    && lastRotation == rotation
                    && bounds.equals(lastBounds)
                    && cutoutBounds.equals(lastCutout)
                    && logicalLocation.equals(lastLocation)) {
                applyPresentation();
                return;
            }
            String location = logicalLocation.toShortString();
            if (!location.equals(lastLoggedLocation)) {
                lastLoggedLocation = location;
                ModLog.i(TAG, "position=" + logicalLocation);
            }

            // On the same display, the existing window is moved and resized in place and the new
            // layout inputs are recorded. Offsets are taken from the bounds origin, which
            // findLocation requires to be zero.
            if (orb != null && attachedDisplayId == display.getDisplayId()) {
                WindowManager.LayoutParams updated =
                        (WindowManager.LayoutParams) orb.getLayoutParams();
                updated.width = width;
                updated.height = height;
                updated.x = logicalLocation.left - bounds.left;
                updated.y = logicalLocation.top - bounds.top;
                windowManager.updateViewLayout(orb, updated);
                lastRotation = rotation;
                lastBounds = new Rect(bounds);
                lastCutout = cutoutBounds;
                lastLocation = new Rect(logicalLocation);
                applyPresentation();
                orb.invalidate();
                return;
            }

            // With no orb, or one on another display, the old window is torn down before adding
            // one through this display's window manager.
            removeOverlay();

            StatusOrb created = new StatusOrb(windowContext);
            // Non-touchable overlay placed relative to the window metrics bounds.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    width, height,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = logicalLocation.left - bounds.left;
            params.y = logicalLocation.top - bounds.top;
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            // No inset types are fitted, so system bars do not shift the gravity-relative x and y.
            params.setFitInsetsTypes(0);
            // State is recorded before addView; if addView throws, the catch calls removeOverlay,
            // which resets it.
            windowManager = manager;
            orb = created;
            attachedDisplayId = display.getDisplayId();
            lastRotation = rotation;
            lastBounds = new Rect(bounds);
            lastCutout = cutoutBounds;
            lastLocation = new Rect(logicalLocation);
            manager.addView(created, params);
            applyPresentation();
            // The view's updates start only once it is attached, and removeOverlay stops them.
            created.startUpdates();
        } catch (RuntimeException e) {
            // On any runtime failure, no overlay is left rather than a half-attached one.
            Log.w(TAG, "Overlay unavailable; preserving the original UI", e);
            removeOverlay();
        }
    }

    /**
     * Bounds of the orb on the unrotated outer display. The top edge defaults
     * to an 8 dp margin; when the desktop icon center is known it is aligned
     * to that center, with a one-pixel lower guard.
     */
    static Rect physicalPanelBounds(float density, float desktopIconCenter) {
        int width = Math.round(54f * density);
        int height = Math.round(81f * density);
        int margin = Math.round(8f * density);
        // With a known centre, the top is chosen so the design anchor, scaled by logicalScale and
        // offset by desktopOffset (the vertical gap when the scaled design is shorter than the
        // orb), lands on that centre. Density 2 gives 108 × 162 px and a default margin of 16. If
        // the anchor sits 60 px below the orb top and the centre is 200, the top becomes 140.
        // Results below 1 become 1.
        if (desktopIconCenter >= 0f) {
            float logicalScale = Math.min(width / CoverGeometry.PANEL_DESIGN_WIDTH,
                    height / CoverGeometry.PANEL_DESIGN_HEIGHT);
            float desktopHeight = CoverGeometry.PANEL_DESIGN_HEIGHT * logicalScale;
            float desktopOffset = (height - desktopHeight) / 2f;
            margin = Math.max(1, Math.round(desktopIconCenter
                    - (desktopOffset + CoverGeometry.PANEL_DESIGN_ANCHOR_Y * logicalScale)));
        }
        // The orb is centred horizontally on PANEL_CENTER_X; for example, width 108 puts the left
        // edge 54 px to its left.
        int left = CoverGeometry.PANEL_CENTER_X - width / 2;
        return new Rect(left, margin, left + width, margin + height);
    }

    /**
     * Maps the orb location into the current rotation. Returns null when the
     * display does not match, or when the location hits the cutout or does not
     * fit in the bounds.
     */
    private static Rect findLocation(Rect bounds, DisplayCutout cutout,
                                     int width, int height, int margin, int rotation) {
        // Only bounds at the origin of an outer-sized display are handled; a size or margin of
        // zero or less gives null.
        if (bounds.left != 0 || bounds.top != 0 || width <= 0 || height <= 0
                || margin <= 0) {
            return null;
        }
        if (!CoverDisplay.isOuterDimensions(bounds.width(), bounds.height())) {
            return null;
        }

        float logicalScale = Math.min(width / CoverGeometry.PANEL_DESIGN_WIDTH,
                height / CoverGeometry.PANEL_DESIGN_HEIGHT);
        // Unrotated, the orb sits exactly where physicalPanelBounds puts it. This case and the
        // half-turn return without the cutout and bounds checks below.
        if (rotation == Surface.ROTATION_0) {
            int left = CoverGeometry.PANEL_CENTER_X - width / 2;
            return new Rect(left, margin, left + width, margin + height);
        }
        if (rotation == Surface.ROTATION_180) {
            // The half-turn mirrors the rectangle through the physical display: the old right edge
            // measured from the right becomes the new left, and the margin becomes the gap below
            // the bottom edge.
            int left = CoverDisplay.PHYSICAL_WIDTH
                    - (CoverGeometry.PANEL_CENTER_X - width / 2 + width);
            int top = CoverDisplay.PHYSICAL_HEIGHT - margin - height;
            return new Rect(left, top, left + width, top + height);
        }
        // Quarter-turns rotate the anchor point (panel centre x, anchor height below the margin)
        // and rebuild an upright rectangle of the same size around it. A margin of 16 and an
        // anchor of 40 px give logicalTop 56, so at ROTATION_90 the orb is centred on x = 56.
        float logicalLeft = CoverGeometry.PANEL_CENTER_X;
        float logicalTop = margin + CoverGeometry.PANEL_DESIGN_ANCHOR_Y * logicalScale;
        float x = logicalLeft;
        float y = logicalTop;
        if (rotation == Surface.ROTATION_90) {
            // ROTATION_90 maps (x, y) to (y, PHYSICAL_WIDTH − x), and ROTATION_270 maps it to
            // (PHYSICAL_HEIGHT − y, x).
            x = logicalTop;
            y = CoverDisplay.PHYSICAL_WIDTH - logicalLeft;
        } else if (rotation == Surface.ROTATION_270) {
            x = CoverDisplay.PHYSICAL_HEIGHT - logicalTop;
            y = logicalLeft;
        }
        int left = Math.round(x - width / 2f);
        // The top is set so the anchor height inside the orb lines up with the rotated point.
        int top = Math.round(y - logicalScale * CoverGeometry.PANEL_DESIGN_ANCHOR_Y);
        Rect location = new Rect(left, top, left + width, top + height);
        // Any overlap with a cutout hole, or any part outside the bounds, gives null.
        for (Rect hole : cutout.getBoundingRects()) {
            if (Rect.intersects(location, hole)) {
                return null;
            }
        }
        return bounds.contains(location) ? location : null;
    }

    private void removeOverlay() {
        // Fields are cleared before the view is detached, so later refreshes see no orb even if
        // removal throws; that failure is ignored.
        StatusOrb old = orb;
        WindowManager oldManager = windowManager;
        orb = null;
        windowManager = null;
        attachedDisplayId = -1;
        lastBounds = null;
        lastCutout = null;
        lastLocation = null;
        if (old != null) {
            old.stopUpdates();
        }
        if (old != null && oldManager != null) {
            try {
                // removeViewImmediate detaches synchronously, so the old window is gone before
                // refresh adds a new one.
                oldManager.removeViewImmediate(old);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
