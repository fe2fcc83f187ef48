package io.github.garsavan.mixflip2cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.Surface;

import org.junit.Test;

/** The island's compact box and its place in each rotation (issue 3). */
public class LiveIslandGeometryTest {
    @Test
    public void compactBoxBetweenOrbAndCameraInEachRotation() {
        // Centred on the orb's line, margin below the orb, bounded by the card's own lengths.
        assertEquals(new LiveIslandGeometry.Box(831, 190, 1187, 546),
                LiveIslandGeometry.compact(178, 12, 356, 356));
        // A tall free space takes the long side upright, capped at the camera's top less margin.
        assertEquals(new LiveIslandGeometry.Box(831, 190, 1187, 652),
                LiveIslandGeometry.compact(178, 12, 356, 600));
        // A wide free space takes the long side across, capped at the column's width.
        assertEquals(new LiveIslandGeometry.Box(822, 412, 1196, 652),
                LiveIslandGeometry.compact(400, 12, 356, 400));
        assertNull(LiveIslandGeometry.compact(650, 12, 356, 400));
        assertNull(LiveIslandGeometry.compact(178, 12, 0, 400));

        LiveIslandGeometry.Box box = new LiveIslandGeometry.Box(831, 190, 1187, 546);
        assertEquals(box, LiveIslandGeometry.rotated(box, Surface.ROTATION_0));
        assertEquals(new LiveIslandGeometry.Box(21, 846, 377, 1202),
                LiveIslandGeometry.rotated(box, Surface.ROTATION_180));
        assertEquals(new LiveIslandGeometry.Box(190, 21, 546, 377),
                LiveIslandGeometry.rotated(box, Surface.ROTATION_90));
        assertEquals(new LiveIslandGeometry.Box(846, 831, 1202, 1187),
                LiveIslandGeometry.rotated(box, Surface.ROTATION_270));
        // Across the rotated camera cutout, off the display, an unknown rotation, no box.
        assertNull(LiveIslandGeometry.rotated(
                new LiveIslandGeometry.Box(831, 300, 1187, 700), Surface.ROTATION_90));
        assertNull(LiveIslandGeometry.rotated(
                new LiveIslandGeometry.Box(100, -20, 200, 50), Surface.ROTATION_90));
        assertNull(LiveIslandGeometry.rotated(box, 4));
        assertNull(LiveIslandGeometry.rotated(null, Surface.ROTATION_0));
    }
}
