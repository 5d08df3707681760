/*
 * Draws section headers for a RecyclerView. Space is reserved above the first item of each
 * section, a header is drawn into that space, and the header of the topmost visible item stays
 * pinned at the top until the next section's header pushes it up. Subclasses define sections
 * through getSectionTag: equal adjacent tags form one section, and null means no header. Headers
 * are either plain text on a colored band, or views from a HeaderProvider that are rasterised and
 * cached per adapter position until the adapter reports a change. onDrawOver also records where
 * each header was drawn, so a tap detector can map touches back to section positions.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final Paint backgroundPaint;
    private final Paint textPaint;
    private final int backgroundColor;
    // adapter position of each drawn section header -> bottom y of that header
    final SparseIntArray headerOffsets = new SparseIntArray();
    private final SparseArray<View> cachedHeaders = new SparseArray<>();
    private RecyclerView.Adapter observedAdapter;
    /**
     * Every adapter change drops all cached header bitmaps, because positions and tags may no
     * longer match.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            cachedHeaders.clear();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            cachedHeaders.clear();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            cachedHeaders.clear();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            cachedHeaders.clear();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            cachedHeaders.clear();
        }
    };
    /**
     * Header height in pixels. It is 30 dp by default and is replaced by the measured height of
     * the provider's first header when a provider is set.
     */
    int headerHeight;
    private int textPaddingLeft;
    private final int textColor;
    private final int textSize;
    private final float textBaseline;
    private final Map<String, Drawable> drawableCache = new HashMap<>();
    private boolean paused;

    /**
     * Supplies the header view for an adapter position. The view is measured unconstrained and
     * laid out to the list width before it is rasterised.
     */
    interface HeaderProvider {
        View getHeaderView(int index);
    }

    private HeaderProvider headerProvider;

    interface OnHeaderClickListener {
        /**
         * Receives the adapter position of the first item of the tapped section.
         */
        void onHeaderClick(int itemPosition);
    }

    OnHeaderClickListener clickListener;

    GestureDetector gestureDetector;

    private RecyclerView mRecyclerView;

    StickyHeaderDecoration() {
        headerHeight = CommonUtils.dip2px(HiApplication.context, 30.0F);
        textPaddingLeft = CommonUtils.dip2px(HiApplication.context, 16.0F);
        textSize = CommonUtils.dip2px(HiApplication.context, 15.0F);
        textColor = Color.parseColor("#9B9CA0");
        backgroundColor = Color.parseColor("#F7F8FC");
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Offset from the vertical center to the text baseline, so drawing at the center plus this
        // value centers the glyphs. Example: ascent -14 and descent 4 give (14 + 4) / 2 - 4 = 5.
        textBaseline = (-metrics.ascent + metrics.descent) / 2 - metrics.descent;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mRecyclerView == null)
            mRecyclerView = parent;
        // Measures the provider's header for position 0 once, unconstrained, and uses its height
        // for every section.
        if (headerProvider != null && !headerMeasured) {
            View header = headerProvider.getHeaderView(0);
            header.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            headerHeight = header.getMeasuredHeight();
            headerMeasured = true;
        }
        int itemPosition = parent.getChildAdapterPosition(view);
        String tag = getSectionTag(itemPosition);
        if (tag == null) {
            return;
        }

        // Reserves header space above position 0 and above each item whose tag differs from the
        // previous item's. Position 0 short-circuits, so getSectionTag(-1) is never called here.
        if (itemPosition == 0 || !tag.equals(getSectionTag(itemPosition - 1))) {
            outRect.top = headerHeight;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        if (paused)
            return;
        if (mRecyclerView == null)
            mRecyclerView = parent;
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Moves the data observer whenever the list's adapter is replaced: it unregisters from the
        // old adapter, registers with the new one and drops the headers cached for the old one.
        if (adapter != observedAdapter) {
            if (observedAdapter != null)
                observedAdapter.unregisterAdapterDataObserver(dataObserver);
            observedAdapter = adapter;
            cachedHeaders.clear();
            if (adapter != null)
                adapter.registerAdapterDataObserver(dataObserver);
        }
        // Installs the touch listener once, on the first draw. setOnTouchListener replaces any
        // touch listener set on the RecyclerView elsewhere.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(parent.getContext(), gestureListener);
            parent.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
        // Offsets are rebuilt every frame, so taps only match headers drawn in the latest frame.
        headerOffsets.clear();
        int childCount = parent.getChildCount();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // offset stays 0 unless a section header sits just below the pinned one; then it is
        // negative and shifts the pinned header up.
        int offset = 0;
        int firstChildPosition = 0;
        String firstChildTag = null;
        for (int layoutPos = 0; layoutPos < childCount; ++layoutPos) {
            View child = parent.getChildAt(layoutPos);
            int adapterPosition = parent.getChildAdapterPosition(child);
            String tag = getSectionTag(adapterPosition);
            // The first laid-out child decides which section's header is pinned, even when that
            // child's own tag is null.
            if (layoutPos == 0) {
                firstChildPosition = adapterPosition;
                firstChildTag = tag;
            }
            if (tag == null)
                continue;

            // The header occupies the reserved space directly above this child and ends at the
            // child's top.
            int headerBottom = child.getTop();

            if (adapterPosition == 0 || !tag.equals(getSectionTag(adapterPosition - 1))) {
                if (headerProvider != null) {
                    // A header view is built and rasterised once per adapter position until the
                    // adapter data changes. Later frames redraw the cached drawing cache.
                    View header = cachedHeaders.get(adapterPosition);
                    if (header == null) {
                        header = headerProvider.getHeaderView(adapterPosition);
                        header.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        header.setDrawingCacheEnabled(true);
                        // Lays the view out at the list's right edge as its width and at
                        // headerHeight, then takes the drawing cache bitmap.
                        header.layout(0, 0, right, headerHeight);
                        cachedHeaders.put(adapterPosition, header);
                        canvas.drawBitmap(header.getDrawingCache(), left, headerBottom - headerHeight, null);
                    } else {
                        canvas.drawBitmap(header.getDrawingCache(), left, headerBottom - headerHeight, null);
                    }
                } else {
                    canvas.drawRect(left, headerBottom - headerHeight, right, headerBottom, backgroundPaint);
                    canvas.drawText(tag, left + textPaddingLeft, headerBottom - headerHeight / 2 + textBaseline,
                            textPaint);
                }
                // an approaching section header pushes the sticky header up
                if (headerHeight < headerBottom && headerBottom <= headerHeight * 2) {
                    offset = headerBottom - headerHeight * 2;
                }
                // Stores the header's bottom y for tap hit-testing, keyed by the adapter position
                // of the section's first item.
                headerOffsets.put(adapterPosition, headerBottom);
            }
        }

        // Nothing is pinned when the list has no children or the top child has no section.
        if (firstChildTag == null)
            return;

        // The translation sits between save and restore, so the shift affects only the pinned
        // header.
        canvas.save();
        canvas.translate(0, offset);
        if (headerProvider != null) {
            View header = cachedHeaders.get(firstChildPosition);
            if (header == null) {
                header = headerProvider.getHeaderView(firstChildPosition);
                header.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                header.setDrawingCacheEnabled(true);
                header.layout(0, 0, right, headerHeight);
                cachedHeaders.put(firstChildPosition, header);
                canvas.drawBitmap(header.getDrawingCache(), left, 0, null);
            } else {
                canvas.drawBitmap(header.getDrawingCache(), left, 0, null);
            }
        } else {
            canvas.drawRect(left, 0, right, headerHeight, backgroundPaint);
            canvas.drawText(firstChildTag, left + textPaddingLeft, headerHeight / 2 + textBaseline, textPaint);
        }
        canvas.restore();
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returns false, so the touch listener does not consume the down event and the
            // RecyclerView still handles it.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap inside any recorded header band consumes the tap, even when no listener is
            // set. The bands use the in-list header positions, so the pinned header is hit only
            // while its section's own header is on screen.
            for (int i = 0; i < headerOffsets.size(); ++i) {
                int headerBottom = headerOffsets.valueAt(i);
                float y = e.getY();
                if (headerBottom - headerHeight <= y && y <= headerBottom) {
                    if (clickListener != null)
                        clickListener.onHeaderClick(headerOffsets.keyAt(i));
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Returns the section key for an adapter position, or null for items without a header.
     */
    protected abstract String getSectionTag(int index);

    /**
     * Set once the first provider header has been measured in getItemOffsets.
     */
    private boolean headerMeasured = false;
}
