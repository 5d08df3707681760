/*
 * Draws grid lines around RecyclerView children whose measured width equals their height and skips
 * every other child. Each line is drawn twice over the same bounds: once with the theme's
 * listDivider drawable and once as a rectangle in the given colour. onDraw runs the horizontal
 * pass before the vertical one, and both walk only the children currently attached.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int mDividerHeight = 1;//分割线高度，默认为1px
    private Paint dividerPaint;

    private DividerItemDecoration(Context context) {
        // Reads the theme's list divider drawable; the typed array is recycled once the drawable
        // is taken.
        final TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    public DividerItemDecoration(Context context, int dividerHeight, int dividerColor) {
        this(context);
        // Overrides the 1 px default; the height is in pixels and sets the thickness of every
        // line.
        mDividerHeight = dividerHeight;
        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDraw(c, parent, state);
        drawHorizontalDividers(c, parent);
        drawVerticalDividers(c, parent);
    }

    //绘制纵向 item 分割线
    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isSquare(child)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Despite their names, left and top hold y values and right and bottom hold x
                // values: with no margins, a 2 px height and a child spanning x 0–100 and y 0–100,
                // the strip covers x 100–102 and y 0–98, along the child's right edge.
                final int left = child.getTop() - params.topMargin;
                final int top = child.getBottom() + params.bottomMargin - mDividerHeight;
                final int right = child.getRight() + params.rightMargin;
                final int bottom = right + mDividerHeight;

                divider.setBounds(right, left, bottom, top);
                divider.draw(canvas);

                if (dividerPaint != null) {
                    canvas.drawRect(right, left, bottom, top, dividerPaint);
                }
            }
        }
    }

    //绘制横向 item 分割线
    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        //已经绘制过横线的item的个数
        int j = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isSquare(child)) {
                // Bounds run from the child's left minus its margin to its right plus margin plus
                // the height, with the y edges at the child's bottom less its bottom margin and
                // one height above that.
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getLeft() - params.leftMargin;
                final int top = child.getRight() + params.rightMargin;
                final int bottom = top + mDividerHeight;
                final int right = child.getBottom() - params.bottomMargin;
                final int dividerTop = right - mDividerHeight;

                //每绘制一个矩形，都要先给divider设置新的范围。
                divider.setBounds(left, right, bottom, dividerTop);
                divider.draw(canvas);

                if (dividerPaint != null) {
                    canvas.drawRect(left, right, bottom, dividerTop, dividerPaint);
                }
            }

            if (isSquare(child)) { //满足条件，绘制
                // j counts the square children met so far, so only the first four attached square
                // children get a line along their top edge.
                j++;
                if (j <= 4) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    final int left = child.getLeft() - params.leftMargin;
                    final int top = child.getTop();
                    final int right = ((child.getRight() + params.rightMargin + mDividerHeight));
                    // The top line is one height thick and reaches one height past the child's
                    // right margin, so it meets the vertical strip.
                    final int bottom = top + mDividerHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);

                    if (dividerPaint != null) {
                        canvas.drawRect(left, top, right, bottom, dividerPaint);
                    }
                }
            }
        }
    }

    //判断是不是正方形
    private boolean isSquare(View view) {
        // Compares measured sizes, so any child that is not square gets no lines.
        return view.getMeasuredHeight() == view.getMeasuredWidth();
    }
}
