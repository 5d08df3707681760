/*
 * On finger lift, opens the expression preview screen with the message and the raw touch point,
 * with no transition animation. A pending link press absorbs the lift instead. Other touch actions
 * return false and are not consumed.
 */
package com.baidu.hi.common.chat.touch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.hi.activities.ExpressionPreview;
import com.baidu.hi.common.chat.listitem.BaseChatItem;

/**
 * 表情消息点击事件listener
 *
 */
class ExpressionTouchListener extends BaseTouchListener {

    /**
     * 构造函数
     * @param context 上下文
     * @param listItem item
     */
    public ExpressionTouchListener(Context context, BaseChatItem listItem) {
        super(context, listItem);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            // A link tap already handled this gesture, so the flag is cleared and no preview
            // opens.
            if (listItem.isLinkPressed()) {
                listItem.setLinkPressed(false);
                return false;
            }

            final Intent expressionPreviewIntent =
                    new Intent(context, ExpressionPreview.class);
            expressionPreviewIntent.putExtra("KEY_CHAT_INFORMATION_OBJECT",
                    chatInformation);

            // Raw screen coordinates of the lift are passed as the preview's offset, and the FROM
            // values are fixed at 0.
            expressionPreviewIntent.putExtra("OFFSETX",motionEvent.getRawX());
            expressionPreviewIntent.putExtra("OFFSETY",motionEvent.getRawY());
            expressionPreviewIntent.putExtra("FROMX",0f);
            expressionPreviewIntent.putExtra("FROMY",0f);
            // context must be an Activity, because it is cast to one to turn off the transition.
            context.startActivity(expressionPreviewIntent);
            ((Activity) context).overridePendingTransition(
                    0, 0);
            return true;
        } else {
            return false;
        }
    }
}
