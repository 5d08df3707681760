/*
 * Sends, opens, likes, relays and queries red packets through the channel client, and turns the
 * results into events posted on the application bus. Each request method builds an event, wraps it
 * in a channel callback, and calls the client with the login cookie value from getBduss and an
 * application context. The callback fills that event from the response and posts it. The singleton
 * also turns open and finish notifications into system chat messages. It checks the message
 * databases for duplicates and raises UI events, with notifyMsg and notifyItem as shared scratch
 * state under the instance lock.
 */
package com.baidu.hi.luckymoney.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.QueryOpListCommand;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.luckymoney.channel.ChannelPushDispatcher;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelClient;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.callback.FinishLikeCallback;
import com.baidu.hi.luckymoney.channel.callback.LikeCallback;
import com.baidu.hi.luckymoney.channel.callback.PaymentListener;
import com.baidu.hi.luckymoney.channel.callback.QueryCertificationCallback;
import com.baidu.hi.luckymoney.channel.callback.QueryDetailCallback;
import com.baidu.hi.luckymoney.channel.callback.QueryListCallback;
import com.baidu.hi.luckymoney.channel.callback.RealOpenCallback;
import com.baidu.hi.luckymoney.channel.callback.RelayCallback;
import com.baidu.hi.luckymoney.channel.callback.TryOpenCallback;
import com.baidu.hi.luckymoney.channel.model.CertificationResult;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_QUERY_LIST_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_SOURCE_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_TRY_OPEN_RESULT;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.ListItem;
import com.baidu.hi.luckymoney.channel.model.LmLikeStatus;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenDetail;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenItem;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenLikeExtension;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.QueryParser;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LuckyMoneyLogic {

    /**
     * Receives the outcome of queryCertification. onResult runs on the main thread and is only
     * called when the returned code marks the user as not yet authenticated.
     */
    public static interface CertificationResultListener {
        public void onResult(CertificationResultEvent event);
    };
    /**
     * Gate read by the tryOpenLuckyMoney callbacks before posting. It is a plain field shared by
     * every caller of the singleton, and tryOpenLuckyMoney itself sets it back to true.
     */
    boolean eventEnabled = true;
    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference
     * before the constructor has finished on another thread.
     */
    private static volatile LuckyMoneyLogic instance = null;
    /**
     * Created lazily by getOpListRefresher and then reused, so the cache manager always gets the
     * same listener object.
     */
    private OpListRefresher opListRefresher;
    /**
     * Last system message built by createNewNotifyMsg or createFinishNotifyMsg. It is only written
     * inside those synchronized methods.
     */
    private MessageChat notifyMsg = null;
    /**
     * Chat list entry built from notifyMsg. It is reassigned on every notification that passes the
     * duplicate check.
     */
    private ChatInformation notifyItem = null;

    private LuckyMoneyLogic() {
    }

    /**
     * The first null test avoids taking the lock once the instance exists. The second test, inside
     * the lock, stops two threads that both saw null from each creating an instance.
     */
    public static LuckyMoneyLogic getInstance() {
        if (instance == null) {
            synchronized (LuckyMoneyLogic.class) {
                if (instance == null) {
                    instance = new LuckyMoneyLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Restores posting of try-open results after disableEvents.
     */
    public void enableEvents() {
        this.eventEnabled = true;
    }

    /**
     * Suppresses posting of try-open results. It only helps when called after tryOpenLuckyMoney
     * has started, because that method sets the flag back to true before sending.
     */
    public void disableEvents() {
        this.eventEnabled = false;
    }

    /**
     * Single-packet form of sendLuckyMoneyWithCount, with count fixed at 1.
     */
    public void sendLuckyMoney(int chatType, long chatId, LM_PACKET_TYPE moneyType, float money, String getterNames,
                               String luckyMsg) {
        sendLuckyMoneyWithCount(chatType, chatId, moneyType, 1, money, getterNames, luckyMsg);
    }

    public void sendLuckyMoneyWithCount(int chatType, long chatId, LM_PACKET_TYPE moneyType, int count, float money,
            String getterNames, String luckyMsg) {
        LogUtil.i("LuckyMoneyLogic", "sendLuckyMoney");
        // Converts yuan to whole fen by adding half a fen and truncating. For example, 2.5 becomes
        // 250.5 and then 250, and 0.996 becomes 100.1 and then 100. Values are assumed
        // non-negative, since truncation goes toward zero.
        int moneyFen = (int) (money * 100 + 0.5f);
        LM_CHAT_TYPE chatE = null;
        // Maps the app's chat type codes 1, 2 and 6 to DOUBLE, GROUP and TOPIC. Any other code
        // leaves chatE null.
        switch (chatType) {
            case 1:
                chatE = LM_CHAT_TYPE.DOUBLE;
                break;
            case 2:
                chatE = LM_CHAT_TYPE.GROUP;
                break;
            case 6:
                chatE = LM_CHAT_TYPE.TOPIC;
                break;
            default:
                break;
        }
        // Unknown chat types and a null packet type return with no request and no event, so the
        // caller receives no failure callback in either case.
        if (chatE == null) {
            return;
        }
        if (moneyType == null) {
            return;
        }
        // One event instance is shared by the three progress callbacks below, so its create-order,
        // pay-finished and success flags build up across successive posts of the same object.
        final LuckyMoneyCreateEvent event = new LuckyMoneyCreateEvent();
        PaymentListener listener = new PaymentListener() {
            @Override
            public void onFail(int id, LM_CHANNEL_CODE channelCode, String errorMsg) {
                // The client auth-fail code is routed to handleLoginRemoved before the failure
                // event is built. Every other code goes straight to the event.
                switch (channelCode) {
                    case RESULT_CLIENT_AUTH_FAIL:
                        handleLoginRemoved();
                        break;
                    default:
                        break;
                }
                // A failure posts a fresh event rather than the shared one, so it carries none of
                // the progress flags already set.
                LuckyMoneyCreateEvent ev = new LuckyMoneyCreateEvent();
                ev.setResponseCode(channelCode.getCode());
                ev.setSuccess(false);
                ev.setErrorMsg(errorMsg);
                HiApplication.getInstance().postBusEvent(ev);
            }

            @Override
            public void onSuccess(int id, String moneyId, LM_MONEY_STATUS status) {
                // Posted last in a normal flow, so subscribers can see createOrderSuccess and
                // payFinished already set on the same object.
                event.setSuccess(true);
                HiApplication.getInstance().postBusEvent(event);
            }

            @Override
            public void onCreateOrderSuccess(int id, String moneyId) {
                event.setCreateOrderSuccess(true);
                HiApplication.getInstance().postBusEvent(event);
            }

            @Override
            public void onPayFinished(int id, String moneyId) {
                event.setPayFinished(true);
                HiApplication.getInstance().postBusEvent(event);
            }

        };

        // The user type sent to the channel depends only on whether the current corp is the
        // official one.
        LM_USER_TYPE userType = CorpLogic.getInstance().isOfficialCorp() ? LM_USER_TYPE.BAIDU_EMPLOYEE : LM_USER_TYPE
                .OTHER;
        // Amounts go to the channel in fen. The source is always BAIDU_HI, and the context comes
        // from the application rather than any activity.
        LuckyMoneyChannelClient.getInstance().sendPacket(AccountUtil.getInstance().getUid(), chatE, chatId, moneyType,
                count, moneyFen, getterNames, LM_SOURCE_TYPE.BAIDU_HI, userType, luckyMsg, getBduss(), getContext(),
                listener);
    }

    /**
     * Checks a received packet's state before opening it. The event is filled from the chat
     * message entity up front and completed by the callback with the channel code.
     */
    public void tryOpenLuckyMoney(String bduss, int chatType, long chatId, long imid, ChatMessageEntity entity) {
        final LuckyMoneyTryOpenEvent event = new LuckyMoneyTryOpenEvent();
        event.setBaiduId(bduss);
        event.setFromChatType(chatType);
        event.setFromChatId(chatId);
        event.setSenderUid(entity.senderUid);
        // The current user counts as the sender when their imid equals the entity's sender uid. In
        // that case their own account name and avatar are shown.
        event.setSender(AccountUtil.getInstance().getImid() == entity.senderUid);
        if (event.isSender()) {
            UserAccount now = AccountUtil.getInstance().getNowUser();
            event.setDisplayName(now.getDisplayName());
            event.setHeaderMd5(now.head);
        } else {
            // For someone else's packet, the name and avatar start from the message entity. A
            // local contact's non-empty name or avatar replaces each one separately.
            event.setHeaderMd5(entity.senderHeaderMd5);
            event.setDisplayName(entity.senderName);
            Friend f = ContactManager.getInstance().getContactById(entity.senderUid);
            if (f != null) {
                final String dispName = f.getDisplayName();
                if (!TextUtils.isEmpty(dispName)) {
                    event.setDisplayName(dispName);
                }
                if (!TextUtils.isEmpty(f.getHeaderMd5())) {
                    event.setHeaderMd5(f.getHeaderMd5());
                }
            }

        }
        // Packet id, type, text and source are copied from the message so the subscriber can go on
        // to open the packet without reading the message again.
        event.setMoneyId(entity.id);
        event.setMoneyType(entity.type);
        event.setMessage(entity.message);
        event.setSource(String.valueOf(entity.source));
        // Both callbacks post the same pre-filled event. They differ only in the success flag and
        // the channel code they record.
        TryOpenCallback callback = new TryOpenCallback() {

            @Override
            public void onFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg) {
                switch (channelCode) {
                    case RESULT_CLIENT_AUTH_FAIL:
                        handleLoginRemoved();
                        break;
                    default:
                        break;
                }
                LogUtil.i("LuckyMoneyLogic", "channelCode: " + channelCode);
                event.setSuccess(false);
                event.setResponseCode(channelCode.getCode());
                // Posting is skipped while events are disabled, but the event is still updated,
                // because the failure flag and code are set above.
                if (eventEnabled) {
                    HiApplication.getInstance().postBusEvent(event);
                }
            }

            @Override
            public void onTryOpenSuccess(int transactionID, LM_CHANNEL_CODE channelCode) {
                LogUtil.i("LuckyMoneyLogic", "channelCode: " + channelCode);
                event.setSuccess(true);
                event.setResponseCode(channelCode.getCode());
                if (eventEnabled) {
                    HiApplication.getInstance().postBusEvent(event);
                }
            }

        };
        // The gate is reset here on every call, so a disableEvents call made before this method
        // has no effect on this request.
        eventEnabled = true;
        // The numeric entity type is converted with LM_PACKET_TYPE.parse before the query. The id
        // and cookie value identify the packet and the user.
        LuckyMoneyChannelClient.getInstance().queryPacket(entity.id,
                LM_PACKET_TYPE.parse(entity.type), getBduss(),
                getContext(), callback);
    }

    /**
     * Opens a packet and returns the channel transaction id. The id lets a subscriber match the
     * later LuckyMoneyOpenEvent, which carries the same transaction id.
     */
    public int openLuckyMoney(String moneyId, String getterNames) {
        RealOpenCallback callback = new RealOpenCallback() {
            @Override
            public void onFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg) {
                switch (channelCode) {
                    case RESULT_CLIENT_AUTH_FAIL:
                        handleLoginRemoved();
                        break;
                    default:
                        break;
                }
                // Each failure path creates its own event stamped with the transaction id, so
                // subscribers tell concurrent opens apart by that id.
                LuckyMoneyOpenEvent event = new LuckyMoneyOpenEvent();
                event.setTransactionID(transactionID);
                event.setSuccess(false);
                event.setResponseCode(channelCode.getCode());
                event.setErrorMsg(errorMsg);
                HiApplication.getInstance().postBusEvent(event);

            }

            // Failure from an unverified account. It also carries service type and sp number,
            // which goToRNAuth accepts to start real-name authentication.
            @Override
            public void onUnAuthFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg,
                    String service_type, String sp_no) {
                switch (channelCode) {
                    case RESULT_CLIENT_AUTH_FAIL:
                        handleLoginRemoved();
                        break;
                    default:
                        break;
                }
                LuckyMoneyOpenEvent event = new LuckyMoneyOpenEvent();
                event.setTransactionID(transactionID);
                event.setSuccess(false);
                event.setResponseCode(channelCode.getCode());
                event.setErrorMsg(errorMsg);
                event.setServiceType(service_type);
                event.setSpNo(sp_no);
                HiApplication.getInstance().postBusEvent(event);
            }

            // Builds the full result view from the packet detail, the current user's share in
            // openedFen, and the list of people who opened it.
            @Override
            public void onOpenSuccess(int transactionID, int openedFen, boolean existMoreItems, LM_MONEY_STATUS status,
                    LuckyMoneyOpenDetail detail, boolean getterContainerMe, List<LuckyMoneyOpenItem> items) {
                LuckyMoneyOpenEvent event = new LuckyMoneyOpenEvent();
                event.setTransactionID(transactionID);
                event.setSuccess(true);
                event.setSenderUid(detail.senderUid);
                event.setDisplayName(detail.senderLid);
                event.setChatType(detail.chatType.getCode());
                // Counts an open statistic by chat type. Topic packets are reported under the
                // group counter.
                switch (detail.chatType) {
                case DOUBLE:
                    StatEventReportUtil.reportDoubleOpen();
                    break;
                case GROUP:
                    StatEventReportUtil.reportGroupOpen();
                    break;
                case TOPIC:
                    StatEventReportUtil.reportGroupOpen();
                    break;
                default:
                    break;
                }
                event.setChatId(detail.chatId);
                // The sender branch uses the current account's profile. Otherwise the detail's
                // sender lid and header are used, each replaced by a non-empty local contact
                // value.
                event.setSender(AccountUtil.getInstance().getImid() == detail.senderUid);
                if (event.isSender()) {
                    UserAccount now = AccountUtil.getInstance().getNowUser();
                    event.setDisplayName(now.getDisplayName());
                    event.setHeaderMd5(now.head);
                } else {
                    event.setDisplayName(detail.senderLid);
                    event.setHeaderMd5(detail.senderHeader);
                    Friend f = ContactManager.getInstance().getContactById(detail.senderUid);
                    if (f != null) {
                        final String dispName = f.getDisplayName();
                        if (!TextUtils.isEmpty(dispName)) {
                            event.setDisplayName(dispName);
                        }
                        if (!TextUtils.isEmpty(f.getHeaderMd5())) {
                            event.setHeaderMd5(f.getHeaderMd5());
                        }
                    }
                }

                // Totals are derived from detail counters. With totalCount 10 and remainCount 3, 7
                // packets are shown opened. With totalMoney 1000 and remainMoney 250, 750 fen is
                // formatted as 7.50, using the default locale's decimal separator.
                event.setSendTotalMoneyNum(detail.totalCount);
                event.setSendTotalMoney(String.format(Locale.getDefault(), "%.2f", (float)detail.totalMoney / 100f));
                event.setOpenedTotalMoneyNum(detail.totalCount - detail.remainCount);
                int openedTotalFen = detail.totalMoney - detail.remainMoney;
                event.setOpenedTotalMoney(String.format(Locale.getDefault(), "%.2f", (float)openedTotalFen / 100f));
                event.setOverDuration(detail.liveTime);
                // Money status maps EXPIRED to 4, UNFINISHED to 2 and FINISHED to 3. Any other
                // status leaves the event's status unset.
                if (status == LM_MONEY_STATUS.EXPIRED) {
                    event.setStatus(4);
                } else if (status == LM_MONEY_STATUS.UNFINISHED) {
                    event.setStatus(2);
                } else if (status == LM_MONEY_STATUS.FINISHED) {
                    event.setStatus(3);
                }
                // The array has exactly one entry per open item, in the order the channel returned
                // them.
                LuckyMoneyDetailsItem[] details = new LuckyMoneyDetailsItem[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    LuckyMoneyDetailsItem item = new LuckyMoneyDetailsItem();
                    LuckyMoneyOpenItem oItem = items.get(i);
                    item.setUid(oItem.uid);
                    // An item is flagged through setExpired when its uid equals the current user's
                    // imid. Such an item gets the user's own name and avatar instead of a contact
                    // lookup.
                    item.setExpired(AccountUtil.getInstance().getImid() == oItem.uid);
                    if (item.isExpired()) {
                        UserAccount now = AccountUtil.getInstance().getNowUser();
                        item.setDisplayName(now.getDisplayName());
                        item.setHeaderMd5(now.head);
                    } else {
                        // For other users, the contact found by uid supplies avatar and name.
                        // Without a contact only the lid is set, and the avatar stays empty.
                        Friend f = ContactManager.getInstance().getContactByUid(oItem.uid);
                        if (f != null) {
                            item.setHeaderMd5(f.headerMd5);
                            item.setDisplayName(f.getDisplayName());
                        } else {
                            item.setDisplayName(oItem.lid);
                        }
                    }
                    item.setAmount(oItem.openTime);
                    // Each opener's share is formatted from fen with two decimals, so 88 fen
                    // becomes 0.88.
                    item.setGetMoney(String.format(Locale.getDefault(), "%.2f", (float)oItem.money / 100f));
                    item.setBest(oItem.best);
                    details[i] = item;
                }
                event.setDetailItems(details);
                event.setWord(detail.moneyMsg);
                event.setMoneyId(detail.moneyId);
                // openedFen from the callback is the amount formatted for getMoney. For example,
                // 520 fen becomes 5.20.
                event.setGetMoney(String.format(Locale.getDefault(), "%.2f", (float)openedFen / 100f));
                HiApplication.getInstance().postBusEvent(event);
            }

        };

        LM_USER_TYPE userType = CorpLogic.getInstance().isOfficialCorp() ? LM_USER_TYPE.BAIDU_EMPLOYEE : LM_USER_TYPE
                .OTHER;
        // Requests a real open with result SUCCESS and returns the transaction id the client
        // assigns.
        return LuckyMoneyChannelClient.getInstance().tryOpenPacket(LM_TRY_OPEN_RESULT.SUCCESS, userType, moneyId,
                getterNames, getBduss(), getContext(), callback);
    }

    /**
     * Opens a like packet from within a chat. The chat type and id of the origin go both into the
     * event and into the request.
     */
    public int tryLikeLuckyMoney(String moneyId, String getterNames, int fromType, long fromId,
            String msg) {
        // A single event is captured by all three callbacks, so the origin chat set here survives
        // into whichever result is posted.
        final LuckyMoneyLikeEvent event = new LuckyMoneyLikeEvent();
        event.setFromChatType(fromType);
        event.setFromChatId(fromId);
        LikeCallback callback = new LikeCallback() {

            @Override
            public void onFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg) {
                switch (channelCode) {
                    case RESULT_CLIENT_AUTH_FAIL:
                        handleLoginRemoved();
                        break;
                    default:
                        break;
                }
                event.setTransactionID(transactionID);
                event.setSuccess(false);
                event.setResponseCode(channelCode.getCode());
                event.setErrorMsg(errorMsg);
                HiApplication.getInstance().postBusEvent(event);
            }

            @Override
            public void onUnAuthFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg,
                    String service_type, String sp_no) {
                switch (channelCode) {
                    case RESULT_CLIENT_AUTH_FAIL:
                        handleLoginRemoved();
                        break;
                    default:
                        break;
                }
                event.setTransactionID(transactionID);
                event.setSuccess(false);
                event.setResponseCode(channelCode.getCode());
                event.setErrorMsg(errorMsg);
                event.setServiceType(service_type);
                event.setSpNo(sp_no);
                HiApplication.getInstance().postBusEvent(event);
            }

            // Like opens carry the like extension and like status in addition to everything the
            // plain open reports.
            @Override
            public void onLikeSuccess(int transactionID, int openedFen, LM_MONEY_STATUS status,
                    LuckyMoneyOpenDetail detail, LuckyMoneyOpenLikeExtension likeExt, boolean getterContainerMe,
                    LmLikeStatus likeStatus, List<LuckyMoneyOpenItem> items) {
                event.setTransactionID(transactionID);
                event.setSuccess(true);
                event.setSenderUid(detail.senderUid);
                event.setDisplayName(detail.senderLid);
                event.setMessage(detail.moneyMsg);
                event.setChatType(detail.chatType.getCode());
                switch (detail.chatType) {
                case DOUBLE:
                    StatEventReportUtil.reportDoubleOpen();
                    break;
                case GROUP:
                    StatEventReportUtil.reportGroupOpen();
                    break;
                case TOPIC:
                    StatEventReportUtil.reportGroupOpen();
                    break;
                default:
                    break;
                }
                event.setChatId(detail.chatId);
                event.setSender(AccountUtil.getInstance().getImid() == detail.senderUid);
                if (event.isSender()) {
                    UserAccount now = AccountUtil.getInstance().getNowUser();
                    event.setDisplayName(now.getDisplayName());
                    event.setHeaderMd5(now.head);
                } else {
                    event.setDisplayName(detail.senderLid);
                    event.setHeaderMd5(detail.senderHeader);
                    Friend f = ContactManager.getInstance().getContactById(detail.senderUid);
                    if (f != null) {
                        final String dispName = f.getDisplayName();
                        if (!TextUtils.isEmpty(dispName)) {
                            event.setDisplayName(dispName);
                        }
                        if (!TextUtils.isEmpty(f.getHeaderMd5())) {
                            event.setHeaderMd5(f.getHeaderMd5());
                        }
                    }

                }
                // Like activity, whether more likes are allowed, and the like count come straight
                // from the extension.
                event.setLikeActive(likeExt.isLikeActive());
                event.setCanLikeMore(likeExt.isLikeMore());
                event.setLikeCount(likeExt.getLikeCount());
                event.setExistMoreItems(getterContainerMe);
                event.setCreateTime(detail.createTime);
                event.setExpireTime(detail.expireTime);
                event.setSendTotalMoneyNum(detail.totalCount);
                event.setSendTotalMoney(String.format(Locale.getDefault(), "%.2f", (float)detail.totalMoney / 100f));
                event.setOpenedTotalMoneyNum(detail.totalCount - detail.remainCount);
                int openedTotalFen = detail.totalMoney - detail.remainMoney;
                event.setOpenedTotalMoney(String.format(Locale.getDefault(), "%.2f", (float)openedTotalFen / 100f));
                event.setOverDuration(detail.liveTime);
                event.setRemainNum(detail.remainCount);
                // Same money status mapping as the other handlers: 4 expired, 2 unfinished, 3
                // finished, unset otherwise.
                if (status == LM_MONEY_STATUS.EXPIRED) {
                    event.setStatus(4);
                } else if (status == LM_MONEY_STATUS.UNFINISHED) {
                    event.setStatus(2);
                } else if (status == LM_MONEY_STATUS.FINISHED) {
                    event.setStatus(3);
                }
                // Like status is mapped to 1 through 5 in the order unfinished, finished, success,
                // exploding, exploded. Any other value leaves it unset.
                if (likeStatus == LmLikeStatus.LIKE_UNFINISHED) {
                    event.setLikeStatus(1);
                } else if (likeStatus == LmLikeStatus.LIKE_FINISHED) {
                    event.setLikeStatus(2);
                } else if (likeStatus == LmLikeStatus.LIKE_SUCCESS) {
                    event.setLikeStatus(3);
                } else if (likeStatus == LmLikeStatus.LIKE_EXPLODING) {
                    event.setLikeStatus(4);
                } else if (likeStatus == LmLikeStatus.LIKE_EXPLODED) {
                    event.setLikeStatus(5);
                }
                LuckyMoneyDetailsItem[] details = new LuckyMoneyDetailsItem[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    LuckyMoneyDetailsItem item = new LuckyMoneyDetailsItem();
                    LuckyMoneyOpenItem oItem = items.get(i);
                    item.setUid(oItem.uid);
                    item.setExpired(AccountUtil.getInstance().getImid() == oItem.uid);
                    if (item.isExpired()) {
                        UserAccount now = AccountUtil.getInstance().getNowUser();
                        item.setDisplayName(now.getDisplayName());
                        item.setHeaderMd5(now.head);
                    } else {
                        Friend f = ContactManager.getInstance().getContactByUid(oItem.uid);
                        if (f != null) {
                            item.setHeaderMd5(f.headerMd5);
                            item.setDisplayName(f.getDisplayName());
                        } else {
                            item.setDisplayName(oItem.lid);
                        }
                    }
                    item.setAmount(oItem.openTime);
                    item.setGetMoney(String.format(Locale.getDefault(), "%.2f", (float)oItem.money / 100f));
                    item.setBest(oItem.best);
                    // Every item here is given type 3, the same code requestDetails uses for LIKE
                    // packets. Each item also copies the packet status already mapped above, so
                    // setStatus must run before this loop.
                    item.setType(3);
                    item.setStatus(event.getStatus());
                    details[i] = item;
                }
                event.setDetailItems(details);
                event.setMoneyId(detail.moneyId);
                event.setGetMoney(String.format(Locale.getDefault(), "%.2f", (float)openedFen / 100f));
                HiApplication.getInstance().postBusEvent(event);
            }
        };
        LM_USER_TYPE userType = CorpLogic.getInstance().isOfficialCorp() ? LM_USER_TYPE.BAIDU_EMPLOYEE : LM_USER_TYPE
                .OTHER;
        // The integer origin type is converted with LM_CHAT_TYPE.parse, while fromId is passed
        // unchanged as the chat id.
        LM_CHAT_TYPE chatType = LM_CHAT_TYPE.parse(fromType);
        return LuckyMoneyChannelClient.getInstance().tryOpenInChat(LM_TRY_OPEN_RESULT.SUCCESS, userType, moneyId,
                getterNames, chatType, fromId, msg, getBduss(), getContext(), callback);
    }

    /**
     * Ends a like packet and returns the transaction id used in the posted LuckyMoneyFinishEvent.
     */
    public int finishLuckyMoney(String moneyId) {
        FinishLikeCallback callback = new FinishLikeCallback() {
            // This failure path neither routes auth failures to handleLoginRemoved nor records the
            // error message. It carries only the code and the transaction id.
            @Override
            public void onFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg) {
                LogUtil.I("LuckyMoneyLogic", "onFail: " + transactionID);
                LuckyMoneyFinishEvent event = new LuckyMoneyFinishEvent();
                event.setTransactionID(transactionID);
                event.setSuccess(false);
                event.setResponseCode(channelCode.getCode());
                HiApplication.getInstance().postBusEvent(event);
            }

            @Override
            public void onFinishSuccess(int transactionID, LM_CHANNEL_CODE channelCode) {

                LogUtil.I("LuckyMoneyLogic", "onFinishSuccess: " + transactionID);
                LuckyMoneyFinishEvent event = new LuckyMoneyFinishEvent();
                event.setTransactionID(transactionID);
                event.setSuccess(true);
                HiApplication.getInstance().postBusEvent(event);
            }
        };
        int transactionID = LuckyMoneyChannelClient.getInstance().finishLike(moneyId, getBduss(),
                getContext(), callback);
        return transactionID;
    }

    /**
     * Shares a packet from one chat to another. A start event is posted at once, then the same
     * object is updated and posted again from the callback.
     */
    public int relayLuckyMoney(String moneyId, String getterNames, LM_CHAT_TYPE fromType, long fromId,
            LM_CHAT_TYPE targetType, long targetId, Context activity) {
        final LuckyMoneyRelayEvent event = new LuckyMoneyRelayEvent();
        event.setStartRelay(true);
        // Reverse mapping from chat enum to the app codes 1, 2 and 6. Both type arguments must be
        // non-null, because a switch on a null enum throws NullPointerException.
        switch (fromType) {
            case DOUBLE:
                event.setFromType(1);
                break;
            case GROUP:
                event.setFromType(2);
                break;
            case TOPIC:
                event.setFromType(6);
                break;
            default:
                break;
        }
        event.setFromId(fromId);
        switch (targetType) {
            case DOUBLE:
                event.setTargetType(1);
                break;
            case GROUP:
                event.setTargetType(2);
                break;
            case TOPIC:
                event.setTargetType(6);
                break;
            default:
                break;
        }
        event.setTargetId(targetId);
        // The first post has startRelay true and no result, so subscribers can show progress
        // before the channel replies.
        HiApplication.getInstance().postBusEvent(event);

        RelayCallback callback = new RelayCallback() {

            @Override
            public void onFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg) {
                // Clearing startRelay lets subscribers that received the same object earlier tell
                // the final post apart from the start post.
                event.setStartRelay(false);
                event.setTransactionID(transactionID);
                event.setSuccess(false);
                event.setResponseCode(channelCode.getCode());
                event.setErrorMsg(errorMsg);
                // An expired-like code also marks the packet status as 4, the same value used for
                // EXPIRED money status elsewhere.
                if (channelCode == LM_CHANNEL_CODE.RESULT_LIKE_EXPIRED) {
                    event.setStatus(4);
                }
                HiApplication.getInstance().postBusEvent(event);
            }

            // On success, only like flags and the two mapped statuses are recorded. Counts and
            // amounts are not part of a relay result.
            @Override
            public void onRelaySuccess(int transactionID, LuckyMoneyOpenLikeExtension likeExt, LM_MONEY_STATUS status,
                    LmLikeStatus likeStatus) {
                event.setStartRelay(false);
                event.setTransactionID(transactionID);
                event.setSuccess(true);
                event.setLikeActive(likeExt.isLikeActive());
                event.setCanLikeMore(likeExt.isLikeMore());
                if (status == LM_MONEY_STATUS.EXPIRED) {
                    event.setStatus(4);
                } else if (status == LM_MONEY_STATUS.UNFINISHED) {
                    event.setStatus(2);
                } else if (status == LM_MONEY_STATUS.FINISHED) {
                    event.setStatus(3);
                }
                if (likeStatus == LmLikeStatus.LIKE_UNFINISHED) {
                    event.setLikeStatus(1);
                } else if (likeStatus == LmLikeStatus.LIKE_FINISHED) {
                    event.setLikeStatus(2);
                } else if (likeStatus == LmLikeStatus.LIKE_SUCCESS) {
                    event.setLikeStatus(3);
                } else if (likeStatus == LmLikeStatus.LIKE_EXPLODING) {
                    event.setLikeStatus(4);
                } else if (likeStatus == LmLikeStatus.LIKE_EXPLODED) {
                    event.setLikeStatus(5);
                }
                HiApplication.getInstance().postBusEvent(event);
            }

        };

        LM_USER_TYPE userType = CorpLogic.getInstance().isOfficialCorp() ? LM_USER_TYPE.BAIDU_EMPLOYEE : LM_USER_TYPE
                .OTHER;
        // Unlike the other requests, this one passes the caller's context instead of the
        // application context.
        return LuckyMoneyChannelClient.getInstance().shareMoney(userType, moneyId, getterNames, fromType, fromId,
                targetType, targetId, getBduss(), activity, callback);
    }

    /**
     * Defaults to the first page, with both cursors at 0 and a page size of 100.
     */
    public int requestDetailList(int fromType, long fromId, String moneyId) {
        return requestDetails(fromType, fromId, moneyId, 0L, 0L, 100);
    }

    /**
     * Queries by packet id alone. The origin chat type and id are both 0.
     */
    public int requestDetailListByKey(String moneyId) {
        return requestDetails(0, 0L, moneyId, 0L, 0L, 100);
    }

    /**
     * First page, like requestDetailList, but with a caller-chosen page size.
     */
    public int requestDetailListPage(int fromType, long fromId, String moneyId, int pageSize) {
        return requestDetails(fromType, fromId, moneyId, 0L, 0L, pageSize);
    }

    /**
     * minMoneyId and minOpenedId are passed to the channel as paging cursors. Zero for both, as in
     * the wrappers above, starts from the beginning.
     */
    public int requestDetails(int fromType, long fromId, String moneyId, long minMoneyId, long minOpenedId,
            int pageSize) {
        final LuckyMoneyDetailsEvent event = new LuckyMoneyDetailsEvent();
        event.setFromChatType(fromType);
        event.setFromChatId(fromId);
        QueryDetailCallback callback = new QueryDetailCallback() {
            @Override
            public void onFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg) {

                switch (channelCode) {
                    case RESULT_CLIENT_AUTH_FAIL:
                        handleLoginRemoved();
                        break;
                    default:
                        break;
                }
                event.setTransactionID(transactionID);
                event.setSuccess(false);
                event.setResponseCode(channelCode.getCode());
                HiApplication.getInstance().postBusEvent(event);
            }

            @Override
            public void onDetailSuccess(int transactionID, int openedFen, LM_MONEY_STATUS status,
                    LuckyMoneyOpenDetail detail, LuckyMoneyOpenLikeExtension likeExt, boolean getterContainerMe,
                    LmLikeStatus likeStatus, List<LuckyMoneyOpenItem> items) {
                // The detail handler records both the sender uid and whether the current user is
                // that sender. Name and avatar follow the same precedence as in the open handlers.
                event.setTransactionID(transactionID);
                event.setChatType(detail.chatType.getCode());
                event.setChatId(detail.chatId);
                event.setSender(AccountUtil.getInstance().getImid() == detail.senderUid);
                event.setSuccess(true);
                event.setUid(detail.senderUid);
                event.setDisplayName(detail.senderLid);
                if (event.isSender()) {
                    UserAccount now = AccountUtil.getInstance().getNowUser();
                    event.setDisplayName(now.getDisplayName());
                    event.setHeaderMd5(now.head);
                } else {
                    event.setDisplayName(detail.senderLid);
                    event.setHeaderMd5(detail.senderHeader);
                    Friend f = ContactManager.getInstance().getContactById(detail.senderUid);
                    if (f != null) {
                        final String dispName = f.getDisplayName();
                        if (!TextUtils.isEmpty(dispName)) {
                            event.setDisplayName(dispName);
                        }
                        if (!TextUtils.isEmpty(f.getHeaderMd5())) {
                            event.setHeaderMd5(f.getHeaderMd5());
                        }
                    }

                }
                event.setMoneyId(detail.moneyId);
                event.setMessage(detail.moneyMsg);
                // Packet type maps NORMAL to 1, RANDOM to 2 and LIKE to 3. The per-item loop below
                // copies this value into every item.
                if (detail.packetType == LM_PACKET_TYPE.NORMAL) {
                    event.setMoneyType(1);
                } else if (detail.packetType == LM_PACKET_TYPE.RANDOM) {
                    event.setMoneyType(2);
                } else if (detail.packetType == LM_PACKET_TYPE.LIKE) {
                    event.setMoneyType(3);
                }
                event.setSendTotalMoneyNum(detail.totalCount);
                event.setSendTotalMoney(String.format(Locale.getDefault(), "%.2f", (float)detail.totalMoney / 100f));
                event.setOpenedTotalMoneyNum(detail.totalCount - detail.remainCount);
                int openedTotalFen = detail.totalMoney - detail.remainMoney;
                event.setOpenedTotalMoney(String.format(Locale.getDefault(), "%.2f", (float)openedTotalFen / 100f));
                event.setOverDuration(detail.liveTime);
                event.setRemainNum(detail.remainCount);
                if (status == LM_MONEY_STATUS.EXPIRED) {
                    event.setStatus(4);
                } else if (status == LM_MONEY_STATUS.UNFINISHED) {
                    event.setStatus(2);
                } else if (status == LM_MONEY_STATUS.FINISHED) {
                    event.setStatus(3);
                }
                if (likeStatus == LmLikeStatus.LIKE_UNFINISHED) {
                    event.setLikeStatus(1);
                } else if (likeStatus == LmLikeStatus.LIKE_FINISHED) {
                    event.setLikeStatus(2);
                } else if (likeStatus == LmLikeStatus.LIKE_SUCCESS) {
                    event.setLikeStatus(3);
                } else if (likeStatus == LmLikeStatus.LIKE_EXPLODING) {
                    event.setLikeStatus(4);
                } else if (likeStatus == LmLikeStatus.LIKE_EXPLODED) {
                    event.setLikeStatus(5);
                }
                // The like extension is optional here. Without it, like money values, flags and
                // count keep their defaults, and getterContainerMe is decided by openedFen further
                // down.
                if (likeExt != null) {
                    event.setLikeMoneys(likeExt.getLikeMoneys());
                    event.setLikeActive(likeExt.isLikeActive());
                    event.setCanLikeMore(likeExt.isLikeMore());
                    event.setLikeCount(likeExt.getLikeCount());
                    // The current user counts as a getter when the like count is positive. For
                    // example, a count of 2 sets true and 0 leaves false.
                    event.setGetterContainerMe(likeExt.getLikeCount() > 0);
                }
                event.setCreateTime(detail.createTime);
                event.setExpireTime(detail.expireTime);
                event.setExistMoreItems(getterContainerMe);
                LuckyMoneyDetailsItem[] details = new LuckyMoneyDetailsItem[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    LuckyMoneyDetailsItem item = new LuckyMoneyDetailsItem();
                    LuckyMoneyOpenItem oItem = items.get(i);
                    item.setUid(oItem.uid);
                    item.setExpired(AccountUtil.getInstance().getImid() == oItem.uid);
                    if (item.isExpired()) {
                        UserAccount now = AccountUtil.getInstance().getNowUser();
                        item.setDisplayName(now.getDisplayName());
                        item.setHeaderMd5(now.head);
                    } else {
                        Friend f = ContactManager.getInstance().getContactByUid(oItem.uid);
                        if (f != null) {
                            item.setHeaderMd5(f.headerMd5);
                            item.setDisplayName(f.getDisplayName());
                        } else {
                            item.setDisplayName(oItem.lid);
                        }
                    }
                    item.setAmount(oItem.openTime);
                    item.setGetMoney(String.format(Locale.getDefault(), "%.2f", (float)oItem.money / 100f));
                    item.setBest(oItem.best);
                    // Items take the packet's mapped type and status, so both must be set on the
                    // event before this loop runs.
                    item.setType(event.getMoneyType());
                    item.setStatus(event.getStatus());
                    details[i] = item;
                }
                event.setOpenedMoney(String.format(Locale.getDefault(), "%.2f", (float)openedFen / 100f));
                // If the like count did not already mark the user as a getter, a positive
                // openedFen does. For example, 0 fen with no likes leaves it false.
                if (!event.isGetterContainerMe()) {
                    event.setGetterContainerMe(openedFen > 0);
                }
                event.setDetailItems(details);
                HiApplication.getInstance().postBusEvent(event);
                // Detail views are counted as double chat for DOUBLE and as group for every other
                // chat type, topic included.
                if (detail.chatType == LM_CHAT_TYPE.DOUBLE) {
                    StatEventReportUtil.reportDoubleDetail();
                } else {
                    StatEventReportUtil.reportGroupDetail();
                }
            }
        };
        // Returns the client's transaction id. The event above carries the same id once the
        // callback runs.
        return LuckyMoneyChannelClient.getInstance().queryDetail(moneyId, minMoneyId, minOpenedId, pageSize,
                getBduss(), getContext(), callback);
    }

    /**
     * Queries the sent or received history. Note the client's argument order: page number, then
     * sub-page number, then page size.
     */
    public int queryLuckyMoneyList(final LM_QUERY_LIST_TYPE queryType, int pageNo, int pageSize, int subPageNo) {
        LogUtil.i("LuckyMoneyLogic", "queryType: " + queryType.getCode() + "pangeno: " + pageNo + " pagesize: "
                + pageSize);
        QueryListCallback callback = new QueryListCallback() {

            @Override
            public void onFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg) {
                switch (channelCode) {
                    case RESULT_CLIENT_AUTH_FAIL:
                        handleLoginRemoved();
                        break;
                    default:
                        break;
                }
                // Only the SENT and RECEIVED query types produce an event. Any other type fails or
                // succeeds without posting anything.
                LuckyMoneyEvent event = null;
                if (queryType == LM_QUERY_LIST_TYPE.SENT) {
                    event = new AllLuckyMoneySendedEvent();
                    event.setSuccess(false);
                    event.setResponseCode(channelCode.getCode());
                } else if (queryType == LM_QUERY_LIST_TYPE.RECEIVED) {
                    event = new AllLuckyMoneyGettedEvent();
                    event.setSuccess(false);
                    event.setResponseCode(channelCode.getCode());
                }
                if (event != null) {
                    event.setTransactionID(transactionID);
                    HiApplication.getInstance().postBusEvent(event);
                }
            }

            @Override
            public void onListSuccess(int transactionID, int allNum, int totalNum, int totalFen, List<ListItem> items) {
                // Success is routed by the query type captured in the closure, so each type gets
                // its own event class.
                if (queryType == LM_QUERY_LIST_TYPE.SENT) {
                    postSentListEvent(transactionID, allNum, totalNum, totalFen, items);
                } else if (queryType == LM_QUERY_LIST_TYPE.RECEIVED) {
                    postGettedListEvent(transactionID, allNum, totalNum, totalFen, items);
                }
            }
        };
        return LuckyMoneyChannelClient.getInstance().queryPacketList(queryType, pageNo, subPageNo, pageSize,
                getBduss(), getContext(), callback);
    }

    /**
     * Builds the sent-history event from the list totals and items, converting channel enums to
     * the app's integer codes.
     */
    void postSentListEvent(int transactionID, int sendedNum, int luckyNum, int sendedFen, List<ListItem> items) {
        AllLuckyMoneySendedEvent event = new AllLuckyMoneySendedEvent();
        event.setTransactionID(transactionID);
        event.setSuccess(true);
        event.setAllSendedNum(sendedNum);
        // The total sent in fen is formatted to two decimals, so 12345 becomes 123.45 in a locale
        // that uses a dot.
        event.setAllSendedMoney(String.format(Locale.getDefault(), "%.2f", (float)sendedFen / 100f));
        List<AllSendedLuckyMoneyItem> sendedItems = new ArrayList<AllSendedLuckyMoneyItem>();
        for (ListItem sItem : items) {
            AllSendedLuckyMoneyItem item = new AllSendedLuckyMoneyItem();
            // These switches have no default branch. An unlisted enum value leaves the field at
            // its default, and a null value throws NullPointerException.
            switch (sItem.chatType) {
                case DOUBLE:
                    item.setChatType(1);
                    break;
                case GROUP:
                    item.setChatType(2);
                    break;
                case TOPIC:
                    item.setChatType(6);
                    break;
            }
            item.setChatId(sItem.chatId);
            // The from-chat fields are filled from the same chatType and chatId as the chat
            // fields, so sent items show identical origin and target.
            switch (sItem.chatType) {
                case DOUBLE:
                    item.setFromChatType(1);
                    break;
                case GROUP:
                    item.setFromChatType(2);
                    break;
                case TOPIC:
                    item.setFromChatType(6);
                    break;
            }
            item.setFromChatId(sItem.chatId);
            switch (sItem.packetType) {
                case NORMAL:
                    item.setType(1);
                    break;
                case RANDOM:
                    item.setType(2);
                    break;
                case LIKE:
                    item.setType(3);
                    break;
            }
            item.setTimestamp(sItem.optTime);
            item.setMoneyId(sItem.moneyId);
            item.setMsg(String.format(Locale.getDefault(), "%.2f", (float)sItem.money / 100f));
            switch (sItem.moneyStatus) {
                case UNPAID:
                    item.setMoney(1);
                    break;
                case UNFINISHED:
                    item.setMoney(2);
                    break;
                case FINISHED:
                    item.setMoney(3);
                    break;
                case EXPIRED:
                    item.setMoney(4);
                    break;
            }
            sendedItems.add(item);
        }
        event.setSendedLuckyMoneyItems(sendedItems);
        HiApplication.getInstance().postBusEvent(event);
    }

    /**
     * Builds the received-history event. Unlike the sent list, it resolves the sender's display
     * name and avatar for each item.
     */
    void postGettedListEvent(int transactionID, int gettedNum, int luckyNum, int gettedFen, List<ListItem> items) {
        AllLuckyMoneyGettedEvent event = new AllLuckyMoneyGettedEvent();
        event.setTransactionID(transactionID);
        event.setSuccess(true);
        event.setAllGettedMoneyNum(gettedNum);
        event.setAllLuckyNum(luckyNum);
        event.setAllGettedMoney(String.format(Locale.getDefault(), "%.2f", (float)gettedFen / 100f));
        List<AllGettedLuckyMoneyItem> gettedItems = new ArrayList<AllGettedLuckyMoneyItem>();
        for (ListItem gItem : items) {
            AllGettedLuckyMoneyItem item = new AllGettedLuckyMoneyItem();
            item.setUid(gItem.senderUid);
            switch (gItem.chatType) {
                case DOUBLE:
                    item.setChatType(1);
                    break;
                case GROUP:
                    item.setChatType(2);
                    break;
                case TOPIC:
                    item.setChatType(6);
                    break;
            }
            item.setChatId(gItem.chatId);
            // Origin uses the item's own fromType and fromId, which can differ from the chat the
            // packet sits in.
            switch (gItem.fromType) {
                case DOUBLE:
                    item.setFromChatType(1);
                    break;
                case GROUP:
                    item.setFromChatType(2);
                    break;
                case TOPIC:
                    item.setFromChatType(6);
                    break;
            }
            item.setFromChatId(gItem.fromId);
            // Items the current user sent use the account's profile. Otherwise a contact's avatar
            // and name replace the sender lid when the contact is known.
            item.setSender(AccountUtil.getInstance().getImid() == gItem.senderUid);
            item.setDisplayName(gItem.senderLid);
            if (item.isSender()) {
                UserAccount now = AccountUtil.getInstance().getNowUser();
                item.setDisplayName(now.getDisplayName());
                item.setHeaderMd5(now.head);
            } else {
                Friend f = ContactManager.getInstance().getContactById(gItem.senderUid);
                if (f != null) {
                    item.setHeaderMd5(f.headerMd5);
                    item.setDisplayName(f.getDisplayName());
                }
            }
            item.setTimestamp(gItem.optTime);
            item.setMoneyId(gItem.moneyId);
            item.setMsg(String.format(Locale.getDefault(), "%.2f", (float)gItem.money / 100f));
            gettedItems.add(item);
        }
        event.setOpenedLuckyMoneyItems(gettedItems);
        HiApplication.getInstance().postBusEvent(event);
    }

    /**
     * 直接通过sockart 获取离线期间的红包消息
     */
    public void requestOpList(int flag, long logId) {
        // Does nothing while the network is disconnected. No retry is scheduled here.
        LogUtil.i("LuckyMoneyLogic", "getOpList::LuckyMoneyLogic start: " + flag + " logId: " + logId);
        if (NetworkUtil.isConnected()) { //有网络
            //sockart请求离线期间的红包消息
            final QueryOpListCommand queryOpListCommand = new QueryOpListCommand(100, PreferenceUtil
                    .getUserLongForUser("lucky_money_notify_timestamp", 0L), 100, flag);
            queryOpListCommand.setLogId(logId);
            // The command's sequence number is added to the dispatcher's pendingIds before the
            // command is sent.
            ChannelPushDispatcher.getInstance().pendingIds.add(queryOpListCommand.seq);
            NetManager.getInstance().sendCommand(queryOpListCommand);
            LogUtil.i("LuckyMoneyLogic", "getOpList::发送离线期间的抢红包消息请求R包: " + logId);
        }
    }

    /**
     * Asks the cache manager, with cache code 14 and the current server time, whether the op list
     * needs refreshing, passing the refresher as the listener.
     */
    public void requestLuckyMoneyList(long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getLuckyMoneyList, "[START]begin get lucky money list " + logId);
        if (!CacheManager.getInstance().needRefreshCache(14
                , getOpListRefresher(logId), ServerTimeLogic.getInstance().getServerTime())) { //去缓存中查询

            // Only when no refresh is needed does this method close the login log stage and mark
            // the friend stage done.
            LoginLogger.log(LoginLogger.LogTypeEnum.getLuckyMoneyList, "[END]end " + logId);
            LoginLogger.stageFriend = true;
            LoginLogger.endLogin(logId);
        }
    }
    /**
     * Reuses one refresher and overwrites its logId on each call, so a later refresh uses the most
     * recent id.
     */
    public OpListRefresher getOpListRefresher(long logId) {
        if (opListRefresher == null) {
            opListRefresher = new OpListRefresher();
        }
        opListRefresher.setLogId(logId);
        return opListRefresher;
    }

    /**
     * Inner class tied to this singleton. refresh always asks for the offline op list with flag 0
     * and the stored logId.
     */
    public class OpListRefresher implements RefreshListener {
        private long logId;

        OpListRefresher() {}

        void setLogId(long logId) {
            this.logId = logId;
        }

        @Override
        public void refresh() {
            requestOpList(0, logId); // 离线期间拉取离线期间的红包消息（flag=0）
        }
    };

    /**
     * Returns two name parts for an open notice: opener then owner, for example another user's
     * name followed by the "you" string. When the current user is neither sender nor opener, both
     * entries stay null.
     */
    public String[] getNotifyTexts(LuckyMoneyOpenNotify notify) {
        Context context = HiApplication.getInstance().getApplicationContext();
        String[] texts = new String[2];
        long myUid = AccountUtil.getInstance().getImid();

        if (notify.getSenderUid() == myUid) {
            if (myUid != notify.getOpenerUid()) {
                //我的红包被别人领，那么显示为"abc 领取了你的红包"。
                //abc是领取者的昵称，需要通过本地数据库查询。
                texts[0] = getDisplayNameOf(notify.getOpenerLid(), notify.getOpenerUid());
                texts[1] = context.getString(R.string.lucky_money_system_msg_you);
            } else {
                //我的红包被我自己领取，那么显示为"自己领取了自己的红包"
                texts[0] = context.getString(R.string.lucky_money_system_msg_you);
                texts[1] = context.getString(R.string.lucky_money_system_msg_self);
            }

        } else if (myUid == notify.getOpenerUid()) {
            //myuid = openerId , 你领取了别人的红包。
            //发送者的名称需要通过SenderLid查询本地数据库。
            texts[0] = context.getString(R.string.lucky_money_system_msg_you);
            texts[1] = getDisplayNameOf(notify.getSenderLid(), notify.getSenderUid());
        }
        return texts;
    }

    /**
     * A non-empty contact display name wins. Otherwise the given lid is returned unchanged, even
     * if it is null or empty.
     */
    public String getDisplayNameOf(String openerLid, long oppositeUid) {

        LogUtil.i("LuckyMoneyLogic", "getDisplayName::默认显示名称->" + openerLid + " oppositeUid->" + oppositeUid);
        String dispName = null;
        Friend f;
        f = ContactManager.getInstance().getContactById(oppositeUid);
        if (f != null) {
            dispName = f.getDisplayName();
        }
        if(!TextUtils.isEmpty(dispName)) {
            return dispName;
        }
        return openerLid;
    }

    /**
     * The current user gets the "yourself" string. Others get a non-empty contact name, and fall
     * back to the supplied senderName.
     */
    public String getFinishDisplayName(String senderName, long SenderUid) {

        Context context = HiApplication.getInstance().getApplicationContext();
        LogUtil.i("LuckyMoneyLogic",
                "getFinishDisplayName::默认显示名称->" + senderName + " imid->" + SenderUid);
        String dispName = null;
        //如果是自己
        if (AccountUtil.getInstance().getImid() == SenderUid) {
            senderName = context.getString(R.string.lucky_money_system_msg_yourself);
        } else {
            Friend f = ContactManager.getInstance().getContactById(SenderUid);
            if (f != null) {
                dispName = f.getDisplayName();
            }
            if (!TextUtils.isEmpty(dispName)) {
                senderName = dispName;
            }
        }
        return senderName;
    }

    /**
     * 获取离线期间的抢红包消息成功，创建对应的系统消息，并逐一保存并显示到UI
     */
    public void updateMsgByOpList(List<LuckyMoneyOpenNotify> list) {
        // A null list is ignored. Each notify is processed with isFromOpList true, taking the
        // instance lock once per call.
        if (list != null) {
            for (LuckyMoneyOpenNotify notify : list) {
                LogUtil.i("LuckyMoneyLogic", "getOpList::updateMsgByOpList:" + list);
                createNewNotifyMsg(notify, true); // 创建消息，根据条件
            }
        }
    }


    /**
     * Turns one open notification into a stored system message and chat entry, skipping it if an
     * equal system message already exists.
     */
    private synchronized void createNewNotifyMsg(LuckyMoneyOpenNotify notify, boolean isFromOpList) {
        LogUtil.i("LuckyMoneyLogic", "getOpList::createNewNotifyMsg::收到抢红包通知 通知对象->" + notify);
        // A zero expire time is rejected because it is the key of the duplicate check below.
        if (notify == null || notify.getExpireTime() == 0) {
            return;
        }
        // Like packets the current user sent that are not yet opened produce no message.
        if (notify.isLike()) {
            if (notify.isSentByMeNotOpened()) {
                return;
            }
        }

        // notifyMsg is replaced before the duplicate check, so a notify that is then skipped still
        // leaves its message in the field.
        notifyMsg = MessageChat.createLuckyMoneyMessage(notify, 0x30, isFromOpList);
        // Chat type 6 is checked against topic messages and 2 against group messages. Everything
        // else is treated as a double chat.
        if (notify.getChatType() == 0x6) {
            if (TopicMessageDBUtil.getInstance().existsSystemMessage(notify.getChatId(),
                    notify.getExpireTime(), 9)) {
                LogUtil.i("LuckyMoneyLogic", "getOpList::Topic消息被排重notify->" + notify);
                return;
            }
            long computeTopicKey = MessageLogic.getInstance().computeTopicKey(notifyMsg);
            notifyItem = MessageLogic.createTopicInfo(notify.getSenderUid(),
                    computeTopicKey, notifyMsg);
        } else if (notify.getChatType() == 0x2) {
            if (GroupMessageDBUtil.getInstance().existsSystemMessage(notify.getChatId(),
                    notify.getExpireTime(), 9)) {
                LogUtil.i("LuckyMoneyLogic", "getOpList::Group消息被排重notify->" + notify);
                return;
            }
            long computeGroupKey = MessageLogic.getInstance().computeGroupKey(notifyMsg);
            notifyItem = MessageLogic.createGroupInfo(notify.getSenderUid(),
                    computeGroupKey, notifyMsg);
        } else {
            // For double chats a duplicate is found if either the opener's or the sender's
            // conversation already holds a system message with this expire time.
            if (MessageDBUtil.getInstance().existsSystemMsg(notify.getOpenerUid(),
                    notify.getExpireTime(), 9) || MessageDBUtil.getInstance().existsSystemMsg(
                    notify.getSenderUid(), notify.getExpireTime(), 9)) {
                LogUtil.i("LuckyMoneyLogic", "getOpList::Double消息被排重notify->" + notify);
                return;
            }
            long computeGroupKey = MessageLogic.getInstance().computeDoubleKey(notifyMsg);
            notifyItem = MessageLogic.createDoubleInfo(notify.getSenderUid(),
                    computeGroupKey, notifyMsg);
        }
        // A null entry from the create helpers skips every UI event, including the list refresh.
        if (notifyItem != null) {
            notifyItem.setLuckyMoneyMsg(notify);
            // Only a notify for the chat currently open touches the chat view. Op-list batches
            // send a bare event, while live ones dispatch the entry in a bundle.
            if (MessageLogic.getInstance().getCurrentChatId() == notify
                    .getChatId()) { //防止别人的消息显示到界面 支持群聊、单聊 、 话题
                if (isFromOpList) {
                    UIEvent.getInstance().send(131088);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ADD_LUCKY_MONEY_NOTIFY", notifyItem);
                    UIEvent.getInstance().dispatch(131081, 0, 0, Long.valueOf(notify.getChatId()), bundle);
                }
            }
            // 消息列表刷新消息（更新消息条数，文本）
            UIEvent.getInstance().send(131089);

        }

    }

    /** 收到抢红包通知时创建对应的系统消息 */
    public synchronized void createNotifyMsg(LuckyMoneyOpenNotify notify) {
        // Live notifications use isFromOpList false, so an open chat receives the entry itself
        // rather than a bare event.
        if (notify == null) {
            return;
        }
        createNewNotifyMsg(notify, false);
    }

    /**
     * Extracts the BDUSS value from the current user's passport cookie. It returns null when there
     * is no logged-in user or the cookie lacks that key. Every channel request passes this value.
     */
    @Nullable
    private static String getBduss() {
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user == null) {
            return null;
        }
        String passportCookie = user.getPassportCookie();
        // The cookie is split into name-value pairs by QueryParser. The log line below records
        // that parsing happened but not the value.
        HashMap<String, String> pairs = QueryParser.parsePairs(passportCookie);
        LogUtil.I("LuckyMoneyLogic", "startSubWorkFlow:: getBduss:: passportCookie parsed");
        return pairs.get("BDUSS");
    }

    /**
     * Static application context, so requests do not hold on to an activity.
     */
    private Context getContext() {
        return HiApplication.context;
    }

    /**
     * The client auth-fail code routes here. It only writes a warning log and changes no login or
     * session state.
     */
    void handleLoginRemoved() {
        LogUtil.w("LuckyMoneyLogic", "loginPassportLogic has been removed");
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftInput(Activity context) {
        // A null activity, a missing input service or no focused view all return without action.
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View currentFocus = context.getCurrentFocus();
        if (imm == null || currentFocus == null) {
            return;
        }
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(
                currentFocus.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Opens the in-app web page for red packets as a root page. The title comes from resources and
     * swipe-back is turned off.
     */
    public void openLuckyMoneyPage(Context context) {
        Intent intent = new Intent(context, HiAppActivity_.class);
        // 红包页链接
        intent.putExtra("hi_app_url", "https://ext2.im.example/luckymoney/index.html?hi_navi_bgcolor=e04729");
        intent.putExtra("is_root", true);
        intent.putExtra("title", context.getResources().getString(R.string.lucky_money));
        intent.putExtra("type", 0);
        intent.putExtra("no_swipeback", true);
        context.startActivity(intent);
    }

    /** 假设返回成功,则实名认证提示不会出现，关闭提示按钮 */
    void hideRNAuthHint() {
        LogUtil.I("LuckyMoneyLogic", "RNAUTH::hideRNAuthHintInMainActivity:: ");
        // Stores the per-user switch as false, so the real-name hint is not shown.
        PreferenceUtil.setUserSwitch("hint_show_able", false);
    }

    /**
     * Checks real-name status and returns the client's transaction id. Results arrive through the
     * listener or the stored switch, never through the bus.
     */
    public int queryCertification(final Context context, final CertificationResultListener listener) {
        LogUtil.I("LuckyMoneyLogic", "RNAUTH::queryCertification:: ");
        QueryCertificationCallback callback = new QueryCertificationCallback() {
            @Override
            public void onAuthFail(int transactionID, LM_CHANNEL_CODE code, final CertificationResult result) {
                LogUtil.I("LuckyMoneyLogic", "RNAUTH::queryCertification::onAuthFail transactionID->" + transactionID + " code->" + code +
                    " result->" + result);
                final CertificationResultEvent resultEvent = new CertificationResultEvent();
                resultEvent.setCode(code);
                // Only an unauthenticated code copies service type and sp number and notifies the
                // listener. Other auth-fail codes are logged and dropped.
                if (resultEvent.isUnAuth()) {
                    resultEvent.setServiceType(result.getService_type());
                    resultEvent.setSpNo(result.getSp_no());
                    // The listener is invoked on the main thread, and a null listener is allowed.
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onResult(resultEvent);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail(int transactionId, LM_CHANNEL_CODE channelCode, String errorMsg) {
                LogUtil.D("LuckyMoneyLogic", "RNAUTH::queryCertification::onFail transactionID->" + transactionId +
                    " channelCode->" + channelCode +
                    " errorMsg->" + errorMsg);
            }

            // A successful check turns the hint off through the singleton.
            @Override
            public void onAuthSuccess(int transactionId, LM_CHANNEL_CODE channelCode) {
                LogUtil.D("LuckyMoneyLogic", "RNAUTH::queryCertification::onAuthSuccess hideRNAuthHintInMainActivity");
                LuckyMoneyLogic.getInstance().hideRNAuthHint();
            }
        };
        return LuckyMoneyChannelClient.getInstance().openPacket(context, AccountUtil.getInstance().getImid(), callback, getBduss());
    }

    /**
     * Returns true only when both spNo and serviceType are non-empty. In that case the wallet
     * authentication flow is posted to the main thread, and true means it was scheduled, not that
     * it finished.
     */
    public boolean goToRNAuth(final Context context, final String spNo, final String serviceType) {
        LogUtil.I("LuckyMoneyLogic", "RNAUTH::goToRNAuth::" +
            " spNo->" + spNo +
            " serviceType->" + serviceType +
            " context->" + context);
        boolean result;
        if (!TextUtils.isEmpty(spNo) && !TextUtils.isEmpty(serviceType)) {
            final Map params = new HashMap();
            params.put("sp_no", spNo);
            params.put("service_type", serviceType);
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    WalletManager.getInstance().doRNAuth(context, params);
                }
            });
            result = true;
        } else {
            result = false;
        }
        return result;

    }

    /**
     * Entry for live finish notices. A null notice is ignored and the rest runs with isFromOpList
     * false.
     */
    public synchronized void createFinishNotify(FinishNotify finishNotify) {
        if (finishNotify != null) {
            createFinishNotifyMsg(finishNotify, false);
        }
    }

    /**
     * Same flow as createNewNotifyMsg for finished like packets. The basement id takes the place
     * of the expire time as the duplicate key.
     */
    private synchronized void createFinishNotifyMsg(FinishNotify finishNotify, boolean isFromOpList) {
        LogUtil.i("LuckyMoneyLogic", "getOpList::createFinishNotifyMsg::点赞红包已领完->" + finishNotify + " " +
                "isFromOpList->" + isFromOpList);
        // A zero basement id is rejected because it would be the duplicate key.
        if (finishNotify == null || finishNotify.getBasementId() == 0L) {
            return;
        }

        notifyMsg = MessageChat.createLuckyMoneyMessageFromModel(finishNotify, 0x39, isFromOpList);
        if (finishNotify.getChatType() == 0x6) {
            if (TopicMessageDBUtil.getInstance().existsSystemMessage(finishNotify.getChatId(),
                    finishNotify.getBasementId(), 9)) {
                LogUtil.i("LuckyMoneyLogic", "getOpList::Topic消息被排重notify->" + finishNotify);
                return;
            }
            long computeTopicKey = MessageLogic.getInstance().computeTopicKey(notifyMsg);
            // Finish messages carry uid 0 when creating chat entries, and the double-chat
            // duplicate check also uses 0.
            notifyItem = MessageLogic.createTopicInfo(0L, computeTopicKey, notifyMsg);
        } else if (finishNotify.getChatType() == 0x2) {
            if (GroupMessageDBUtil.getInstance().existsSystemMessage(finishNotify.getChatId(),
                    finishNotify.getBasementId(), 9)) {
                LogUtil.i("LuckyMoneyLogic", "getOpList::Group消息被排重notify->" + finishNotify);
                return;
            }
            long computeGroupKey = MessageLogic.getInstance().computeGroupKey(notifyMsg);
            notifyItem = MessageLogic.createGroupInfo(0L, computeGroupKey, notifyMsg);
        } else {
            if (MessageDBUtil.getInstance().existsSystemMsg(0L, finishNotify.getBasementId(),
                    9)) {
                LogUtil.i("LuckyMoneyLogic", "getOpList::Double消息被排重notify->" + finishNotify);
                return;
            }
            long computeDoubleKey = MessageLogic.getInstance().computeDoubleKey(notifyMsg);
            notifyItem = MessageLogic.createDoubleInfo(0L, computeDoubleKey, notifyMsg);
        }
        // As with open notices, only the current chat's view is touched, and a null entry sends no
        // UI event at all.
        if (notifyItem != null) {
            notifyItem.setLuckyMoneyPacket(finishNotify);
            if (MessageLogic.getInstance().getCurrentChatId() == finishNotify
                    .getChatId()) { //防止别人的消息显示到界面 支持群聊、单聊 、 话题
                if (isFromOpList) {
                    UIEvent.getInstance().send(131088);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ADD_LUCKY_MONEY_NOTIFY", notifyItem);
                    UIEvent.getInstance().dispatch(131081, 0, 0, Long.valueOf(finishNotify.getChatId()), bundle);
                }
            }
            UIEvent.getInstance().send(131089);

        }
    }
}
