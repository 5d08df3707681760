/*
 * Tells single taps on a text message from double taps, using a flag shared with a 300 ms timer
 * thread. A second tap inside the window counts as a double tap and opens a text detail screen
 * with the message. A lone tap only logs once the timer expires.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.baidu.hi.activities.TextDetailActivity;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

/**
 * 文本消息的事件分发
 *
 */
class TextClickAction extends BaseChatClickListener {

    /**
     * true means no tap is waiting. E.g. a tap at 0 ms sets false and starts the timer, a tap at
     * 200 ms sets true and fires the double tap, and at 300 ms the timer sees true and does
     * nothing.
     */
    boolean singleClickPending = true;

    TextClickAction(final Context context, final BaseChatItem item) {
        super(context, item);
    }

    @Override
    public void onClick(final View v) {
        LogUtil.i("LeftTextOnClick", "SplitMsg::onClick ");
        if (singleClickPending) {
            singleClickPending = false;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(300L);
                        if (!singleClickPending) {
                            singleClickPending = true;
                            // The single-tap handler runs on the timer thread, not on the thread
                            // that delivered the click.
                            onSingleClick(chatInformation);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            singleClickPending = true;
            onDoubleClick(chatInformation);
        }
    }

    /**
     * 单击的方法
     *
     * @param chatInfo the ChatInfo
     */
    void onSingleClick(final ChatInformation chatInfo) {
        LogUtil.d("LeftTextOnClick", "SplitMsg::singleClick "
            + (null == chatInfo ? "" : chatInfo.getDisplayMsg()));
    }

    /**
     * 双击的方法
     *
     * @param chatInfo the ChatInfo
     */
    void onDoubleClick(final ChatInformation chatInfo) {
        LogUtil.d("LeftTextOnClick", "SplitMsg::doubleClick "
            + (null == chatInfo ? "" : chatInfo.getDisplayMsg()));
        if (chatInfo != null) {
            String chatClickText;
            // Blank messages show their display text; others show the @-content unless it is empty
            // or the message is hidden.
            if (chatInfo.isBlankMsg()) {
                chatClickText = chatInfo.getDisplayMsg();
            } else {
                chatClickText = chatInfo.getAtContent();
                if (StringUtil.isNull(chatClickText) || chatInfo.isHidden()) {
                    chatClickText = chatInfo.getDisplayMsg();
                }
            }

            // null is logged as an error, while an empty string is ignored silently.
            if (chatClickText == null) {
                LogUtil.e("LeftTextOnClick", "SplitMsg::doubleClick content null.");
            } else if (!TextUtils.isEmpty(chatClickText)){
                if (null != listItem.getChatListView() && null != listItem.getChatListView().getUiController()) {
                    listItem.getChatListView().getUiController().onChatClick();
                }
                Intent intent = new Intent(context, TextDetailActivity.class);
                // NEW_TASK lets the activity start even when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("detail_mode", 1);
                intent.putExtra("text", chatClickText);
                final Bundle bundle = new Bundle();
                // The detail screen receives the whole message, serialized under this key, next to
                // the chosen text.
                bundle.putSerializable("chat_infomation", chatInfo);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        } else {
            LogUtil.e("LeftTextOnClick", "SplitMsg::doubleClick chatInformation null.");
        }
    }
}
