/*
 * Handles taps on the quoted part of a reply message and tells single taps from double taps by
 * waiting 300 ms on a new thread. A single tap asks the list's UI controller to locate the quoted
 * message, using the reply's position plus baseMsgId and msgId2. A second tap within the wait
 * calls onDoubleClick instead.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.LogUtil;

/**
 * 回复引用部分点击实现
 * <P>
 *     判断区分单击双击
 * </P>
 */
public class ReplyQuoteTextOnClick extends TextClickAction {
    /**
     * 用于区分单击和双击操作：
     * <p>
     * 如果单击事件，等待300毫秒，随后判断是否执行默认事件
     * 如果是双击事情（等待时间之内），处理双击事件
     */
    boolean clickPending = true;
    private final long baseMsgId;
    private final long msgId2;

    public ReplyQuoteTextOnClick(final Context context, final BaseChatItem listItem, long baseMsgId, long msgId2) {
        super(context, listItem);
        this.baseMsgId = baseMsgId;
        this.msgId2 = msgId2;
    }

    @Override
    public void onClick(View view) {
        LogUtil.i("ReplyQuoteTextOnClick", "SplitMsg::onClick ");
        // The first tap clears clickPending and starts the timer. A second tap within 300 ms sees
        // false, sets it back to true and runs onDoubleClick. The timer thread then finds true and
        // skips the single tap.
        if (clickPending) {
            clickPending = false;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(300);
                        if (!clickPending) {
                            clickPending = true;
                            // onSingleClick runs on this worker thread, not on the thread that
                            // received the tap.
                            onSingleClick(chatInformation);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            clickPending = true;
            onDoubleClick(chatInformation);
        }
    }

    /**
     * 单击的时候：定位到被引用的消息
     */
    @Override
    void onSingleClick(ChatInformation chatInfo) {
        LogUtil.d("ReplyQuoteTextOnClick", "点击了回复引用部分" + baseMsgId + ":" + msgId2);
        // The reply's own list position is passed along with the two ids that identify the quoted
        // message.
        listItem.getChatListView().getUiController().locateQuotedMessage(listItem.getPosition(), baseMsgId, msgId2);
    }

}
