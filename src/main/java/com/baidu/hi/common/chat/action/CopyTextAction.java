/*
 * Copies a given text to the clipboard and records when the copy happened.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.ClipboardImageHelper;

/**
 * 复制消息触发的事件
 */
public class CopyTextAction implements ChatClickAction {
    private final Context context;
    private final String text;

    public CopyTextAction(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void onClick() {
        ClipboardImageHelper.copyText(context, text);
        // The timestamp is saved on every click, right after the copy call.
        PreferenceUtil.setCopyImageTimestamp(System.currentTimeMillis());

    }
}
