/*
 * Lays out a sectioned grid under sticky headers: update walks the section keys, marks the cells
 * of each section's first row as header positions, and gives each section's last item enough spans
 * to fill its row. getItemOffsets installs a span lookup backed by those sizes on the grid layout
 * manager once, and pushes header-row cells down by headerHeight. update must be called again
 * whenever the item count or keys change.
 */
package com.baidu.hi.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

import java.util.Set;
import java.util.TreeSet;

/**
 * 粘性header，支持不同span配置
 */
public abstract class GridSectionDecoration extends StickyHeaderDecoration {
    private final Set<Integer> headerPositions = new TreeSet<>();
    private final Set<Integer> sectionStarts = new TreeSet<>();
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private final int span;
    private int itemCount;

    public GridSectionDecoration(int data, int span) {
        this.span = span;
        update(data);
    }

    final SparseIntArray spanSizes = new SparseIntArray();

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        GridLayoutManager gridLayout = (GridLayoutManager) parent.getLayoutManager();
        // Installed on the first offsets call; the layout manager must be a GridLayoutManager.
        if (spanSizeLookup == null) {
            spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int size = 1;
                    if (spanSizes.indexOfKey(position) >= 0) {
                        return spanSizes.valueAt(spanSizes.indexOfKey(position));
                    }
                    return size;
                }
            };
            gridLayout.setSpanSizeLookup(spanSizeLookup);
        }
        int pos = parent.getChildAdapterPosition(view);
        if (headerPositions.contains(pos)) {
            // leave room for the section header above the first row
            outRect.top = headerHeight;
        }
    }


    public void update(int data) {
        clear();
        this.itemCount = data;
        for (int i = 0; i < data; i++) {
            String sectionTag;
            if (i >= itemCount)
                sectionTag = "";
            else
                sectionTag = getKeyAt(i);
            // A null key stops the scan, leaving later items without headers or span sizes.
            if (sectionTag == null) {
                break;
            }
            if (headerPositions.contains(i) || (i != 0 && sectionTag.equals(getKeyAt(i - 1)))) {
                //如果在上一行且跟上一个是同一类，continue
            } else {
                //标记改行位header位
                sectionStarts.add(i);
                // Marks up to span cells as the header row while the next item shares the key:
                // with span 4 and a two-item section at 0 and 1, the headers are 0 and 1.
                for (int t = 0; t < span; t++) {
                    headerPositions.add(i + t);
                    boolean buffer = !sectionTag.equals(getKeyAt(i + t + 1));
                    if (buffer) {
                        break;
                    }
                }
            }
            //不满一行的处理↓↓↓
            boolean buffer = !sectionTag.equals(getKeyAt(i + 1));
            if (buffer && sectionStarts.size() > 0) {
                // the last item of a section fills the rest of its row
                int left = span - (i - (int) ((TreeSet) sectionStarts).last()) % span;
                spanSizes.put(i, left);
            }

        }
    }

    /**
     * Look-ahead at i + 1 and i + t + 1 reaches past the last item; those positions get a fixed
     * key instead of a call to getSectionTag.
     */
    private String getKeyAt(int p) {
        return p >= itemCount ? "" : this.getSectionTag(p);
    }

    private void clear() {
        this.spanSizes.clear();
        this.headerPositions.clear();
        this.sectionStarts.clear();
    }
}
