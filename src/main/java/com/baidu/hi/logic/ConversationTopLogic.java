/*
 * Keeps the pinned ("top") state of conversations in the local conversation table in step with
 * server notifications and with the user's own pin toggles. Server messages arrive through
 * onResponse, and a notification's ChatTopInfo goes to notifyTopInfo, which writes it with
 * processTopInfo and then posts a UI event. A user toggle goes through addTopInBackground, whose
 * AsyncTask runs addTopIfAllowed off the main thread. That method enforces a limit of 50 pinned
 * conversations, feeds the new state through the same notify path, then sends it with syncTopTime.
 * Top times are stored shifted left by 20 bits.
 */
package com.baidu.hi.logic;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.SetVipCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.DefaultResponse;
import com.baidu.hi.bean.response.VipInfoResponse;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConversationTopLogic implements CommandReceiver {

    private static volatile ConversationTopLogic instance = null;

    private ConversationTopLogic() {

    }

    /**
     * Creates the instance lazily with double-checked locking; the volatile field lets other
     * threads see a fully built object.
     */
    public static ConversationTopLogic getInstance() {
        if (instance == null) {
            synchronized (ConversationTopLogic.class) {
                if (instance == null) {
                    instance = new ConversationTopLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Registers for both the SetVipCommand reply key and its notify key, so onResponse receives
     * both kinds of message.
     */
    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<String>();
        keys.add(SetVipCommand.getCommandKey());
        keys.add(SetVipCommand.getNotifyKey());
        return keys;
    }

    /**
     * Timeouts are ignored, so a timed-out request changes no local state.
     */
    @Override
    public void onTimeout(ProtocolCommand comm) {
    }

    @Override
    public void onResponse(BaseResponse resp, ProtocolCommand request) {

        // A DefaultResponse is only logged by its status code; nothing is undone on an error code,
        // because addTopIfAllowed has already written the change locally before sending.
        if (resp instanceof DefaultResponse) {
            DefaultResponse dr = (DefaultResponse) resp;
            switch (dr.code) {
                case 200:
                    LogUtil.I("MessageTopLogic", "user setvip success");
                    break;

                case 400:
                    LogUtil.I("MessageTopLogic", "user setvip protocol error");
                    break;

                case 401:
                    LogUtil.v("MessageTopLogic", "Jamie TopInfoConversationLogic onReceivedMessage 401");
                    break;
                case 402:
                    LogUtil.I("MessageTopLogic", "user setvip password error");
                    break;
                case 500:
                    LogUtil.I("MessageTopLogic", "user setvip server error");
                    break;

                default:
                    LogUtil.I("MessageTopLogic", "user setvip unknown error");
                    break;
            }
        } else if (resp instanceof VipInfoResponse) {
            //解析返回结果
            VipInfoResponse vipInfoRsp = (VipInfoResponse) resp;
            // A VipInfoResponse takes the same database-then-UI path as a local toggle.
            notifyTopInfo(vipInfoRsp.vipInfo);
        }
    }

    /**
     * The database is written first and event 131091 is posted afterwards with the same object, so
     * listeners that reload see the new state; the event is posted even when no database helper
     * exists.
     */
    void notifyTopInfo(ChatTopInfo vipInfo) {
        processTopInfo(vipInfo);

        UIEvent.getInstance().sendWithObject(131091, vipInfo);
    }

    /**
     * 更新数据库
     */
    public synchronized void processTopInfo(ChatTopInfo vipInfo) {
        //判断通知是群置顶,还是取消群置顶
        LogUtil.i("MessageTopLogic", "proccessTopInfoOperation::" + vipInfo.toString());

        // Only _id, is_top and top_timestamp are loaded into the builder; an id above -1 marks an
        // existing row, otherwise the branch below builds a new conversation.
        ConversationDBUtil dbUtil = ConversationDBUtil.getInstance();
        ConversationDbUtil conversationDbUtil = new ConversationDbUtil(new Conversation());
        if (dbUtil != null) {
            dbUtil.fillBuilderValue(vipInfo.getChatId(), vipInfo.getChatType(),
                    new String[]{"_id", "is_top", "top_timestamp"}, conversationDbUtil);
            //证明消息已经存在.之后修改db
            if (conversationDbUtil.getValue().getId() > -1) {
                LogUtil.d("MessageTopLogic",
                        "proccessTopInfoOperation::getConversation != null"
                                + conversationDbUtil.getValue().getLogSummary());
                //状态不相同,改db
                if (conversationDbUtil.getValue().getTop() != vipInfo.getTop()) {
                    conversationDbUtil.getValue().setTop(vipInfo.getTop());
                    //置顶时赋值timestamp
                    if (vipInfo.getTop() == 1) {
                        // A pin with no top time keeps the row's existing timestamp. Example: top
                        // time 3 is stored as 3 << 20 = 3145728.
                        if (vipInfo.getTopTime() > 0) {
                            conversationDbUtil.getValue().setTopTimestamp(vipInfo.getTopTime() << 20);
                        }

                        // Pinning also sets and writes the effective flag; unpinning leaves it
                        // untouched.
                        conversationDbUtil.getValue().setEffective(true);
                        conversationDbUtil.putEffective();
                    } else {
                        // Unpinning zeroes the timestamp before both columns are put into the
                        // builder.
                        conversationDbUtil.getValue().setTopTimestamp(0);
                    }
                    //修改is_top,top_timestamp
                    conversationDbUtil.putIsTop().putTopTimestamp();
                }
            } else {
                LogUtil.w("MessageTopLogic", "proccessTopInfoOperation::getConversation == null");
                // No row exists yet: chat types 1, 4 and 7 are keyed by the opposite user's id,
                // types 2 and 6 by gid, and any other type gets neither.
                if (vipInfo.getChatType() == 1 || vipInfo.getChatType() == 4
                        || vipInfo.getChatType() == 7) {
                    conversationDbUtil.getValue().setOppositeUid(vipInfo.getChatId());
                    conversationDbUtil.getValue().setOppositeDisplayName(vipInfo.getName());
                    conversationDbUtil.putOppositeUid().putOppositeDisplayName();
                } else if (vipInfo.getChatType() == 2) {
                    conversationDbUtil.getValue().setGid(vipInfo.getChatId());
                    conversationDbUtil.getValue().setGroupName(vipInfo.getName());
                    // A locally known group's display name overrides the name from the
                    // notification.
                    Group g = GroupLogic.getInstance().getGroup(vipInfo.getChatId());
                    if (g != null) {
                        conversationDbUtil.getValue().setGroupName(g.getDisplayName());
                    } else {
                        // For an unknown group, an empty name falls back to the generic group
                        // string, and quitGroup is called for that id.
                        if (TextUtils.isEmpty(conversationDbUtil.getValue().getGroupName())) {
                            String name = HiApplication.context.getResources().getString(R.string.group);
                            conversationDbUtil.getValue().setGroupName(name);
                        }

                        GroupLogic.getInstance().quitGroup(vipInfo.getChatId());
                    }
                    conversationDbUtil.putGid().putGroupName();

                }else if(vipInfo.getChatType() == 6){
                    conversationDbUtil.getValue().setGid(vipInfo.getChatId());
                    conversationDbUtil.getValue().setGroupName(vipInfo.getName());
                    // Topics follow the group pattern, but an unknown topic is fetched with
                    // requestTopic, passing the top time.
                    Topic t = TopicLogic.getInstance().getTopicFromDb(vipInfo.getChatId());
                    if(t!=null){
                        conversationDbUtil.getValue().setGroupName(t.getDisplayName());
                    }else{
                        if(TextUtils.isEmpty(conversationDbUtil.getValue().getGroupName())){
                            String name = HiApplication.context.getResources().getString(R.string.topic_default_name);
                            conversationDbUtil.getValue().setGroupName(name);
                        }
                        TopicLogic.getInstance().requestTopic(vipInfo.getChatId(), 0, vipInfo.getTopTime());
                    }
                    conversationDbUtil.putGid().putGroupName();

                }
                long topTimestamp;
                // 没有置顶时间时使用服务器时间
                if (vipInfo.getTopTime() > 0) {
                    topTimestamp = vipInfo.getTopTime() << 20;
                } else {
                    topTimestamp = ServerTimeLogic.getInstance().getServerTime() << 20;
                }
                conversationDbUtil.getValue().setType(vipInfo.getChatType());
                conversationDbUtil.getValue().setEffective(true);
                conversationDbUtil.getValue().setTop(vipInfo.getTop());
                conversationDbUtil.getValue().setTopTimestamp(topTimestamp);
                conversationDbUtil.getValue().setSentStatus(1);
                conversationDbUtil.getValue().setMsgKeyOne(topTimestamp);
                // A new row always writes type, effective, pin state, timestamp, sent status 1 and
                // msgKeyOne, even when the notification unpins.
                conversationDbUtil.putType().putEffective().putIsTop().putTopTimestamp()
                        .putSentStatus().putMsgKeyOne();

            }

            // One save serves both branches; when an existing row already had the same pin state,
            // no columns were put.
            dbUtil.saveBuilder(conversationDbUtil);
        }
    }

    /**
     * Sends the pin state to the server tagged "set_time"; chat id 1001 is never sent.
     */
    public void syncTopTime(ChatTopInfo vipinfo) {
        if (vipinfo.getChatId() == 1001L) {
            return;
        }

        // Divides the top time by 1000 in place, changing the caller's object; for example 2500
        // becomes 2 by integer division.
        vipinfo.setTopTime(vipinfo.getTopTime() / 1000);
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("set_time");
        NetManager.getInstance().sendWithFailRetry(new SetVipCommand(vipinfo), null, tags);
    }

    /**
     * 尝试切换置顶状态, 如果置顶会话已达到上限, 则不做处理
     * @param topInfo 要切换置顶状态的会话
     * @return 是否已执行切换; 返回false时UI要提示用户已经置顶的会话达到上限, 要求用户先取消一些置顶
     */
    boolean addTopIfAllowed(ChatTopInfo topInfo) {
        // Allowed when there is no database helper, fewer than 50 conversations are pinned, or top
        // is not 0, so unpinning always passes. Example: with 50 pinned and top 0 it returns false
        // and nothing changes.
        boolean added = false;
        final ConversationDBUtil dbUtil = ConversationDBUtil.getInstance();
        if (dbUtil == null || dbUtil.countTopConversations() < 50
                || topInfo.getTop() != 0) {
            // 如果想要取消置顶
            // 将top时间戳置为0, 扔到通知流程中
            // 通知到所有数据库, 包括自己添加的动作, 使其置顶信息能和其它端同步
            final ChatTopInfo localTopInfo = new ChatTopInfo();
            localTopInfo.setChatId(topInfo.getChatId());
            localTopInfo.setChatType(topInfo.getChatType());
            // Top 1 unpins with time 0; any other value pins with the current server time.
            if (topInfo.getTop() == 1) {
                localTopInfo.setTop(0);
                localTopInfo.setTopTime(0);
            } else {
                localTopInfo.setTop(1);
                localTopInfo.setTopTime(ServerTimeLogic.getInstance().getServerTime());
            }
            // Order matters: notifyTopInfo stores the undivided time shifted by 20 bits, and only
            // then does syncTopTime divide localTopInfo's time by 1000 for sending.
            notifyTopInfo(localTopInfo);
            getInstance().syncTopTime(localTopInfo);
            added = true;
        }
        return added;
    }

    /**
     * 在后台执行添加置顶动作
     * 超过上限时通过Toast提示用户
     */
    public void addTopInBackground(ChatTopInfo topInfo) {
        // A fresh task is made per call, so its status is pending and it starts on the shared
        // pool; the limit check and database work run off the main thread.
        final AddTopTask addTopTask = new AddTopTask(this, topInfo);
        if (addTopTask.getStatus() != AsyncTask.Status.RUNNING) {
            addTopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Holds the logic weakly; doInBackground returns false when it has been collected.
     */
    static class AddTopTask extends AsyncTask<Void, Integer, Boolean> {
        private final WeakReference<ConversationTopLogic> logicRef;
        private final ChatTopInfo topInfo;

        AddTopTask(ConversationTopLogic logic, ChatTopInfo topInfo) {
            logicRef = new WeakReference<ConversationTopLogic>(logic);
            this.topInfo = topInfo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean added = false;
            final ConversationTopLogic logic = logicRef.get();
            if (logic != null) {
                added = logic.addTopIfAllowed(topInfo);
            }
            return added;
        }

        @Override
        protected void onPostExecute(Boolean added) {
            // Runs on the main thread, where the toast can be shown.
            showLimitToast(added);
        }

        protected void showLimitToast(Boolean added) {
            // Any false result, including a collected logic, shows the pinned-limit message.
            if (!added) {
                Toast.makeText(HiApplication.context,
                        R.string.topinfo_conversation_beyond_upper_limit, Toast.LENGTH_LONG).show();
            }
        }
    }
}
