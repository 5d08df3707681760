/*
 * Maps a numeric menu action id from a chat message item to one ChatClickAction and runs it later.
 * A caller picks the create method that matches the extra data it holds (group app, Eapp, text,
 * list position or none), which stores the chosen action in clickAction and returns this, then
 * calls onClick. The specialised methods handle their own ids and fall back to createAction;
 * createAction hands unknown ids of audio messages back to createStringAction with a marker
 * argument that ends the chain. Ids 37 and 39 do their work during creation instead of on click.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.task.TaskListener;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.presenter.TaskCreateHelper;
import com.baidu.hi.task.views.v2.TaskDetailActivity;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.ActionToast;

/**
 * 所有点击事件的分发
 */
public class ClickDispatcher {

    /**
     * The action run by onClick. Each create call that matches an id overwrites it; calls that
     * match nothing, or whose case works immediately, leave the earlier value in place, so a
     * reused dispatcher can still hold a previous action.
     */
    private ChatClickAction clickAction;

    /**
     * 执行点击事件
     */
    public void onClick() {
        // Does nothing when no create call has stored an action.
        if (clickAction != null) {
            clickAction.onClick();
        }
    }

    /**
     * 创建团队号应用消息点击事件构造器
     *
     * @param actionID  按钮的ID
     * @param context   上下文
     * @param listItem  ChatListItem
     * @param groupApp  团队号应用
     * @return ClickDispatcher
     */
    public ClickDispatcher createGroupAppAction(int actionID, Context context, BaseChatItem listItem, GroupApp groupApp) {
        // Ids above 10000 are offset group app button ids: 10003, for example, builds a
        // GroupAppClickListener for button 3. Ids up to 10000 are handled as ordinary message
        // actions.
        if (actionID > 10000) {//最终执行的事件是actionID-10000
            clickAction = new GroupAppClickListener(context, groupApp, listItem.getChatInformation(), actionID - 10000);
        } else {
            return createAction(actionID, context, listItem);
        }
        return this;
    }

    /**
     * 创建Eapp消息点击事件构造器
     *
     * @param actionID  按钮的ID
     * @param context   上下文
     * @param listItem  ChatListItem
     * @param eappEntity  Eapp实体
     * @return ClickDispatcher
     */
    public ClickDispatcher createEappAction(int actionID, Context context, BaseChatItem listItem, EappEntity eappEntity) {
        // Any id above 50 forwards the message to the given Eapp; lower ids go through the
        // ordinary actions.
        if (actionID > 50) {
            clickAction = new EappForwardAction(context, listItem.getChatInformation(), eappEntity);
        } else {
            return createAction(actionID, context, listItem);
        }
        return this;
    }

