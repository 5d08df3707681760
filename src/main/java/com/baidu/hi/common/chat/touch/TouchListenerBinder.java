/*
 * Chooses a touch listener from the message's display type and installs it on the given view.
 * Types 1, 3 and 5 get ImageTouchListener. Types 27–29 get one only when the parsed share info has
 * content type IMAGE. Types 30–32 get ExpressionTouchListener.
 */
package com.baidu.hi.common.chat.touch;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ShareInfo;

/**
 * 点击事件绑定类
 *
 */
public class TouchListenerBinder {

    private final Context context;

    private final BaseChatItem listItem;

    private final int itemType;

    private final View view;

    public TouchListenerBinder(Context context, BaseChatItem baseChatItem, View view) {
        this.context = context;
        this.listItem = baseChatItem;
        // The display type is read once here, so attachTouchListener uses the type the message had
        // when the binder was built.
        this.itemType = baseChatItem.getChatInformation().getDisplayMsgType();
        this.view = view;
    }

    /**
     * attach点击事件
     */
    public void attachTouchListener() {
        BaseTouchListener touchListener = null;
        switch (itemType) {
            case 1:
            case 3:
            case 5: {
                touchListener = new ImageTouchListener(context, listItem);
                break;
            }
            case 27:
            case 28:
            case 29: {
                // The parsed share info is stored on the message even when its content type gets
                // no listener.
                ShareInfo shareInfo = ShareInfo.parseShareInfo(listItem.getChatInformation().getMsgBody());
                if (shareInfo != null) {
                    listItem.getChatInformation().setShareInfo(shareInfo);
                    switch (shareInfo.getContentType()) {
                        case IMAGE:{
                            touchListener = new ImageTouchListener(context,listItem);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 30:
            case 31:
            case 32:{
                touchListener = new ExpressionTouchListener(context, listItem);
                break;
            }

            default:
                break;
        }

        if (view != null) {
            // Unmatched types install null, which removes any listener left on a reused view.
            view.setOnTouchListener(touchListener);
        }
    }

}
