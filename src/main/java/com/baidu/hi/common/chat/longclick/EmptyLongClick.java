/*
 * Takes a long press without showing any menu: onLongClick does nothing and returns true.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;

/**
 * 无长按事件需求.
 *
 */

class EmptyLongClick extends BaseLongClick {

    EmptyLongClick(Context context, BaseChatItem listItem) {
        super(context,listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        return true;
    }

}
