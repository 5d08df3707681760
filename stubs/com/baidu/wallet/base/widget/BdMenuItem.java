// Stand-in for com.baidu.wallet.base.widget.BdMenuItem, the maker's payment SDK: one item of a menu.
package com.baidu.wallet.base.widget;

public class BdMenuItem {
    public interface OnItemClickListener {
        void onClick(BdMenuItem item);
    }

    private final int itemId;
    private final CharSequence title;

    public BdMenuItem(int itemId, CharSequence title) {
        this.itemId = itemId;
        this.title = title;
    }

    public int getItemId() {
        return itemId;
    }

    public CharSequence getTitle() {
        return title;
    }
}
