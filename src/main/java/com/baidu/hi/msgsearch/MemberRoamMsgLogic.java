/*
 * Requests pages of roamed chat messages from the core and turns the replies into UI events.
 * sendRoamRequest records each request's seq in a shared pending list; onResponse handles only
 * diff responses whose seq it can remove from that list, so each of its own replies is consumed
 * once. A non-200 code and an empty page each post their own event; otherwise a pool task converts
 * the messages into entities and posts them as a bundle, adding the next-page cursor when the
 * result is 210. getKeys registers the class for the batch diff command key.
 */
package com.baidu.hi.msgsearch;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.BatchGetDiffMsgsCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MessagesGetDiffResponse;
import com.baidu.hi.common.message.MsgGetDiffRequest;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * member roam msg logic.
 */
public class MemberRoamMsgLogic implements CommandReceiver {
    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile MemberRoamMsgLogic instance;
    /**
     * Static and synchronized because seqs are added on the caller's thread and removed on the
     * response thread.
     */
    private static final List<Integer> pendingSeqIds = Collections.synchronizedList(new ArrayList<Integer>());

    public static MemberRoamMsgLogic getInstance() {
        if (instance == null) {
            synchronized (MemberRoamMsgLogic.class) {
                if (instance == null) {
                    instance = new MemberRoamMsgLogic();
                }
            }
        }

        return instance;
    }

    void sendRoamRequest(long giId, int chatType, long operater, long msgId2, long baseId) {
        // Asks for one page of at most 15 messages. msgId2 and baseId are the cursor the page
        // continues from.
        // The seq is kept before the request goes out: the core answers on its own thread.
        MsgGetDiffRequest request = new MsgGetDiffRequest(giId, chatType, operater, 1, 0L, 0L, msgId2, baseId, 15);
        pendingSeqIds.add(request.getCommand().seq);
        request.send();
    }

    @Override
    public void onResponse(BaseResponse baseCommand, ProtocolCommand receipt) {
        if (baseCommand instanceof MessagesGetDiffResponse) {
            // remove returns false for seqs this class did not send, so responses to other
            // requests under the same key are ignored.
            if (pendingSeqIds.remove(baseCommand.seq)) {
                final MessagesGetDiffResponse diffResponse = (MessagesGetDiffResponse) baseCommand;
                // Any code other than 200 posts the failure event and nothing else.
                if (diffResponse.code != 200) {
                    UIEvent.getInstance().send(66816);
                    return;
                }

                LogUtil.d("MemberRoamMsgLogic", "size: " + diffResponse.messages.size());
                // An empty page posts its own event and skips building a bundle.
                if (diffResponse.messages.isEmpty()) {
                    UIEvent.getInstance().send(66049);
                    return;
                }

                // Conversion runs on a pool thread; diffResponse is final so the task can capture
                // it.
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        List<MessageChat> messageList = NotificationLogic.getInstance().buildContactSummaries(diffResponse.messages);
                        List<MemberRoamEntity> messages = new ArrayList<>();
                        for (MessageChat message : messageList) {
                            MemberRoamEntity entity = new MemberRoamEntity();
                            // Html.fromHtml turns the display markup into plain text for the row.
                            entity.setContent(String.valueOf(Html.fromHtml(message.getDisplayMsg())));
                            // The message sequence must parse as a long; it is formatted as a
                            // yyyy-MM-dd day and stored in the entity's name field.
                            entity.setName(DateUtils.formatWithThreadLocalFormat(Long.parseLong(message.getMsgSequence()), "yyyy-MM-dd"));
                            entity.setMsgId2(message.getsMsgId2());
                            entity.setBaseMsgId(message.getMsgKeyOne());
                            messages.add(entity);
                        }

                        Bundle bundle = new Bundle();
                        // The cast holds because messages is an ArrayList whose entities go into a
                        // parcelable list.
                        bundle.putParcelableArrayList("search_member_roam_msg_list", (ArrayList<? extends Parcelable>) messages);
                        if (diffResponse.result == 210) { // 后续还有数据
                            // The next base id and msgId2 are the cursor for the following page,
                            // in the same roles as the msgId2 and baseId arguments of
                            // sendRoamRequest.
                            bundle.putLong("roam_msg_next_basemsgid", diffResponse.nextBaseMsgId);
                            bundle.putLong("roam_msg_next_msgid2", diffResponse.nextMsgId2);
                            UIEvent.getInstance().sendBundle(66064, bundle);
                        } else {
                            UIEvent.getInstance().sendBundle(66048, bundle);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
    }

    @Override
    public List<String> getKeys() {
        // Only the batch diff command key is registered, so onResponse sees only those replies.
        List<String> list = new ArrayList<>();
        list.add(BatchGetDiffMsgsCommand.commandKey());
        return list;
    }
}
