/*
 * Raises a header's top padding to the span bottom minus top, but only when that span is positive
 * and at most occlusionHeight plus 30.
 */
package io.github.garsavan.mixflip2cover;

final class AppHeaderSpace {
    private AppHeaderSpace() {
    }

    static int paddingTop(int paddingTop, int bottom, int top, int occlusionHeight) {
        int navHeight = bottom - top;
        if (occlusionHeight <= 0 || navHeight <= 0 || navHeight > occlusionHeight + 30) {
            return paddingTop;
        }
        return Math.max(paddingTop, navHeight);
    }
}
