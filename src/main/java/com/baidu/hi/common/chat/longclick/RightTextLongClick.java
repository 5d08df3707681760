/*
 * Long-press handler for voice and audio messages. It builds the menu item by item from the
 * message's audio flags, the account's audio mode, any recognized text and the system status,
 * always ends with a placeholder item, and dispatches each choice as a position action that
 * carries the row's list position.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;

class RightTextLongClick extends BaseLongClick {

    public RightTextLongClick(Context context, BaseChatItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public boolean onLongClick(View v) {
        LongClickMenuBuilder rightTxtMenu = new LongClickMenuBuilder(context);
        // Computed once and used in both branches below; it needs a non-system voice message with
        // send status one.
        boolean showRecall = chatInformation.isNotSystemMsg() && chatInformation.isVoiceMsg() && chatInformation.isSendStatusOne();
        // && binds tighter than ||, so forward shows for any audio-type or audio-only message, but
        // for a voice message only at send status one.
        if (chatInformation.isAudioType() || chatInformation.isAudioOnly() || chatInformation.isVoiceMsg() && chatInformation.isSendStatusOne()) {
            rightTxtMenu.addForwardSecondaryItem();
        }
        if (0 == AccountUtil.getInstance().getAudioMode()) {
            rightTxtMenu.addHeadsetItem();
        } else {
            rightTxtMenu.addSpeakerItem();
        }

        AudioObject audioObject = chatInformation.getAudioObject();
        if (audioObject != null && !audioObject.hasText() && "zh".equals(context.getResources().getString(R.string.language_tag))) {//仅中文版本显示转文字
            rightTxtMenu.addTransformItem();
        }
        if(audioObject != null && audioObject.hasText()){//表明这条语音已经转换成文本
            rightTxtMenu.addCopyItem();
        }

        if (chatInformation.isNotSystemMsg()) {
            if (showRecall) {
                rightTxtMenu.addRecallItem();
            }
            rightTxtMenu.addReplyItem();
        } else {
            if (showRecall) {
                rightTxtMenu.addRecallItem();
            }
        }

        if (audioObject != null && audioObject.hasText()) {
            rightTxtMenu.addTodoItem();
        }

        if (chatInformation.isNotSystemMsg()) {
            // Delete needs an audio-type message or a send-ok status; more is added for every
            // non-system message.
            if (chatInformation.isAudioType() || chatInformation.isSendOk()) {
                rightTxtMenu.addDeleteItem();
            }
            rightTxtMenu.addMoreItem();
        }
        rightTxtMenu.addPlaceholderItem();

        final String[] menuItems = rightTxtMenu.getLabels();
        final Integer[] types = rightTxtMenu.getTypes();
        final Integer[] iconIds = rightTxtMenu.getIconIds();

        ChatPopupLogic.getInstance().show(
        		context, 
        		v,
        		listItem.getChatListView(),
        		menuItems,
        		iconIds, 
        		new AdapterView.OnItemClickListener() {

        			@Override
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				BusinessReport.reportMsgOperation(8, types[position]);
        				// getPosition is read when the row is tapped, not when the menu was built.
        				new ClickDispatcher()
                                .createPositionAction(types[position], 
        								context,
        								listItem,
        								listItem.getPosition())
        							.onClick();
        			}

        		});

        // Returns true, consuming the press.
        return true;
    }
}
