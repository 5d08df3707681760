// Stand-in for org.askerov.dynamicgrid.DynamicGridView, of the dynamic (drag to reorder) grid
// library: a GridView whose items can be dragged to a new place in edit mode. startEditMode picks
// up an item; moving the finger over another cell moves it there in the adapter (a
// BaseDynamicGridAdapter); lifting the finger drops it.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {
    public interface OnDropListener {
        void onActionDrop();
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private boolean editMode;
    /**
     * undoSupportEnabled and wobbleInEditMode are only stored and nothing in this class reads
     * them, so moves cannot be undone and cells do not wobble in edit mode, both of which the
     * library provides.
     */
    private boolean undoSupportEnabled;
    private boolean wobbleInEditMode = true;
    private int dragPosition = INVALID_POSITION;
    private OnDropListener onDropListener;
    private OnDragListener onDragListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUndoSupportEnabled(boolean enabled) {
        undoSupportEnabled = enabled;
    }

    public void setWobbleInEditMode(boolean wobble) {
        wobbleInEditMode = wobble;
    }

    public void setOnDropListener(OnDropListener listener) {
        onDropListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        onDragListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Enters edit mode and picks up the item at position (none when it is INVALID_POSITION). */
    public void startEditMode(int position) {
        editMode = true;
        ListAdapter adapter = getAdapter();
        if (position != INVALID_POSITION && adapter instanceof BaseDynamicGridAdapter
                && ((BaseDynamicGridAdapter) adapter).canReorder(position)) {
            dragPosition = position;
            if (onDragListener != null) {
                onDragListener.onDragStarted(position);
            }
        }
    }

    public void startEditMode() {
        startEditMode(INVALID_POSITION);
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
    }

    /**
     * Dragging only reorders the adapter as the finger crosses cells; the library also draws a
     * floating image of the picked-up cell under the finger, animates the cells that shift, and
     * scrolls the grid when the finger nears an edge.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editMode || dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                ListAdapter adapter = getAdapter();
                if (target != INVALID_POSITION && target != dragPosition && adapter instanceof BaseDynamicGridAdapter
                        && ((BaseDynamicGridAdapter) adapter).canReorder(target)) {
                    ((BaseDynamicGridAdapter) adapter).reorderItems(dragPosition, target);
                    if (onDragListener != null) {
                        onDragListener.onDragPositionsChanged(dragPosition, target);
                    }
                    dragPosition = target;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                if (onDropListener != null) {
                    onDropListener.onActionDrop();
                }
                return true;
            default:
                return true;
        }
    }
}
