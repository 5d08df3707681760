package com.baidu.hi.bubbleview;

/**
 * Where a bubble stands beside its anchor, horizontally and vertically.
 */
public class RelativePos {

    /** Horizontally: centred on the anchor. */
    public static final int CENTER_HORIZONTAL = 0;
    /** Horizontally: left of the anchor. */
    public static final int TO_LEFT_OF = 1;
    /** Horizontally: right of the anchor. */
    public static final int TO_RIGHT_OF = 2;

    /** Vertically: centred on the anchor. */
    public static final int CENTER_VERTICAL = 0;
    /** Vertically: above the anchor. */
    public static final int ABOVE = 1;
    /** Vertically: below the anchor. */
    public static final int BELOW = 2;

    private final int horizontalRelate;
    private final int verticalRelate;

    public RelativePos(int horizontalRelate, int verticalRelate) {
        this.horizontalRelate = horizontalRelate;
        this.verticalRelate = verticalRelate;
    }

    public int getHorizontalRelate() {
        return horizontalRelate;
    }

    public int getVerticalRelate() {
        return verticalRelate;
    }
}
