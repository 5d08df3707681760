/*
 * Draws a one-pixel divider above every visible RecyclerView item, using the theme's listDivider
 * drawable. getItemOffsets reserves that pixel above each item, and onDraw paints the divider into
 * the gap across the list's width inside its horizontal padding.
 */
package com.baidu.hi.task.views.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int mHeight;
    private final Drawable mDivider;

    public DividerDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = styledAttributes.getDrawable(0);
        if (null != mDivider) {
            // DST_OVER places the fixed colour behind the drawable's own pixels, so the colour
            // shows only where the divider is transparent.
            mDivider.setColorFilter(0xffeceff1, PorterDuff.Mode.DST_OVER);
        }
        mHeight = 1;
        styledAttributes.recycle();
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            drawDividers(c, parent,state);
    }


    private void drawDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int translationY = (int) child.getTranslationY();
            // Subtracting the top margin and adding translationY puts the line just above the
            // item's margin and makes it follow the item while it animates.
            final int top = child.getTop() - params.topMargin + translationY - mHeight;
            final int bottom = top + mHeight;
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each item is pushed down by mHeight, leaving exactly the gap that drawDividers
            // fills.
            outRect.set(0, mHeight, 0, 0);
    }
}
