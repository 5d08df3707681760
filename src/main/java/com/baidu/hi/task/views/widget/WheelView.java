/*
 * Draws adapter items around the current item and changes that item as the user drags. A drag adds
 * pixels to scrollOffset through scrollBy; each full row height becomes a one-step move through
 * moveCurrent and setCurrentItem, which notifies the listeners, and the remainder shifts the drawn
 * rows. On release the offset either completes one more step or drops back to zero. With cyclic
 * set, indexes wrap modulo the item count in both selection and drawing; otherwise the ends stop
 * the drag.
 */
package com.baidu.hi.task.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖向拖动选择一项，当前项居中显示，上下各显示 {@link #VISIBLE_HALF} 项。
 */
public class WheelView extends View {

    static final int VISIBLE_HALF = 2;

    private ArrayWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Scroller scroller;
    private final int itemHeight;

    private float lastY;
    /**
     * 拖动中未满一项的偏移（像素）
     */
    private int scrollOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        // Row height is 40 dp converted to pixels and truncated, so 80 px at density 2.0.
        itemHeight = (int) (40 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics()));
        textPaint.setColor(0xff999999);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setTextSize(textPaint.getTextSize() * 1.2f);
        currentPaint.setColor(0xff333333);
        scroller = new Scroller(context);
    }

    /**
     * 换数据；当前项超出新数据范围时移到最后一项（不通知监听）
     */
    public void setAdapter(ArrayWheelAdapter adapter) {
        this.adapter = adapter;
        int count = getItemsCount();
        // Only an item past the new end moves; with a null or empty adapter the count is 0 and the
        // item becomes 0.
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        scrollOffset = 0;
        invalidate();
    }

    public int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 选中第 index 项；越界时循环滚轮取模，否则忽略。改变时通知监听。
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // The double modulo keeps negative indexes in range too: with 5 items, -1 gives ((-1 %
            // 5) + 5) % 5 = 4, and 7 gives 2.
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * 惯性滚动使用的插值器
     */
    public void setInterpolator(Interpolator interpolator) {
        // A Scroller takes its interpolator when built, so a new one replaces the old, which is
        // stopped first.
        scroller.forceFinished(true);
        scroller = new Scroller(getContext(), interpolator);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        // Iterating a copy lets a listener add listeners during its callback without a
        // ConcurrentModificationException; those added are first called on the next change.
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height fits the current row plus VISIBLE_HALF rows on each side: 5 rows, or
        // 200 px at density 1.0.
        int height = resolveSize(itemHeight * (VISIBLE_HALF * 2 + 1), heightMeasureSpec);
        int width = resolveSize((int) (currentPaint.getTextSize() * 4), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * 距当前项 offset 项处的文字；非循环滚轮越界时为 null
     */
    String getItemText(int offset) {
        int count = getItemsCount();
        if (count == 0) {
            return null;
        }
        // offset counts from the current item: with current 0 and offset -1, a non-cyclic wheel
        // gives null and a cyclic wheel of 5 items gives item 4.
        int index = currentItem + offset;
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return null;
            }
            index = ((index % count) + count) % count;
        }
        return adapter.getItem(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f + scrollOffset;
        // One extra row beyond VISIBLE_HALF on each side is drawn, offsets -3 to 3, so a row can
        // slide in from the edge while the offset shifts everything.
        for (int offset = -VISIBLE_HALF - 1; offset <= VISIBLE_HALF + 1; offset++) {
            String text = getItemText(offset);
            if (text == null) {
                continue;
            }
            Paint paint = offset == 0 ? currentPaint : textPaint;
            // ascent is negative, so subtracting half of descent plus ascent centres the glyphs on
            // the row's centre line.
            float baseline = centerY + offset * itemHeight - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text, centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel declines the gesture, which leaves the events to the parent.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (event.getY() - lastY));
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 停在最近的一项上
                if (Math.abs(scrollOffset) > itemHeight / 2) {
                    // Past half a row the remainder is completed: with itemHeight 80 and offset
                    // 50, scrollBy(30) brings it to 80, which steps to the previous item; at half
                    // a row or less the offset only drops to zero below.
                    scrollBy(scrollOffset > 0 ? itemHeight - scrollOffset : -itemHeight - scrollOffset);
                }
                scrollOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * 按像素拖动：每满一项换一次当前项（向下拖动选中上一项）
     */
    void scrollBy(int dy) {
        // Dragging down (positive dy) moves toward earlier items. The loops cover several rows in
        // one event: dy 170 with itemHeight 80 steps back twice and leaves 10.
        scrollOffset += dy;
        while (scrollOffset >= itemHeight) {
            scrollOffset -= itemHeight;
            moveCurrent(-1);
        }
        while (scrollOffset <= -itemHeight) {
            scrollOffset += itemHeight;
            moveCurrent(1);
        }
        invalidate();
    }

    private void moveCurrent(int step) {
        int count = getItemsCount();
        int next = currentItem + step;
        // At a non-cyclic end the leftover offset is cleared so the rows do not drift past the
        // first or last item; a cyclic wheel lets setCurrentItem wrap next.
        if (!cyclic && (next < 0 || next >= count)) {
            scrollOffset = 0;
            return;
        }
        setCurrentItem(next);
    }
}
