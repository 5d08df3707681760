/*
 * An ImageSpan that draws the given bitmap and also holds a display name and a target id, both set
 * once in the constructor through private setters.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

/**
 * 展示imagSpan
 *
 */
class DisplayImageSpan extends ImageSpan {

    private long targetId;

    private String displayName;

    public DisplayImageSpan(Context context, Bitmap bitmap, String displayName, long targetId) {
        super(context, bitmap);
        setDisplayName(displayName);
        setTargetId(targetId);
    }

    private void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
