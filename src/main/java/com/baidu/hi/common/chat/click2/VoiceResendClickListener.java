/*
 * Resend handler for voice messages that rebuilds and stores the message before sending. onClick
 * checks that an audio object exists and, for sent status 6, that its local file is present, then
 * asks for confirmation. On confirm with a signed-in user, the message is removed from the adapter
 * and marked with status 5. It is then converted to a MessageChat with fresh time values, saved to
 * get a new id, re-added to the list view and resent by AudioLogic on a pool thread.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.DialogLogic.DialogCallback;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;

/**
 * 音频消息重发
 */
class VoiceResendClickListener extends BaseChatClickListener {
    /**
     * Taken from the list view once in the constructor, so every later click uses this adapter
     * instance.
     */
    final ChatMessageAdapter listAdapter;

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param listItem 自定义Item
     */
    VoiceResendClickListener(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
        this.listAdapter = listItem.getChatListView().getListAdapter();
    }

    @Override
    public void onClick(final View view) {
        view.setClickable(false);

        final AudioObject audioObject = chatInformation.getAudioObject();
        // Clickability is restored on each early return so the view is not left disabled.
        if (audioObject == null) {
            view.setClickable(true);
            return;
        }

        if (chatInformation.getSentStatus() == 6) {
            // The local path is rebuilt from the audio's md5 and type and written back before the
            // existence check. For example, md5 "abc" and type "amr" give AUDIO_PATH + "abc.amr".
            chatInformation.audioObject.localPath = Constant.AUDIO_PATH + audioObject.md5 + "." + audioObject.type;
            if (!(new File(chatInformation.audioObject.localPath)).exists()) {
                Toast.makeText(context, R.string.resent_fail_due_to_voice_file_not_existed, Toast.LENGTH_SHORT).show();
                view.setClickable(true);
                return;
            }
        }

        final String title = context.getResources().getString(R.string.resend);
        final String messgae = context.getResources().getString(R.string.resend_message);
        final String cancel = context.getResources().getString(R.string.resend_cancel);
        final String enter = context.getResources().getString(R.string.resend_enter);

        DialogLogic.getInstance().showTwoButtonDialog(title, messgae, cancel, enter, new DialogCallback() {

            @Override
            public boolean rightLogic() {
                // Without a current user, the confirm button does nothing.
                if (AccountUtil.getInstance().getNowUser() != null) {
                    // 隐藏重发按钮
                    view.setVisibility(View.GONE);
                    // 将该条消息从list中剔除
                    listAdapter.removeMessage(chatInformation);
                    listAdapter.notifyDataSetChanged();

                    // 更新消息显示状态
                    chatInformation.setSentStatus(5);

                    // Status 5 is persisted through updateSendState before the message is
                    // converted and saved again.
                    MessageLogic.getInstance().updateSendState(chatInformation);
                    // 重发消息
                    final MessageChat msgChat = listAdapter.toEntry(chatInformation);
                    // 更新消息时间为当前时间
                    final long nowTime = System.currentTimeMillis();
                    final long serverTime = ServerTimeLogic.getInstance().getServerTime();
                    // The sequence and key use server time, while the message time uses the device
                    // clock. The key is server time shifted left 20 bits, so 1000 becomes
                    // 1,048,576,000.
                    msgChat.setMsgSequence(String.valueOf(serverTime));
                    msgChat.setMsgTime(String.valueOf(nowTime));
                    msgChat.setMsgKeyOne(serverTime << 20);
                    // 保存该条消息至本地数据库，以更新msgid
                    long insert;

                    // Types 2 and 6 use their own save methods and every other type uses the
                    // generic one. The returned id is set on both the ChatInformation and the
                    // MessageChat.
                    switch (msgChat.getMsgType()) {
                        case 2:
                            insert = MessageLogic.getInstance().saveTextMessage(msgChat);
                            break;
                        case 6:
                            insert = MessageLogic.getInstance().saveVoiceMessage(msgChat);
                            break;
                        default:
                            insert = MessageLogic.getInstance().saveMessage(msgChat);
                            break;
                    }

                    chatInformation.setMsgId(insert);
                    chatInformation.setMsgCtime(String.valueOf(msgChat.getMsgSequence()));
                    chatInformation.setMsgKeyOne(msgChat.getMsgKeyOne());
                    chatInformation.setAccount(msgChat.getAccount());
                    msgChat.setMsgId(insert);

                    // The ChatInformation goes back into the list view after its removal, now
                    // carrying the new id, time and key.
                    listItem.getChatListView().setAddView(chatInformation);

                    // The audio resend runs on the shared thread pool, after the list and storage
                    // updates above.
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            AudioLogic.getInstance().resendAudio(msgChat, true);
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean leftLogic() {
                return true;
            }
        });

        view.setClickable(true);
    }
}