    /**
     * 创建String点击事件构造器
     *
     * @param actionID  按钮的ID
     * @param context   上下文
     * @param listItem  ChatListItem
     * @param text   文本
     * @return ClickDispatcher
     */
    public ClickDispatcher createStringAction(int actionID, Context context, BaseChatItem listItem, String text, Object... args) {
        switch (actionID) {
            // Copies the text passed in rather than anything read from the message.
            case 1:
                //复制
                clickAction = new CopyTextAction(context, text);
                break;
            // 31 translates the text and 32 shows the original; the flag passed to TranslateAction
            // is true only for 32.
            case 31:
            case 32:
                //翻译, 32为显示原文
                clickAction = new TranslateAction(listItem, listItem.getChatInformation(), text, actionID == 32);
                break;
            // Id 37 sends the text as a new task at once, during this call, and stores no action,
            // so a later onClick runs whatever was stored before.
            case 37:
                //语音转发OA
                if (!NetworkUtil.isNetworkStateConnected()) {
                    Toast.makeText(context, R.string.alert_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The event is reported before the request is made, whether or not the task is
                    // created afterwards.
                    OATaskLogic.reportTodoEvent(1, 3);
                    // Both callbacks route their UI work through the top activity's runOnUiThread
                    // and skip it entirely when getTopActivity returns null.
                    TaskCreateHelper.sendNewTask(text, 0L, 0L, null, 3, new TaskListener() {
                        @Override
                        public void onTaskLoaded(final OATask task) {
                            final BaseBridgeActivity topActivity = BaseBridgeActivity.getTopActivity();
                            if (topActivity != null) {
                                topActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success an action toast offers to open the created
                                        // task; its click builds the detail intent from the task
                                        // given to this callback and reports a second event.
                                        ActionToast toast = new ActionToast();
                                        toast.showAction(topActivity, R.string.task_create_success,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = TaskDetailActivity.buildIntent(topActivity, task);
                                                        topActivity.startActivity(intent);

                                                        // 统计
                                                        OATaskLogic.reportTodoEvent(-1, 3);
                                                    }
                                                });
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(final String message) {
                            // On failure the callback's message is shown as a plain toast using
                            // the context passed to createStringAction.
                            final BaseBridgeActivity topActivity = BaseBridgeActivity.getTopActivity();
                            if (topActivity != null) {
                                topActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
                break;
            // Id 39 shares the text right away through ShareLogic and returns without storing an
            // action.
            case 39:
                ShareLogic.getInstance().sendText(context, text);
                return this;
            default:
                // A non-null first extra argument marks a call coming from createAction's default
                // case; stopping here instead of calling createAction again ends the recursion, so
                // such an unknown id leaves clickAction unchanged.
                if (args != null && args.length > 0 && args[0] != null) {
                    // 带附加参数时不再回退到普通事件
                } else {
                    return createAction(actionID, context, listItem);
                }
        }
        return this;
    }

    /**
     * 创建与位置相关的事件构造器
     *
     * @param actionID  按钮的ID
     * @param context   上下文
     * @param listItem  ChatListItem
     * @param position   位置
     * @return ClickDispatcher
     */
    public ClickDispatcher createPositionAction(int actionID, Context context, BaseChatItem listItem, int position) {
        switch (actionID) {
            // Id 6 needs the item's position, which SpecialMessageAction compares with the end of
            // the message list.
            case 6:
                clickAction = new SpecialMessageAction(listItem.getChatInformation(), listItem.getChatListView(), position);
                break;
            default:
                return createAction(actionID, context, listItem);
        }
        return this;
    }


    /**
     * 创建普通点击事件构造器
     *
     * @param actionID  按钮的ID
     * @param context   上下文
     * @param listItem  ChatListItem
     * @return ClickDispatcher
     */
    public ClickDispatcher createAction(int actionID, Context context, BaseChatItem listItem) {
        // With no list item nothing is stored, since every case below reads from it.
        if (listItem == null) {
            return this;
        }
        // Ids not listed here, such as 1, 6, 31, 32, 37 and 39, reach the default case.
        switch (actionID) {
            case 0:
                clickAction = new ForwardMessageAction(context, listItem.getChatInformation());
                break;
            case 2:
                clickAction = new CancelRecallClickListener(context, listItem.getChatInformation());
                break;
            case 3:
                clickAction = new ReplyClickListener(listItem.getChatListView(), listItem.getChatInformation());
                break;
            case 4:
                //仅发送界面事件
                clickAction = new EventTriggerAction();
                break;
            case 5:
                clickAction = new EventTriggerAltAction();
                break;
            case 7:
                clickAction = new FileShareClickListener(context, listItem.getChatInformation(), listItem.getChatListView());
                break;
            case 8:
                clickAction = new ShareFileDownloadAction(context, listItem.getChatInformation());
                break;
            case 9:
                clickAction = new SaveVideoClickListener(listItem.getChatInformation());
                break;
            case 10:
                clickAction = new ShareFileOpenAction(context, listItem.getChatInformation());
                break;
            case 11:
                clickAction = new ShareFileSaveAction(context, listItem.getChatInformation());
                break;
            case 12:
                clickAction = new FileDownloadClickListener(listItem.getChatInformation());
                break;
            case 21:
                clickAction = new DeleteMessageAction(context, listItem.getChatInformation());
                break;
            case 22:
                clickAction = new ShareFileForwardAction(context, listItem.getChatInformation());
                break;
            case 23:
                clickAction = new ReadMarkAction(listItem);
                break;
            case 24:
                clickAction = new AddCfaceAction(context, listItem.getChatInformation(), listItem.getChatListView());
                break;
            case 25:
                clickAction = new DownloadFileAction(context, listItem.getChatInformation());
                break;
            case 28:
                clickAction = new SaveFileAction(context, listItem.getChatInformation());
                break;
            case 29:
                clickAction = new ForwardSelectAction(context, listItem.getChatInformation());
                break;
            case 33:
                clickAction = new CopyAudioMd5Action(context, listItem.getChatInformation());
                break;
            case 34:
                clickAction = new SaveToNotesClickListener(context, listItem.getChatInformation());
                break;
            case 35:
                clickAction = new ForwardMergedMessageAction(context, listItem.getChatInformation());
                break;
            case 36:
                clickAction = new EditImageAction(context, listItem);
                break;
            default:
                // Unknown ids on an audio message are retried as text actions on the audio
                // object's text, so id 1 copies that text and 31 translates it; the extra true
                // argument stops createStringAction from falling back here again.
                ChatInformation chatInformation = listItem.getChatInformation();
                if (chatInformation != null && chatInformation.isAudioMsg() && chatInformation.getAudioObject() != null) {
                    createStringAction(actionID, context, listItem, chatInformation.getAudioObject().text, true);
                }
        }
        // Every path returns this, even when no case stored anything, so callers can chain
        // onClick.
        return this;
    }

}
