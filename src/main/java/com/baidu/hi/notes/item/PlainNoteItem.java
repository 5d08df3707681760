/*
 * Text-only row created with a null context, so it relies on TextNoteItem for all of its
 * behaviour.
 */
package com.baidu.hi.notes.item;

import android.view.View;

public class PlainNoteItem extends TextNoteItem {

    protected PlainNoteItem() {
        super(null);
    }

    @Override
    public View getView(Object data) {
        return super.getView(data);
    }

    @Override
    protected void initParam() {
        super.initParam();
    }

    @Override
    protected void initListener() {
        super.initListener();

    }
}
