/*
 * Turns a tap on an app card in a chat into an action, choosing the path by chatType and by
 * whether the message item is an app entry or a function entry. App entries open an enterprise app
 * (type 1) or a group app (type 2), but only when the current corp is authed; otherwise a notice
 * toast is shown. Function entries in types 1, 2, 6 and 7 go to dispatchSpecialMessage, which
 * opens a note, a merged message or a task editor from the URL item's selector ref. The eapp and
 * group app fields may be filled in on the first click and are then kept for later clicks on the
 * same listener.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.message.engine.AppInfoItem;
import com.baidu.hi.message.engine.AppInfoMessage;
import com.baidu.hi.message.engine.CardNode;
import com.baidu.hi.message.engine.FuncInfoItem;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

/**
 * 应用消息的点击处理类
 */
public class AppMessageClickListener implements View.OnClickListener {

    /**
     * Only an AppInfoItem or a FuncInfoItem leads to any action in onClick; any other subtype
     * makes the click do nothing.
     */
    private final AppInfoMessage msgItem;
    /**
     * Supplies the selector ref used by every launch path and the text logged on click, so it must
     * be non-null whenever a branch that reads it runs.
     */
    private UrlItem message;
    /**
     * Null means the group app is not known; onClick then builds one from the app item and stores
     * it here, so later clicks reuse it.
     */
    private GroupApp groupApp;
    /**
     * Null means the app is not known; onClick then builds a minimal entity and stores it here, so
     * later clicks see a non-null entity.
     */
    private EappEntity eappEntity;
    private final Context context;
    /**
     * Selects the handling branch; any value other than 1, 2, 6 or 7 makes every click a no-op.
     */
    private final int chatType;
    /**
     * Read only by dispatchSpecialMessage: it is passed to the note opener, and for function 2 its
     * message content is cast to CardNode to get a title.
     */
    private final ChatInformation chatInformation;

    public AppMessageClickListener(Context context, AppInfoMessage msgItem,
                                   UrlItem item, GroupApp app, EappEntity eappEntity,
                                   int chatType, ChatInformation chatInformation) {
        this.context = context;
        this.msgItem = msgItem;
        message = item;
        groupApp = app;
        this.eappEntity = eappEntity;
        this.chatType = chatType;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick(View v) {
        // Read once per click; app entries in types 1 and 2 need it to be true to launch anything,
        // while function entries ignore it.
        boolean isCorpAuthed = CorpLogic.getInstance().isCurrentCorpAuthed();
        // 1:itemEapp 2:itemGroupApp
        switch (chatType) {
            case 1:
                if (msgItem instanceof AppInfoItem) {
                    AppInfoItem appInfoItem = (AppInfoItem) msgItem;
                    LogUtil.d("ChatListItemAppMsgClickListener", "onclick eapp: " + message.toString());
                    if (isCorpAuthed) {
                        // With no known entity, one is built from the message's app id and name
                        // and launched through the URL item. The field keeps it, so the next click
                        // on this listener goes to the rank check below instead.
                        if (eappEntity == null) {
                            eappEntity = new EappEntity();
                            eappEntity.setAgentId((int) appInfoItem.getAppId());
                            eappEntity.setName(appInfoItem.getName());
                            EappLogic.getInstance().startEappFromUrlItem(context, message, eappEntity);
                        } else if (eappEntity.getAppRank() == 0) {
                            EappLogic.getInstance().startEappByType(context, message.getSelector().ref, eappEntity);
                        } else {
                            Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                    }
                } else if (msgItem instanceof FuncInfoItem) {
                        dispatchSpecialMessage((FuncInfoItem) msgItem);
                }
                break;
            case 2:
                if (msgItem instanceof AppInfoItem) {
                    AppInfoItem appInfoItem = (AppInfoItem) msgItem;
                    LogUtil.d("ChatListItemAppMsgClickListener", "onclick groupapp: " + message.toString());
                    if (isCorpAuthed) {
                        // A missing group app is built with status 1, so the status check just
                        // below always passes for it and the app starts.
                        if (groupApp == null) {
                            groupApp = new GroupApp();
                            groupApp.setAgent_id((int) appInfoItem.getAppId());
                            groupApp.setName(appInfoItem.getName());
                            groupApp.setStatus(1);
                        }
                        if (groupApp.getStatus() == 1) {
                            GroupAppLogic.getInstance().startGroupApp(context, message, groupApp);
                        } else {
                            Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                    }
                } else if (msgItem instanceof FuncInfoItem) {
                        dispatchSpecialMessage((FuncInfoItem) msgItem);
                }
                break;
            case 6:
                // In type 6 only function entries act; an app entry shows a compatibility failure
                // toast instead.
                if (msgItem instanceof FuncInfoItem) {
                        dispatchSpecialMessage((FuncInfoItem) msgItem);
                    } else if (msgItem instanceof AppInfoItem) {
                        CommonUtils.showToast(R.string.topic_compitable_failure);
                    }
                    break;
            case 7:
                // Type 7 ignores app entries entirely.
                if (msgItem instanceof FuncInfoItem) {
                        dispatchSpecialMessage((FuncInfoItem) msgItem);
                    }
                    break;
            default:
                break;
        }
    }

    /**
     * Maps function ids 1, 2 and 3 to their openers, each taking the URL item's selector ref; any
     * other id, or a null item, does nothing.
     */
    private void dispatchSpecialMessage(FuncInfoItem msgItem) {
        if(msgItem == null) return;
        if (msgItem.getFuncId() == 1) {
            NotesLogic.getInstance().openSharedNote(context, message.getSelector().ref, chatInformation);
        } else if (msgItem.getFuncId() == 2) {
            // Function 2 needs the chat's message content to be a CardNode; a missing title passes
            // null as the name to the merged-message opener.
            CardNode cardNode = (CardNode)chatInformation.getMessageContent();
            MergedMessageLogic.getInstance().openMergedMessageUrl(context, message.getSelector().ref, cardNode.getTitle() != null ? cardNode.getTitle().getContent() : null);
        } else if (msgItem.getFuncId() == 3) {
            OATaskLogic.getInstance().startTaskEditor(context, message.getSelector().ref);
        }
    }
}
