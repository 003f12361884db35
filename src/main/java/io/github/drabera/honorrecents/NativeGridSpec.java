/*
 * Computes a two-column, two-row portrait card grid from the screen size, throwing
 * IllegalArgumentException when the input is not portrait or leaves too little room.
 */
package io.github.drabera.honorrecents;

final class NativeGridSpec {
    final int left, top, right, bottom, cardWidth, cardHeight, rowGap;

    private NativeGridSpec(int l, int t, int r, int b, int w, int h, int g) {
        left = l; top = t; right = r; bottom = b;
        cardWidth = w; cardHeight = h; rowGap = g;
    }

    static NativeGridSpec create(int screenWidth, int screenHeight, int minTop,
            int minBottom, int rowExpansion) {
        if (screenWidth < 1 || screenHeight < 1 || screenWidth >= screenHeight
                || minTop < 0 || minBottom < 0 || rowExpansion < 0) {
            throw new IllegalArgumentException("portrait geometry required");
        }
        // Example 1080x2400: margin round(49.68)=50, gap 65, top max(minTop,132), bottom
        // 2400-max(minBottom,480), giving 1920 when minBottom≤480.
        int horizontalMargin = Math.max(1, Math.round(screenWidth * 0.046f));
        int rowGap = Math.max(1, Math.round(screenWidth * 0.060f));
        int top = Math.max(minTop, Math.round(screenHeight * 0.055f));
        int bottom = screenHeight - Math.max(minBottom, Math.round(screenHeight * 0.200f));
        int available = bottom - top;
        if (available <= rowGap + rowExpansion * 2 + 2) {
            throw new IllegalArgumentException("insufficient vertical space");
        }
        // Continuing the example: width (1080-100-65)/2=457, height (1788-65)/2-rowExpansion =
        // 861-rowExpansion with integer division.
        int cardWidth = (screenWidth - horizontalMargin * 2 - rowGap) / 2;
        int cardHeight = ((available - rowGap) / 2) - rowExpansion;
        if (cardWidth < 1 || cardHeight < 1) {
            throw new IllegalArgumentException("insufficient card size");
        }
        return new NativeGridSpec(horizontalMargin, top, screenWidth - horizontalMargin,
                bottom, cardWidth, cardHeight, rowGap);
    }

    /**
     * The second row starts below the first card, its expansion and the gap.
     */
    int secondRowTop(int rowExpansion) {
        return top + cardHeight + rowExpansion + rowGap;
    }
}
