/*
 * Puts a tip view over a RecyclerView by wrapping the list in a TipsContainer that takes the
 * list's old slot and size, then stacking the tip on top. Detaching removes only the tip and
 * leaves the wrapper in place for later tips.
 */
package com.baidu.hi.widget.list.tips;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class TipsUtils {
    public static void attachTip(RecyclerView recycler, View tip) {
        // check if already attached tip
        ViewParent parent = recycler.getParent();
        // A recycler with no parent is left alone, and the tip is not added anywhere.
        if (parent != null) {
            TipsContainer container;
            if (parent instanceof TipsContainer) {
                container = (TipsContainer) parent;
            } else {
                // The index and layout params are read before the recycler is removed, so the
                // container takes its exact slot and sizing in the original parent.
                ViewGroup originParent = (ViewGroup) parent;
                int index = originParent.indexOfChild(recycler);
                ViewGroup.LayoutParams params = recycler.getLayoutParams();
                originParent.removeView(recycler);
                container = new TipsContainer(recycler.getContext());
                originParent.addView(container, index, params);
                container.addView(recycler, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Added last, the tip draws above the recycler; a second call finds the existing
            // container and reuses it rather than nesting another.
            container.addView(tip);
        }
    }

    public static void detachTip(RecyclerView recycler, View tip) {
        if (tip != null && recycler.getParent() instanceof TipsContainer) {
            ((ViewGroup) recycler.getParent()).removeView(tip);
        }
    }
}
