/*
 * Picks a long-press listener class for a chat row from its display message type and installs it
 * on one view. The type is read once in the constructor, and each bindLongClick call creates a
 * fresh listener from the stored context and item. Several codes share a class, and for share
 * codes the choice also depends on the share payload. Codes with no case leave the listener null.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.share.ContentType;

/**
 * LongCliick绑定器。<br>
 * 根据消息类型绑定不同的LongClick。<br>
 */
public class LongClickBinder {
    //context
    private final Context context;
    //列消息对象
    private final BaseChatItem listItem;
    //需要绑定的view
    private final View view;
    
    //消息类型
    private final int msgType;

    /**
     * 构造函数。
     * @param context 上下文。
     * @param chatItem 所在行的列子对应的对象
     * @param view 需要绑定longclick的view
     */
    public LongClickBinder(Context context, BaseChatItem chatItem, View view) {
    	this.context = context;
    	this.listItem = chatItem;
    	this.view = view;
    	
    	// Read once here, so a later change to the message's display type needs a new binder to
    	// take effect.
    	this.msgType = chatItem.getChatInformation().getDisplayMsgType();
    }
    
    /**
     * 绑定LongClick。<br>
     * 绑定长按事件。<br>
     */
    public void bindLongClick() {
        // Starts null, so unmatched codes and failed share parses bind no listener.
        BaseLongClick longClick = null;
    	switch(msgType) {
        case 0:
        case 4:
        	// Codes routed to LeftTextLongClick (0, 2, 4, 36, 54, 55, 56 and the share fallbacks)
        	// need a translatable text item, because that class casts the item.
        	longClick = new LeftTextLongClick(context, listItem);
            break;

        case 1:
        case 3:
        case 5:
        	longClick = new AppMessageLongClick(context, listItem);
            break;

        case 2:
        case 36:
            longClick = new LeftTextLongClick(context, listItem);
            break;

        case 7:
        case 8:
        case 9:
        	longClick = new RightTextLongClick(context, listItem);
            break;

        case 13:
        case 15:
            // Only a share message whose content type is WEB gets the share listener; a missing
            // message, a missing content type or any other type falls back to the text listener.
            ShareMessage messageRobot = listItem.getChatInformation().getShareMessage();
            if(null == messageRobot || null == messageRobot.getContentType()
            	|| messageRobot.getContentType() != ContentType.WEB) {
                longClick = new LeftTextLongClick(context, listItem);
            } else {
            	longClick = new LeftShareLongClick(context, listItem);
            }
            break;

        case 14:
            ShareMessage messageRight = listItem.getChatInformation().getShareMessage();
            // Same test as codes 13 and 15, but a WEB share gets the right-side listener; the
            // fallback breaks out early.
            if(null == messageRight || null == messageRight.getContentType()
				|| messageRight.getContentType() != ContentType.WEB) {
            	longClick = new LeftTextLongClick(context, listItem);
            	break;
            }
            longClick = new RightShareLongClick(context, listItem);
            break;

        case 16:
        case 17:
        case 22:
        	// NoOpLongClick returns false, so these codes get a listener that shows nothing.
        	longClick = new NoOpLongClick(context, listItem);
            break;

        case 18:
        case 19:
        case 20:
        	longClick = new GeneralLongClick(context, listItem);
            break;

        case 26:
        case 66:
			longClick = new DefaultLongClick(context, listItem);
            break;

        case 27:
        case 29:
        	// Parses the body every time the binder runs and stores the result on the message, so
        	// later readers of the share info see this parse; a null parse stores nothing and
        	// leaves the listener null.
        	ShareInfo shareInfoA = ShareInfo.parseShareInfo(listItem.getChatInformation().getMsgBody());
            if(null != shareInfoA) {
            	listItem.getChatInformation().setShareInfo(shareInfoA);
                switch (shareInfoA.getContentType()) {
                    case NAMECARDERROR:
                    case VCARDPUBLIC:
                    case VCARDFRIEND:
                    case VCARDGROUP:
                    case VCARDTOPIC:
                    case PHONE_CONTACT:
                    	// Contact-card content types get the left vcard listener, images the
                    	// app-message listener, and every other content type the text listener.
                    	longClick = new LeftVcardLongClick(context, listItem);
                        break;

                    case IMAGE:
                    	longClick = new AppMessageLongClick(context, listItem);
                        break;
                    default:
                    	longClick = new LeftTextLongClick(context, listItem);
                        break;
                }
            }
            break;

        case 28:
        	// Mirrors codes 27 and 29, but contact cards get the right-side vcard listener.
        	ShareInfo shareInfoB = ShareInfo.parseShareInfo(listItem.getChatInformation().getMsgBody());
            if(null != shareInfoB){
            	listItem.getChatInformation().setShareInfo(shareInfoB);
                switch(shareInfoB.getContentType()) {
                case NAMECARDERROR:
                case VCARDPUBLIC:
                case VCARDFRIEND:
                case VCARDGROUP:
                case VCARDTOPIC:
                case PHONE_CONTACT:
                	longClick = new RightVcardLongClick(context, listItem);
                    break;

                case IMAGE:
                	longClick = new AppMessageLongClick(context, listItem);
                    break;
                default:
                	longClick = new LeftTextLongClick(context, listItem);
                    break;
                }
            }
            break;

        case 30:
        case 31:
        case 32:
            longClick = new RemoteGifLongClick(context, listItem);
            break;

        case 33:
        	longClick = new LeftTodoLongClick(context, listItem);
            break;

        case 34:
        	longClick = new RightTodoLongClick(context, listItem);
            break;

        case 37:
        case 38:
        	longClick = new FShareLongClick(context, listItem);
            break;

        case 39:
        case 40:
        	longClick = new LeftChatLongClick(context, listItem);
            break;

        case 44:
            longClick = new LeftMediaLongClick(context, listItem);
            break;

        case 45:
            longClick = new VideoLongClick(context, listItem);
            break;

        case 46:
            longClick = new RightVideoLongClick(context, listItem);
            break;

        case 49:
        case 50:
        case 64:
        case 65:
        	longClick = new LeftChatLongClick(context, listItem);
            break;

        case 52:
        	longClick = new BoothCardLongClick(context, listItem);
            break;

        case 54:
            longClick = new LeftTextLongClick(context, listItem);
            break;

        case 55:
        case 56:
            longClick = new LeftTextLongClick(context, listItem);
            break;

        case 58:
        	longClick = new PlainLongClick(context, listItem);
            break;

        case 59:
        	longClick = new RightPlainLongClick(context, listItem);
            break;

        case 60:
        	longClick = new ChatTypeLongClick(context, listItem);
            break;

        case 61:
        	longClick = new RightTypedLongClick(context, listItem);
            break;

        case 69:
        	longClick = new LeftReplyLongClick(context, listItem);
            break;

        case 70:
        	longClick = new RightReplyLongClick(context, listItem);
            break;

        case 72:
        	longClick = new LeftExtraLongClick(context, listItem);
            break;

        case 73:
        	longClick = new NoOpLongClick(context, listItem);
            break;

        // An unlisted code, such as 6, leaves longClick null.
        default:
            break;
    	}
    	
    	// A null view skips binding. Otherwise the listener, which may be null, replaces any
    	// earlier long-click listener on the view.
    	if (this.view != null) {
    		this.view.setOnLongClickListener(longClick);
    	}
    }

}
