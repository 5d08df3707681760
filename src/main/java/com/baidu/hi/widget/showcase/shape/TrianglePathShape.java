/*
 * Draws each bubble arrow as a straight-line triangle. Every method appends lines from the path's
 * current point (0,0 if it has none) to the first base corner, the tip and the second base corner.
 * All four sides share that geometry and differ only in the points passed in. The caller continues
 * the outline from the second corner.
 */
package com.baidu.hi.widget.showcase.shape;

import android.graphics.Path;

public class TrianglePathShape implements PathShape {
    @Override
    public void addArrowLeft(Path path,
                             float lX1, float lY1,
                             float arrowTopX, float arrowTopY,
                             float lX2, float lY2) {
        path.lineTo(lX1, lY1);
        path.lineTo(arrowTopX, arrowTopY);
        path.lineTo(lX2, lY2);
    }

    @Override
    public void addArrowRight(Path path,
                              float lX1, float lY1,
                              float arrowTopX, float arrowTopY,
                              float lX2, float lY2) {
        path.lineTo(lX1, lY1);
        path.lineTo(arrowTopX, arrowTopY);
        path.lineTo(lX2, lY2);
    }

    @Override
    public void addArrowTop(Path path,
                            float lX1, float lY1,
                            float arrowTopX, float arrowTopY,
                            float lX2, float lY2) {
        path.lineTo(lX1, lY1);
        path.lineTo(arrowTopX, arrowTopY);
        path.lineTo(lX2, lY2);
    }

    @Override
    public void addArrowBottom(Path path,
                               float lX1, float lY1,
                               float arrowTopX, float arrowTopY,
                               float lX2, float lY2) {
        path.lineTo(lX1, lY1);
        path.lineTo(arrowTopX, arrowTopY);
        path.lineTo(lX2, lY2);
    }
}
