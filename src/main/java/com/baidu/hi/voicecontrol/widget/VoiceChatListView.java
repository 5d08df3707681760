/*
 * A ListView that adds no behaviour of its own. Its three constructors pass straight through, so
 * it can be built from code or inflated from a layout, with or without a style attribute.
 */
package com.baidu.hi.voicecontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the voice assistant's conversation.
 */
public class VoiceChatListView extends ListView {

    public VoiceChatListView(Context context) {
        super(context);
    }

    public VoiceChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceChatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
