package io.github.garsavan.mixflip2cover;

import android.view.Surface;

/**
 * Compact box of the live card in the free part of the camera column, between the orb and the
 * camera, on the unrotated outer display (1208x1392), and its place in each rotation.
 */
final class LiveIslandGeometry {

    record Box(int left, int top, int right, int bottom) {
        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }

    private LiveIslandGeometry() {
    }

    /**
     * The free space spans CAMERA_LEFT to the short edge and panelBottom to CAMERA_TOP, each edge
     * kept margin away. Its longer side is capped at longSide and its shorter side at shortSide,
     * so the card is never scaled up. The box is centred on PANEL_CENTER_X and sits margin below
     * the orb. Example: panelBottom 178, margin 12, sides 356 and 356 give free space 374 x 462
     * and Box(831, 190, 1187, 546). Returns null when the free space or a side is not positive.
     */
    static Box compact(int panelBottom, int margin, int shortSide, int longSide) {
        int freeWidth = CoverDisplay.PHYSICAL_WIDTH - CoverDisplay.CAMERA_LEFT - 2 * margin;
        int freeHeight = CoverDisplay.CAMERA_TOP - panelBottom - 2 * margin;
        if (freeWidth <= 0 || freeHeight <= 0 || shortSide <= 0 || longSide <= 0) {
            return null;
        }
        boolean wide = freeWidth >= freeHeight;
        int width = Math.min(freeWidth, wide ? longSide : shortSide);
        int height = Math.min(freeHeight, wide ? shortSide : longSide);
        int left = CoverGeometry.PANEL_CENTER_X - width / 2;
        int top = panelBottom + margin;
        return new Box(left, top, left + width, top + height);
    }

    /**
     * Maps the box into the given rotation's display coordinates with the point maps of
     * CoverDisplay.outerCutoutBounds: 90 takes (x, y) to (y, 1208 - x), 180 to (1208 - x,
     * 1392 - y), 270 to (1392 - y, x). For 90 and 270 the width and height swap, and a box that
     * crosses the rotated cutout or leaves the display gives null. Other rotations give null.
     */
    static Box rotated(Box box, int rotation) {
        if (box == null) {
            return null;
        }
        int width = CoverDisplay.PHYSICAL_WIDTH;
        int height = CoverDisplay.PHYSICAL_HEIGHT;
        if (rotation == Surface.ROTATION_0) {
            return box;
        }
        if (rotation == Surface.ROTATION_180) {
            return new Box(width - box.right(), height - box.bottom(),
                    width - box.left(), height - box.top());
        }
        Box mapped;
        if (rotation == Surface.ROTATION_90) {
            mapped = new Box(box.top(), width - box.right(), box.bottom(), width - box.left());
        } else if (rotation == Surface.ROTATION_270) {
            mapped = new Box(height - box.bottom(), box.left(), height - box.top(), box.right());
        } else {
            return null;
        }
        int[] hole = CoverDisplay.outerCutoutBounds(rotation);
        if (mapped.left() < hole[2] && hole[0] < mapped.right()
                && mapped.top() < hole[3] && hole[1] < mapped.bottom()) {
            return null;
        }
        // The rotated display is 1392 wide and 1208 tall.
        if (mapped.left() < 0 || mapped.top() < 0
                || mapped.right() > height || mapped.bottom() > width) {
            return null;
        }
        return mapped;
    }
}
