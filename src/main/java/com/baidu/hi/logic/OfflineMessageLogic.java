/*
 * Fetches messages that arrived while the client was offline, through two chains of paged requests
 * whose replies come back through onResponse. The first chain sends QueryOfflineMsgCommand and
 * feeds each 210 reply's lastTime and lastId into the next request. On 200 it tells
 * ConversationLogic and CacheManager that the fetch is done. The second chain sends
 * QueryMsgListCommand from a start point derived from stored keys, follows nextMid on 210 and
 * forwards corp events to CorpLogic. The constructor registers the single instance with the
 * network response router, so it receives replies for the keys listed in getKeys.
 */
package com.baidu.hi.logic;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.QueryMsgListCommand;
import com.baidu.hi.bean.command.QueryOfflineMsgCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.CorpEventResponse;
import com.baidu.hi.bean.response.OfflineMsgResponse;
import com.baidu.hi.bean.response.MessageSyncResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.EAppEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class OfflineMessageLogic implements CommandReceiver {

    private static volatile OfflineMessageLogic instance = null;

    /**
     * Double-checked locking on the volatile field creates one instance, so the constructor
     * registers the receiver with the router a single time.
     */
    public static OfflineMessageLogic getInstance() {
        if (instance == null) {
            synchronized (OfflineMessageLogic.class) {
                if (instance == null) {
                    instance = new OfflineMessageLogic();
                }
            }
        }
        return instance;
    }

    private OfflineMessageLogic() {
        NetManager.getInstance().getResponseRouter().register(this);
    }

    /**
     * Gate for requestOfflineMessage: compareAndSet lets one call through, and the gate then stays
     * closed until setOfflineAllowed(true) reopens it.
     */
    private final AtomicBoolean offlineAllowed = new AtomicBoolean(true);

    void setOfflineAllowed(boolean enabled) {
        offlineAllowed.set(enabled);
    }

    /**
     * A single listener is reused; obtainLogIdCallback rewrites its logId on each call instead of
     * creating a new one.
     */
    private LogIdCallback logIdCallback;

    /**
     * 请求离线消息
     * 1.当db完全无缓存的情况下，请求所有离线消息;
     * if(isNeedRequest) {@link #sendOfflineCommand(String, String, long)}
     * 2.db中之前有缓存的情况下，直接回调Logic的当前阶段获取离线消息完成;
     */
    void requestOfflineMessages(long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getOffLineMessage, "[START]" + "start get offline msg" + " " + logId);
        // needRefreshCache receives the listener and reports whether a refresh is needed; when it
        // returns false, the fetch is reported finished at once. When it returns true, nothing
        // else happens here, and the listener's refresh, once invoked, sends the first request.
        if (!CacheManager.getInstance().needRefreshCache(10, obtainLogIdCallback(logId), ServerTimeLogic.getInstance().getServerTime())) {
            LoginLogger.log(LoginLogger.LogTypeEnum.getOffLineMessage, "[END]" + "get_offline_msg end (no db)" + " " + logId);
            ConversationLogic.getInstance().onOfflineMsgsReceived(logId);
        }
    }

    /**
     * Because one listener object is shared, a later call replaces the logId that an earlier,
     * still pending refresh would use.
     */
    private LogIdCallback obtainLogIdCallback(long logId) {
        if (logIdCallback == null) {
            logIdCallback = new LogIdCallback();
        }
        logIdCallback.setLogId(logId);
        return logIdCallback;
    }

    class LogIdCallback implements RefreshListener {
        private long logId;

        void setLogId(long logId) {
            this.logId = logId;
        }

        @Override
        public void refresh() {
            // The first request uses "0" for both lastTime and lastId; later pages take these
            // values from the 210 reply.
            sendOfflineCommand("0", "0", logId);
        }
    }

    void sendOfflineCommand(String lastTime, String lastId, long logId) {
        final ProtocolCommand command = new QueryOfflineMsgCommand(AccountUtil.getInstance().getImid(), lastTime, lastId);
        // handleOfflineResponse reads the logId back from the response and passes it to each
        // follow-up request and to the completion calls.
        command.setLogId(logId);
        NetManager.getInstance().send(command);
    }

    /**
     * 请求离线消息
     */
    void requestOfflineMessage() {
        // Atomically closes the gate, so repeated or concurrent calls return here; nothing in this
        // class except setOfflineAllowed reopens it.
        boolean canSend = offlineAllowed.compareAndSet(true, false);
        if (!canSend) {
            return;
        }
        XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getOfflineMsg, "begin get offline msg");
        long maxNotifyKey = MessageDBUtil.getInstance().getMaxNotifyKey();
        long maxReadSbmi = PublicAccountDBUtil.getInstance().findMaxMsgReadSbmi();
        maxNotifyKey = maxNotifyKey > maxReadSbmi ? maxNotifyKey : maxReadSbmi;
        long serverTimestamp = PreferenceUtil.getServerTimestamp();
        // The start value is one more than the largest of the stored notify key, the highest read
        // sbmi and the stored server timestamp. With 500, 700 and 600 it is 701, passed as endMid
        // with beginMid null, type 1, page 1 and 10 per page.
        long begin = (maxNotifyKey > serverTimestamp ? maxNotifyKey : serverTimestamp) + 1L;
        sendGetOfflineCommand(1, null, begin, 1, 10);
    }

    /**
     * 请求离线消息
     */
    private void sendGetOfflineCommand(int type, Long beginMid, Long endMid, int page, int maxCountPerPage) {
        // Nothing is sent when either the device or the client connection is down. No retry is
        // scheduled, and the requestOfflineMessage gate stays closed.
        if (!NetworkUtil.isConnected() || !NetManager.getInstance().isConnected()) {
            // 没有网络时不请求
            return;
        }

        QueryMsgListCommand command = new QueryMsgListCommand(AccountUtil.getInstance().getImid(), type,
                beginMid, endMid, page, maxCountPerPage);
        NetManager.getInstance().send(command);
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(QueryOfflineMsgCommand.getCommandKey());// 普通拉取离线消息
        keys.add(QueryMsgListCommand.getCommandKey());// eapp拉取离线消息
        return keys;
    }

    /**
     * Timeouts are ignored, so no follow-up request is sent for them.
     */
    @Override
    public void onTimeout(ProtocolCommand paramCommand) {

    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        // Dispatches by response type; responses of any other type are ignored.
        if (response instanceof OfflineMsgResponse) {
            // 处理离线消息
            handleOfflineResponse(response);
        } else if (response instanceof MessageSyncResponse) {
            // 处理离线消息
            handleEappResponse(response);
        }
    }

    /**
     * 处理离线消息
     */
    private void handleOfflineResponse(BaseResponse response) {
        // 此处，在非正常情况下，提前返回
        if (response == null || response.code == -1 || response.code == 400 || response.code == 500) {
            return;
        }
        OfflineMsgResponse res = (OfflineMsgResponse) response;
        // The messages of every accepted page, including the last, are passed on before the status
        // code decides what comes next.
        if (res.messages != null && res.messages.size() > 0) {
            LoginLogger.log(LoginLogger.LogTypeEnum.getOffLineMessage, res.messages.size() + "[SIZE]");
            // 处理消息列表
            NotificationLogic.getInstance().receiveMessages(res.messages, true);
        }

        long logId = res.getLogId();

        switch (res.code) {
            // 200 is the last page: ConversationLogic is told, the timestamp for the same cache
            // key 10 used in requestOfflineMessages is updated with the server time, and a UI
            // event is sent.
            case 200:// 离线消息完成
                // [success log] login log
                LoginLogger.log(LoginLogger.LogTypeEnum.getOffLineMessage, "[END]get_offline_msg end" + " " + logId);
                ConversationLogic.getInstance().onOfflineMsgsReceived(logId);
                CacheManager.getInstance().updateTimestamp(10,
                        obtainLogIdCallback(logId), ServerTimeLogic.getInstance().getServerTime());
                UIEvent.getInstance().send(393217);
                // 此处离线消息收取完成，发送事件，用来表示，消息收取完成。
                break;
            case 210:// 还有离线消息，继续收取
                // The reply's lastTime and lastId become the cursor of the next request, which
                // keeps the same logId.
                sendOfflineCommand(res.lastTime, res.lastId, logId);
                break;
            // Any other code ends the chain without notifying ConversationLogic or updating the
            // cache timestamp.
            default:
                break;
        }
    }

    /**
     * 处理离线消息
     */
    private void handleEappResponse(BaseResponse response) {
        // 此处，在非正常情况下，提前返回
        if (response.code == 400 || response.code == 500) {
            return;
        }
        MessageSyncResponse res = (MessageSyncResponse) response;
        List<ChatMessage> messages = res.getMessages();
        if (messages != null && messages.size() > 0) {
            NotificationLogic.getInstance().receiveMessages(messages, true);
        }
        List<CorpEventResponse> events = res.getEvents();
        if (events != null && events.size() > 0) {
            // Each corp event goes to processEvents in its own one-element list, one call per
            // event, in reply order.
            for (CorpEventResponse event : events) {
                List<EAppEvent> evetList = new ArrayList<>();
                evetList.add(event.getCorpEvent());
                CorpLogic.getInstance().processEvents(evetList);
            }
        }

        switch (res.code) {
            case 200:// expand离线消息完成
                // 200 ends the second chain by marking XPLoginlogger's public step done and
                // reporting its log.
                XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getOfflineMsg, "end (no db)");
                XPLoginlogger.publicDone = true;
                XPLoginlogger.reportAndClear("xploginlog");
                break;
            case 210:// 还有离线消息，继续收取
                // The next page starts from the reply's nextMid, with the same type, page and page
                // size as the first request.
                sendGetOfflineCommand(1, null, res.getNextMid(), 1, 10);
                break;
            default:
                break;
        }
    }

}
