/*
 * Receives lucky money pushes and op-list query replies and passes them on. For the luckymoney
 * super command, onResponse sends pay, open and finish notifies to every registered
 * ChannelCallback. It handles paged op-list replies itself. One lazily built instance holds the
 * listener list, which starts with a LuckyMoneyMsgProcessor. It also holds the public pendingIds
 * list, and an op-list reply is acted on only if its seq was put there beforehand.
 */
package com.baidu.hi.luckymoney.channel;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.QueryOpListCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.QueryGetOpListResponse;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.luckymoney.channel.callback.ChannelCallback;
import com.baidu.hi.luckymoney.channel.notify.LuckyMoneyFinishNotifyResponse;
import com.baidu.hi.luckymoney.channel.notify.LuckyMoneyOpenNotifyResponse;
import com.baidu.hi.luckymoney.channel.notify.LuckyMoneyPayNotifyResponse;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyMsgProcessor;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 接受端
 */
public class ChannelPushDispatcher implements CommandReceiver {

    /** 待响应的请求序号 */
    public final List<Integer> pendingIds = new ArrayList<Integer>();
    /**
     * onResponse loops over a copy of this list, so a callback that adds or removes listeners does
     * not disturb the loop already running.
     */
    private final List<ChannelCallback> listeners = new ArrayList<ChannelCallback>();
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ChannelPushDispatcher INSTANCE;

    private ChannelPushDispatcher() {
        // A LuckyMoneyMsgProcessor is always registered, so pushes are processed even when no
        // outside code has subscribed.
        addListener(new LuckyMoneyMsgProcessor());
    }

    void addListener(ChannelCallback listener) {
        // Removing first keeps a callback from being registered twice. Adding an equal callback
        // again leaves one entry, moved to the end of the notify order.
        removeListener(listener);
        listeners.add(listener);
    }

    void removeListener(ChannelCallback listener) {
        listeners.remove(listener);
    }

    public static ChannelPushDispatcher getInstance() {
        if (INSTANCE == null) {
            synchronized (ChannelPushDispatcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ChannelPushDispatcher();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public List<String> getKeys() {
        // Three luckymoney notify keys plus the op-list query key, matching the branches handled
        // in onResponse.
        List<String> keys = new ArrayList<>();
        keys.add("luckymoney:pay_notify_new");
        keys.add("luckymoney:open_notify_new");
        keys.add("luckymoney:finish_notify");
        keys.add(QueryOpListCommand.getCommandKey());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {

    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        // Pushes are matched by super command first and then by response class. A luckymoney
        // response of any other class is dropped.
        if ("luckymoney".equals(response.superCommand)) {
            if (response instanceof LuckyMoneyPayNotifyResponse) {
                // 红包充值通知
                if (listeners.size() > 0) {
                    List<ChannelCallback> temp = null;
                    // The copy is taken under the class lock, so the loop below runs over a fixed
                    // snapshot. Every listener receives the same payload object.
                    synchronized (ChannelPushDispatcher.class) {
                        temp = new ArrayList<ChannelCallback>(listeners);
                    }
                    for (ChannelCallback listener : temp) {
                        // Listeners run in registration order on the thread that called
                        // onResponse. An exception from one stops the ones after it.
                        listener.onPayNotify(((LuckyMoneyPayNotifyResponse) response).getPayNotify());
                    }
                }
            } else if (response instanceof LuckyMoneyOpenNotifyResponse) {
                // 红包拆通知
                if (listeners.size() > 0) {
                    List<ChannelCallback> temp = null;
                    synchronized (ChannelPushDispatcher.class) {
                        temp = new ArrayList<ChannelCallback>(listeners);
                    }
                    for (ChannelCallback listener : temp) {
                        listener.onOpenNotify(((LuckyMoneyOpenNotifyResponse) response).getOpenNotify());
                    }
                }
            } else if (response instanceof LuckyMoneyFinishNotifyResponse) {
                // 点赞资金处理完成
                if (listeners.size() > 0) {
                    List<ChannelCallback> temp = null;
                    synchronized (ChannelPushDispatcher.class) {
                        temp = new ArrayList<ChannelCallback>(listeners);
                    }
                    for (ChannelCallback listener : temp) {
                        listener.onFinishNotify(((LuckyMoneyFinishNotifyResponse) response).getFinishNotify());
                    }
                }
            }
        } else if (response instanceof QueryGetOpListResponse) {
            final QueryGetOpListResponse queryGetOpListResponse = (QueryGetOpListResponse) response;
            // Only list type 100 is handled. A reply of another type is ignored and its seq stays
            // in pendingIds.
            if (queryGetOpListResponse.listType == 100) {
                final long datetimeId = queryGetOpListResponse.getLogId();
                LogUtil.i("LuckyMoneyChannelLogic", "getOpList::收到离线期间的抢红包请求: " + datetimeId);
                // The removal is also the check. A seq that was never added, or was already
                // removed by an earlier reply, makes remove return false and the reply is ignored.
                if (pendingIds.remove(queryGetOpListResponse.seq)) {
                    // Codes other than 200 and 210 do nothing beyond removing the seq, so paging
                    // stops without an update.
                    switch (queryGetOpListResponse.code) {
                        case 200:
                            // On 200 the ops are applied and the reply's timeStamp is saved to the
                            // user preference. The cache timestamp for this refresher is then set
                            // to the current server time, and the login log for datetimeId is
                            // closed.
                            LuckyMoneyLogic.getInstance().updateMsgByOpList(queryGetOpListResponse.luckyOpList);
                            LoginLogger.log(LoginLogger.LogTypeEnum.getLuckyMoneyList,
                                        queryGetOpListResponse.luckyOpList.size() + "[SIZE]");
                            PreferenceUtil.setUserLongForUser("lucky_money_notify_timestamp",
                                        queryGetOpListResponse.timeStamp); // 200去更新时间戳
                            CacheManager.getInstance().updateTimestamp(14,
                                        LuckyMoneyLogic.getInstance().getOpListRefresher(datetimeId),
                                        ServerTimeLogic.getInstance().getServerTime());
                            LoginLogger.log(LoginLogger.LogTypeEnum.getLuckyMoneyList, "[END]end " + datetimeId);
                            LoginLogger.luckyMoneyListEnded = true;
                            LoginLogger.endLogin(datetimeId);
                            break;
                        case 210: // 做逻辑处理，继续请求
                            LuckyMoneyLogic.getInstance().updateMsgByOpList(queryGetOpListResponse.luckyOpList);
                            LoginLogger.log(LoginLogger.LogTypeEnum.getLuckyMoneyList,
                                        queryGetOpListResponse.luckyOpList.size() + "[SIZE]");
                            // On 210 the partial list is applied and the next request starts at
                            // nextStart with the same datetimeId, so a later 200 closes the same
                            // log entry. For example, nextStart 50 leads to requestOpList(50,
                            // datetimeId).
                            int start = queryGetOpListResponse.nextStart;
                            LuckyMoneyLogic.getInstance().requestOpList(start, datetimeId);
                            break;
                    }
                }
            }
        }
    }
}
