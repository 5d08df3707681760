/*
 * Chooses which click listener handles a chat item's resend or action view, based on the display
 * message type read once in the constructor. bindClickListener switches on that type, and for some
 * types also on the share content or the session type. It builds one BaseChatClickListener
 * subclass and installs it on the view passed to the constructor. Types with no matching branch
 * leave the listener null.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.share.ContentType;

/**
 * 各种消息点击Listener创建工厂
 */
public class ClickListenerFactory {
    private final Context context;
    private final BaseChatItem listItem;
    private final View view;
    private final int msgType;

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param listItem 自定义Item
     * @param view     重发图标
     */
    public ClickListenerFactory(final Context context, final BaseChatItem listItem, final View view) {

        this.context = context;
        this.listItem = listItem;
        this.view = view;
        // Cached at construction, so bindClickListener uses this value even if the item's display
        // type changes later.
        msgType = listItem.getChatInformation().getDisplayMsgType();
    }

    /**
     * 创建点击事件的监听器
     */
    public void bindClickListener() {
        // Stays null for unmatched types, for type 28 when no share info can be parsed, and for
        // types 61 and 70 outside their required session type.
        BaseChatClickListener listener = null;
        switch (msgType) {
            case 2:
            case 18:
            case 30:
            case 36:
            case 55:
            case 56:
            case 72:
                listener = new TextResendClickListener(context, listItem);
                break;
            case 3:
                listener = new ImageResendClickListener(context, listItem);
                break;
            case 8:
                listener = new VoiceResendClickListener(context, listItem);
                break;
            case 14:
                final ShareMessage msg = listItem.getChatInformation().getShareMessage();
                // Only a web share resends through the share listener. A null message or null
                // content type falls back to the text listener.
                if (msg != null && msg.getContentType() != null && msg.getContentType() == ContentType.WEB) {
                    listener = new ShareResendClickListener(context, listItem);
                } else {
                    listener = new TextResendClickListener(context, listItem);
                }
                break;
            case 28:
                // Parsed from the raw message body and saved back on the ChatInformation before a
                // listener is picked. A null result leaves no listener.
                final ShareInfo shareInfo = ShareInfo.parseShareInfo(listItem.getChatInformation().getMsgBody());
                if (shareInfo != null) {
                    listItem.getChatInformation().setShareInfo(shareInfo);
                    // Name card, vCard and phone contact shares use the share listener, images use
                    // the image listener, and any other content type uses the text listener.
                    switch (shareInfo.getContentType()) {
                        case NAMECARDERROR:
                        case VCARDPUBLIC:
                        case VCARDFRIEND:
                        case VCARDGROUP:
                        case PHONE_CONTACT:
                            listener = new ShareResendClickListener(context, listItem);
                            break;
                        case IMAGE:
                            listener = new ImageResendClickListener(context, listItem);
                            break;
                        default:
                            listener = new TextResendClickListener(context, listItem);
                            break;
                    }
                }
                break;
            case 34:
                listener = new TodoResendClickListener(context, listItem);
                break;
            case 38:
                listener = new FileResendClickListener(context, listItem);
                break;
            case 46:
                listener = new VideoResendClickListener(context, listItem);
                break;
            case 52:
                listener = new FileFailedClickListener(context, listItem);
                break;
            case 54:
                listener = new MessageActionClickListener(context, listItem);
                break;
            // Type 61 gets a listener only in session type 3, and type 70 only in session type 1.
            // TextResendClickListener repeats these checks when the resend is confirmed.
            case 61:
                if (listItem.getChatInformation().getSessionType() == 3L) {
                    listener = new TextResendClickListener(context, listItem);
                }
                break;
            case 70:
                if (listItem.getChatInformation().getSessionType() == 1L) {
                    listener = new TextResendClickListener(context, listItem);
                }
                break;
            default:
                break;
        }

        // A null view is skipped. Otherwise the chosen listener, even when null, replaces whatever
        // listener the view already had.
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }
}
