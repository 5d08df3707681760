// Stand-in for com.baidu.wallet.base.widget.BdMenu, the maker's payment SDK: a menu shown from a view; it holds its items and tells the listener which one was clicked.
package com.baidu.wallet.base.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BdMenu {
    private final View anchor;
    private final List<BdMenuItem> items = new ArrayList<>();
    private BdMenuItem.OnItemClickListener listener;

    public BdMenu(View anchor) {
        this.anchor = anchor;
    }

    public BdMenuItem add(int itemId, CharSequence title) {
        BdMenuItem item = new BdMenuItem(itemId, title);
        items.add(item);
        return item;
    }

    public void setMenuItemClickListener(BdMenuItem.OnItemClickListener listener) {
        this.listener = listener;
    }

    /** What a click on the item does: tells the listener. */
    public void performClick(BdMenuItem item) {
        if (listener != null) {
            listener.onClick(item);
        }
    }

    public View getAnchor() {
        return anchor;
    }
}
