/*
 * Picks the click behaviour for one chat list item from its display message type, which is read
 * once in the constructor. executeAction runs an immediate action for the few types that have one,
 * and bindClickListener attaches a listener to a view for the others; the class comments say a
 * type uses one or the other, not both. For share types 27, 28 and 29, binding also parses the
 * message body and stores the parsed share info back on the chat information. Types with no case
 * get neither an action nor a listener.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.share.ContentType;

/**
 * 聊天消息点击事件调度器
 */

public class ChatClickDispatcher {

    /**
     * Copied from the item's chat information at construction, so a later change to the display
     * type is not seen by this dispatcher.
     */
    private final int chatType;
    private final Context context;
    private final BaseChatItem listItem;

    public ChatClickDispatcher(Context context, BaseChatItem listItem){
        this.context = context;
        this.listItem = listItem;
        this.chatType = listItem.getChatInformation().getDisplayMsgType();
    }

    /**
     * 某个消息需要执行动作
     * 1. 只要执行了动作就不需要添加点击事件
     * 2. 添加上点击事件就不需要执行动作
     */
    public void executeAction(){
        // Only types 26 and 46 have actions; for those, execute runs at once rather than waiting
        // for a tap.
        ClickAction action = null;
        switch (chatType){
            case 26:
                action = new MultiLinkOnClick(context, listItem);
                break;
            case 46:
                action = new VideoClickAction(context, listItem);
                break;
            default:
                break;
        }
        if(action != null){
            action.execute();
        }
    }

    /**
     * 某些消息需要绑定监听事件在view上
     * @param bindView 要绑定监听器的view指向
     */
    public void bindClickListener(View bindView){
        // Stays null for unlisted types and for image shares, in which case the view's current
        // listener is left unchanged.
        BaseChatClickListener listener = null;
        switch (chatType){
            case 0:
            case 4:
                listener = new TextClickAction(context, listItem);
                break;
            case 2:
            case 36:
                listener = new TextClickAction(context, listItem);
                break;
            case 7:
            case 9:
                listener = new LeftAudioMsgOnClick(context, listItem);
                break;
            case 8:
                listener = new AudioClickAction(context, listItem);
                break;
            case 13:
            case 15:
                // Web-content shares get ShareWebOnClick; a missing share message or content type
                // falls back to text handling.
                ShareMessage shareMessage = listItem.getChatInformation().getShareMessage();
                if (shareMessage != null && shareMessage.getContentType() != null &&
                        shareMessage.getContentType() == ContentType.WEB) {
                    listener = new ShareWebOnClick(context, listItem);
                } else {
                    listener = new TextClickAction(context, listItem);
                }
                break;
            case 14:
                // Uses the same web check as types 13 and 15, but web shares here get
                // ShareWebClickAction instead.
                ShareMessage taskShareMessage = listItem.getChatInformation().getShareMessage();
                if (taskShareMessage != null && taskShareMessage.getContentType() != null &&
                        taskShareMessage.getContentType() == ContentType.WEB) {
                    listener = new ShareWebClickAction(context, listItem);
                } else {
                    listener = new TextClickAction(context, listItem);
                }
                break;
            case 27:
            case 29:
                // If parsing returns null, nothing is bound. On success the parsed info is written
                // onto the chat information before a listener is chosen.
                ShareInfo shareInfo = ShareInfo.parseShareInfo(listItem.getChatInformation().getMsgBody());
                if(shareInfo != null) {
                    listItem.getChatInformation().setShareMessage(shareInfo);
                    // Contact-card content, including the card error case, goes to
                    // ShareClickListener; images get nothing; every other content type uses text
                    // handling. For example, an IMAGE share leaves listener null, so no listener
                    // is set.
                    switch (shareInfo.getContentType()) {
                        case NAMECARDERROR:
                        case VCARDPUBLIC:
                        case VCARDFRIEND:
                        case VCARDGROUP:
                        case VCARDTOPIC:
                        case PHONE_CONTACT:
                            ShareClickListener shareClickListener = new ShareClickListener(context, listItem);
                            listener = shareClickListener;
                            break;
                        case IMAGE:{
                            // 图片消息不绑定点击事件
                            break;
                        }
                        default:
                            listener = new TextClickAction(context, listItem);
                            break;
                    }
                }
                break;
            case 28:
                // Type 28 follows the same parse, store and choose steps as types 27 and 29.
                ShareInfo nonNavShareInfo = ShareInfo.parseShareInfo(listItem.getChatInformation().getMsgBody());
                if(nonNavShareInfo != null) {
                    listItem.getChatInformation().setShareMessage(nonNavShareInfo);
                    switch (nonNavShareInfo.getContentType()) {
                        case NAMECARDERROR:
                        case VCARDPUBLIC:
                        case VCARDFRIEND:
                        case VCARDGROUP:
                        case VCARDTOPIC:
                        case PHONE_CONTACT:
                            ShareClickListener shareClickListener = new ShareClickListener(context, listItem);
                            listener = shareClickListener;
                            break;
                        case IMAGE:{
                            // 图片消息不绑定点击事件
                            break;
                        }
                        default:
                            listener = new TextClickAction(context, listItem);
                            break;
                    }
                }
                break;
            case 33:
            case 34:
                listener = new VoiceCallClickListener(context, listItem);
                break;
            case 35:
                listener = new PublicEmailOnClick(context, listItem);
                break;
            case 37:
            case 38:
                listener = new FileShareClickListener(context, listItem);
                break;
            case 39:
            case 40:
                listener = new VideoPreviewOnClick(context, listItem);
                break;
            case 44:
            case 45:
                listener = new MagicLuckyMoneyOnClick(context, listItem);
                break;
            // A received or sent red envelope (49, 50) and a received like envelope (64), as
            // the chat list shows them.
            case 47:
            case 49:
            case 50:
                listener = new LuckyMoneyClickAction(context, listItem);
                break;
            case 54:
                listener = new TextClickAction(context, listItem);
                break;
            case 55:
            case 56:
                listener = new TextClickAction(context, listItem);
                break;
            case 58:
                // Types 58 to 61 all get the group app listener.
                listener = new GroupAppClickListener(context, listItem);
                break;
            case 59:
                listener = new GroupAppClickListener(context, listItem);
                break;
            case 60:
                listener = new GroupAppClickListener(context, listItem);
                break;
            case 61:
                listener = new GroupAppClickListener(context, listItem);
                break;
            case 64:
            case 65:
                listener = new LikeLuckyMoneyClickAction(context, listItem);
                break;
            case 66:
                listener = new PublicLuckyMoneyOnClick(context, listItem);
                break;
            default:
                break;
        }
        // Nothing is set if either the view or the listener is null.
        if(listener != null && bindView != null){
            bindView.setOnClickListener(listener);
        }
    }
}
