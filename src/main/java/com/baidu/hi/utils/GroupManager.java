/*
 * Image span for a rendered "@name" mention. It carries the mentioned user's id, which toPlainText
 * reads back to rebuild "@[id]", and it keeps the display name alongside.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

class GroupManager extends ImageSpan {
    private String displayName;
    private long userId;

    GroupManager(Context context, Bitmap b, String displayName, long userId) {
        super(context, b);
        setDisplayName(displayName);
        setUserId(userId);
    }

    public long getUserId() {
        return userId;
    }

    private void setUserId(long userId) {
        this.userId = userId;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
