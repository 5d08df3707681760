/*
 * Long-press listener that shows nothing and returns false, leaving the press unconsumed; used for
 * codes 16, 17, 22 and 73.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;

class NoOpLongClick extends BaseLongClick {

    NoOpLongClick(Context context, BaseChatItem chatItem) {
        super(context, chatItem);
    }

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

}
