package com.baidu.hi.widget.showcase.shape;

import android.graphics.Path;

/**
 * Adds the arrow of a bubble to the bubble's outline, on one of its four sides: from the start of
 * the arrow's base (x1, y1) to its tip and on to the end of its base (x2, y2).
 */
public interface PathShape {

    void addArrowLeft(Path path, float lX1, float lY1, float arrowTopX, float arrowTopY, float lX2, float lY2);

    void addArrowRight(Path path, float lX1, float lY1, float arrowTopX, float arrowTopY, float lX2, float lY2);

    void addArrowTop(Path path, float lX1, float lY1, float arrowTopX, float arrowTopY, float lX2, float lY2);

    void addArrowBottom(Path path, float lX1, float lY1, float arrowTopX, float arrowTopY, float lX2, float lY2);
}
