/*
 * Pairs a RecordItem with a subtitle built once: a positive unread count prefixes the formatted
 * unread label to the item's info, while zero or a negative count shows the info alone.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.NonNull;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

class RecordListItem {
    private final RecordItem record;
    private final String info;

    public RecordListItem(RecordItem item, int unreadCount) {
        this.record = item;
        StringBuilder builder = new StringBuilder();
        if (unreadCount > 0) {
            builder.append(HiApplication.context.getString(R.string.voip_unread_label, unreadCount));
        }
        builder.append(item.getInfo());
        info = builder.toString();
    }

    @NonNull
    public RecordItem getRecord() {
        return record;
    }

    public String getInfo() {
        return info;
    }

}
