// Stand-in for com.woozzu.android.widget.IndexableListView, the indexable list view sample
// library: a ListView that, with fast scroll on, draws its adapter's sections (a SectionIndexer)
// down the right edge; touching a letter there jumps to that section.
package com.woozzu.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Letters are drawn as plain gray text and stay on screen while the index is on; the library's
 * index scroller also paints a rounded box behind them, fades in and out, and shows a large
 * preview of the section being touched, none of which happens here.
 */
public class IndexableListView extends ListView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean indexEnabled;
    private boolean indexing;

    public IndexableListView(Context context) {
        super(context);
        init();
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Turns the index strip on or off (instead of the platform's fast-scroll thumb). */
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        indexEnabled = enabled;
        invalidate();
    }

    @Override
    public boolean isFastScrollEnabled() {
        return indexEnabled;
    }

    private Object[] sections() {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof SectionIndexer)) {
            return null;
        }
        Object[] sections = ((SectionIndexer) adapter).getSections();
        return sections == null || sections.length == 0 ? null : sections;
    }

    private float stripWidth() {
        return paint.getTextSize() * 2;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = indexEnabled ? sections() : null;
        if (sections == null) {
            return;
        }
        float cell = (float) getHeight() / sections.length;
        float x = getWidth() - stripWidth() / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), x, cell * i + (cell + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Object[] sections = indexEnabled ? sections() : null;
        if (sections != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && ev.getX() >= getWidth() - stripWidth()) {
                indexing = true;
            }
            if (indexing) {
                int section = (int) (ev.getY() / ((float) getHeight() / sections.length));
                section = Math.max(0, Math.min(sections.length - 1, section));
                setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    indexing = false;
                }
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
