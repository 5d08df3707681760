package com.baidu.hi.common.message;

import com.baidu.hi.bean.response.MessagesGetDiffResponse;
import com.baidu.hi.common.transaction.BaseTransaction;
import com.baidu.hi.common.transaction.TransactionCallback;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.MessageChatIds;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.Collections;
import java.util.List;

/**
 * 同步指定类型消息
 * <p/>
 * 逻辑:
 * 1.查询当前已有的消息IDs
 * 2.本地查询已有消息
 * 3.遍历,找到第一个不连续的消息ID时停止(如:当前3,本地5,8)
 * 4.需要时向服务器请求消息
 * 5.本地查询获得请求范围内的消息
 * 6.将第5步获得的消息回调给调用方
 */
class MsgGetDiffTransaction extends BaseTransaction {
    /**
     * Reference time for per-step timing; elapsedSinceMark moves it forward after each step.
     */
    private long startTime;

    /**
     * 是否直接返回请求范围对应的值
     */
    private boolean localOnly = false;

    /**
     * 起始消息的TimeID
     */
    private long startTimeId = 0;
    /**
     * 起始消息的MsgID
     */
    private long startMsgId = 0;
    /**
     * 起始cut消息的子ID
     */
    private int startCutCount = 0;
    /**
     * 起始cut消息的总数
     */
    private int startCutTotal = 0;

    /**
     * 结尾消息的TimeID
     */
    private long endTimeId = 0;
    /**
     * 结尾消息的MsgID
     */
    private long endMsgId = 0;
    /**
     * 结尾cut消息的子ID
     */
    private int endCutCount = 0;
    /**
     * 结尾cut消息的总数
     */
    private int endCutTotal = 0;

    /**
     * 本地最小Start ID
     */
    private long localStartTimeId = 0;
    /**
     * 本地最小Start MSG ID
     */
    private long localStartMsgId = 0;

    /**
     * 本地最大END ID
     */
    private long localEndTimeId = 0;
    /**
     * 本地最大END MSG ID
     */
    private long localEndMsgId = 0;

    /**
     * Set only when a real server request is built, so release has something to unregister only in
     * that case.
     */
    private MsgGetDiffProcessor pendingRequest;

    private final int chatType;
    private final long chatId;

    /**
     * true:向前补拉消息，false向后补拉消息
     */
    private final boolean isForward;

    /**
     * Page size: the limit for local queries, the figure the gap check compares against, and, plus
     * one, the count asked of the server.
     */
    private final int size;

    /**
     * 消息的数据库ID
     */
    private long msgDbId;

    /**
     * 传入的超时值
     */
    private final long timeout;
    /**
     * 只是预加载消息,不从数据库提取消息列表
     */
    private final boolean preload;
    /**
     * Receives the result in notifyCaller and also serves as the transaction callback.
     */
    private final MsgFetchListener listener;

    /**
     * 构造函数
     *
     * @param chatType  会话类型
     * @param chatId    会话id
     * @param isForward 是否向前
     * @param msgDBId   当前加载消息的最新或者最旧的消息的DBID，由该ID在数据库中搜索到消息
     * @param size      拉取消息数目的标志
     * @param timeout   超时时间(毫秒).如果是0,则不拉取服务器数据
     * @param preload   只是预加载消息
     */
    MsgGetDiffTransaction(int chatType, long chatId, boolean isForward, long msgDBId, int size,
                          long timeout, boolean preload, MsgFetchListener listener) {
        this.chatType = chatType;
        this.chatId = chatId;
        this.isForward = isForward;
        // Only this constructor sets msgDbId, so only it makes step 1 resolve the anchor from the
        // database; the others leave it 0 and skip that lookup.
        this.msgDbId = msgDBId;
        this.size = size;
        this.timeout = timeout;
        this.preload = preload;
        this.listener = listener;
    }

    /**
     * 构造函数
     *
     * @param chatType  会话类型
     * @param chatId    会话id
     * @param isForward 是否向前
     * @param timeId    当前加载消息的最新或者最旧的消息的TimeID,用于消息窗口右侧或者左侧的界限
     * @param msgId     当前加载消息的最新或者最旧的消息的MsgID,用于消息窗口右侧或者左侧的界限
     * @param size      拉取消息数目的标志
     * @param timeout   超时时间(毫秒).如果是0,则不拉取服务器数据
     * @param preload   只是预加载消息
     */
    MsgGetDiffTransaction(int chatType, long chatId, boolean isForward, long timeId, long msgId,
                          int size, long timeout, boolean preload, MsgFetchListener listener) {
        this.chatType = chatType;
        this.chatId = chatId;
        this.isForward = isForward;
        // The anchor becomes the end bound when fetching older messages (forward) and the start
        // bound otherwise; the opposite bound stays 0 until execute fills it.
        if (isForward) {
            endTimeId = timeId;
            endMsgId = msgId;
        } else {
            this.startTimeId = timeId;
            this.startMsgId = msgId;
        }
        this.size = size;
        this.timeout = timeout;
        this.preload = preload;
        this.listener = listener;
    }

    /**
     * 构造函数
     *
     * @param chatType  会话类型
     * @param chatId    会话id
     * @param isForward 是否向前
     * @param localOnly 是否直接返回请求范围对应的值
     * @param timeId    当前加载消息的最新或者最旧的消息的TimeID,用于消息窗口右侧或者左侧的界限
     * @param msgId     当前加载消息的最新或者最旧的消息的MsgID,用于消息窗口右侧或者左侧的界限
     * @param size      拉取消息数目的标志
     * @param timeout   超时时间(毫秒).如果是0,则不拉取服务器数据
     * @param preload   只是预加载消息
     */
    MsgGetDiffTransaction(int chatType, long chatId, boolean isForward, boolean localOnly,
                          long timeId, long msgId, int size, long timeout, boolean preload,
                          MsgFetchListener listener) {
        this.chatType = chatType;
        this.chatId = chatId;
        this.isForward = isForward;
        this.localOnly = localOnly;
        // Same anchor placement as the constructor above; localOnly additionally switches step 2
        // to a range query and step 5 to a boundary check.
        if (isForward) {
            endTimeId = timeId;
            endMsgId = msgId;
        } else {
            startTimeId = timeId;
            startMsgId = msgId;
        }
        this.size = size;
        this.timeout = timeout;
        this.preload = preload;
        this.listener = listener;
    }

    private void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Returns milliseconds since the previous mark and resets the mark, so each logged costTime
     * covers only the step just finished.
     */
    private long elapsedSinceMark() {
        long now = System.currentTimeMillis();
        long elapse = now - startTime;
        startTime = now;
        return elapse;
    }

    private void printLog(String str) {
        LogUtil.i("MsgGetDiffTransaction", str);
    }

    @Override
    protected TransactionCallback getCallback() {
        return listener;
    }

    /**
     * 查看本地有没有消息,及与本地最新消息是否连续,是否需要拉取新消息
     * 如果需要,则请求服务器后查库回调结果
     *
     * @return transaction状态码
     */
    @Override
    protected int execute() throws Exception {
        //是否还有更多消息
        boolean hasMoreMessages = true;

        markStartTime();

        //第一步:查询当前消息的IDs
        loadCurrentMessageIds();
        // Seeds the anchor side of the local bounds, so a request made with no local list starts
        // at the anchor, or at 0 when none was given.
        if (isForward) {
            localEndTimeId = endTimeId;
            localEndMsgId = endMsgId;
        } else {
            localStartTimeId = startTimeId;
            localStartMsgId = startMsgId;
        }
        List<MessageChatIds> localIdsList = Collections.emptyList();

        //第二步:查询本地已有消息,没有边界值时将边界调整为最值
        if (isForward && endTimeId == 0) {
            // With no anchor for an older-message fetch, the end bound is opened to the maximum
            // and the local query is skipped; the empty list then makes step 3 request from the
            // server.
            endTimeId = Long.MAX_VALUE;
            endMsgId = Long.MAX_VALUE;
            printLog("2. 查询本地已有消息,将结尾值调整成最大值: endTimeID:" + endTimeId
                    + " endMsgID:" + endMsgId + " costTime:" + elapsedSinceMark());

        } else if (!isForward && startTimeId == 0) {
            // Mirror case for a backward fetch without an anchor: the start bound is opened to the
            // minimum and step 3 again requests.
            startTimeId = Long.MIN_VALUE;
            startMsgId = Long.MIN_VALUE;
            printLog("2. 查询本地已有消息,将起始值调整成最小值: startTimeID:" + startTimeId
                    + " startMsgID:" + startMsgId + " costTime:" + elapsedSinceMark());
        } else {
            localIdsList = queryLocalMessages();
        }

        //第三步:判断有没有断点
        boolean needRequest = checkGap(localIdsList);

        //第四步:需要则拉取网络
        int ret = 200;
        // A zero timeout overrides any gap found: the far bound is pushed to its extreme (0 for
        // forward, Long.MAX_VALUE for backward) so the database read is not cut short, and the
        // result code becomes 2001.
        if (timeout == 0) {//超时时间为0的不拉取网络
            if (isForward) {
                localStartTimeId = 0;
            } else {
                localEndTimeId = Long.MAX_VALUE;
            }
            needRequest = false;
            printLog("4. 超时时间设置为0,不请求网络,且将反方向边界值推到最大");
            ret = 2001;
        }
        // hasMoreMessages stays true unless a request was made and answered with something other
        // than 210.
        if (needRequest) {
            ret = requestFromServer();
            switch (ret) {
                case 210:
                    printLog("4. 服务器明确告知还有更多消息" + ret);
                    break;
                default:
                    hasMoreMessages = false;
                    printLog("4. 移动端在其它情况下,均不继续请求服务器" + ret);
                    break;
            }
        } else {
            printLog("4. 不从服务器请求,即服务器可能还有更多消息");
        }

        //第五步:从本地获取请求内容
        List<MessageChat> messageList = Collections.emptyList();

        //只返回指定位置时,先校验本地是否有该位置的消息及其类型
        if (localOnly) {
            // The boundary is always looked up by the start IDs, whatever the direction. A missing
            // message gives -1007 only if the earlier steps succeeded; after a failed request,
            // such as 500, it falls through and loads anyway. A message of a special type returns
            // -1006 with an empty list; any other found message forces the code to 2001, even
            // after a 200 or 210 reply.
            MessageChat localMessage = findLocalBoundary();
            if (null == localMessage && isSuccessCode(ret)) {
                ret = -1007;
                notifyCaller(messageList, ret, hasMoreMessages);
                return ret;
            } else if (null != localMessage) {
                if (localMessage.isSpecialType()) {
                    ret = -1006;
                    notifyCaller(messageList, ret, hasMoreMessages);
                    return ret;
                } else {
                    ret = 2001;
                }
            }
        }

        // Preload still does the server sync, but the listener gets an empty list with code 2002.
        if (!preload) {//非预加载时从数据库中提取消息
            messageList = loadLocalMessages();
        } else {
            ret = 2002;
        }

        //第六步:回调给调用方
        notifyCaller(messageList, ret, hasMoreMessages);
        return ret;
    }

    /**
     * 200 and 210 come from the server; 2001 and 2002 are set locally for the no-network and
     * preload paths.
     */
    private boolean isSuccessCode(int code) {
        return code == 200 || code == 210 || code == 2001 || code == 2002;
    }

    /**
     * 第一步:查询当前消息的IDs
     */
    private void loadCurrentMessageIds() throws Exception {
        MessageChatIds idsObj = null;
        // A zero database ID means the anchor was given directly, so the bounds from the
        // constructor are kept.
        if (msgDbId != 0) {
            switch (chatType) {
                case 2:
                    GroupMessageDBUtil groupMessageDb = GroupMessageDBUtil.getInstance();
                    if (groupMessageDb != null) {
                        idsObj = groupMessageDb.queryMessageIds(msgDbId);
                    }
                    break;
                case 6:
                    TopicMessageDBUtil topicMessageDb = TopicMessageDBUtil.getInstance();
                    if (null != topicMessageDb) {
                        idsObj = topicMessageDb.queryMessageIds(msgDbId);
                    }
                    break;
                case 7:
                    MessageDBUtil publicMessageDb = MessageDBUtil.getInstance();
                    if (publicMessageDb != null) {
                        idsObj = publicMessageDb.queryMessageIds(msgDbId);
                    }
                    break;
                default:
                    MessageDBUtil messageDb = MessageDBUtil.getInstance();
                    if (messageDb != null) {
                        idsObj = messageDb.queryMessageIds(msgDbId);
                    }
                    break;
            }
            // A database ID that resolves to no row aborts the transaction before any query or
            // request.
            if (null == idsObj) {
                throw new Exception("Local Parameters error.");
            }

            // basementId becomes the time ID, secondaryMsgId the message ID, and subId and
            // cutCount the cut position and total on the anchor side.
            if (isForward) {
                endTimeId = idsObj.basementId;
                endMsgId = idsObj.secondaryMsgId;
                endCutCount = idsObj.subId;
                endCutTotal = idsObj.cutCount;
            } else {
                startTimeId = idsObj.basementId;
                startMsgId = idsObj.secondaryMsgId;
                startCutCount = idsObj.subId;
                startCutTotal = idsObj.cutCount;
            }
        }
        printLog("1. 查询当前消息的IDs:" + (idsObj != null ? idsObj.toString() : null));
    }

    /**
     * 第二步:查询本地已有消息
     */
    private List<MessageChatIds> queryLocalMessages() {
        List<MessageChatIds> localIdsList = Collections.emptyList();
        //从本地查询结果存起来
        switch (chatType) {
            case 2:
                GroupMessageDBUtil groupMessageDb = GroupMessageDBUtil.getInstance();
                if (groupMessageDb != null) {
                    if (localOnly) {
                        localIdsList = groupMessageDb.queryRangeMessageIds(chatId,
                                startTimeId, startCutCount, startCutTotal, size);
                    } else {
                        if (isForward) {
                            localIdsList = groupMessageDb.queryForwardMessageIds(chatId,
                                    endTimeId, endCutCount, endCutTotal, size);
                        } else {
                            localIdsList = groupMessageDb.queryBackwardMessageIds(chatId,
                                    startTimeId, startCutCount, startCutTotal, size);

                        }
                    }
                }
                break;
            case 6:
                TopicMessageDBUtil topicMessageDb = TopicMessageDBUtil.getInstance();
                if (null != topicMessageDb) {
                    if (localOnly) {
                        localIdsList = topicMessageDb.queryRangeMessageIds(chatId,
                                startTimeId, startCutCount, startCutTotal, size);
                    } else {
                        if (isForward) {
                            localIdsList = topicMessageDb.queryForwardMessageIds(chatId,
                                    endTimeId, endCutCount, endCutTotal, size);
                        } else {
                            localIdsList = topicMessageDb.queryBackwardMessageIds(chatId,
                                    startTimeId, startCutCount, startCutTotal, size);
                        }
                    }
                }
                break;
            // Type 7 keeps the empty list, so step 3 always asks for a request, which
            // requestFromServer answers with 200 and no network call.
            case 7:
                break;
            default:
                MessageDBUtil messageDb = MessageDBUtil.getInstance();
                if (messageDb != null) {
                    if (localOnly) {
                        localIdsList = messageDb.queryRangeMessageIds(chatId,
                                startTimeId, startCutCount, startCutTotal, size);
                    } else {
                        if (isForward) {
                            localIdsList = messageDb.queryForwardMessageIds(chatId,
                                    endTimeId, endCutCount, endCutTotal, size);
                        } else {
                            localIdsList = messageDb.queryBackwardMessageIds(chatId,
                                    startTimeId, startCutCount, startCutTotal, size);
                        }
                    }
                }
                break;
        }
        printLog("2. 查询本地已有消息: list size " + localIdsList.size() + " isForward:"
                + isForward + " startTimeID:" + startTimeId + " startMsgID:"
                + startMsgId + " endTimeID:" + endTimeId + " endMsgID:"
                + endMsgId + " costTime:" + elapsedSinceMark());

        return localIdsList;
    }

    /**
     * 第三步:遍历,找到第一个不连续的消息ID时停止(如:当前3,本地5,8)
     */
    private boolean checkGap(List<MessageChatIds> localIdsList) {
        boolean needRequest;
        if (!localIdsList.isEmpty()) {
            int i;
            int size = localIdsList.size();
            // The head is read as the newest entry (local end) and the tail as the oldest (local
            // start). The anchor side is then overwritten with the request bound, so the walk
            // below starts from the anchor.
            MessageChatIds head = localIdsList.get(0);
            localEndTimeId = head.basementId;
            localEndMsgId = head.secondaryMsgId;
            MessageChatIds tail = localIdsList.get(size - 1);
            localStartTimeId = tail.basementId;
            localStartMsgId = tail.secondaryMsgId;
            if (isForward) {
                localEndTimeId = endTimeId;
                localEndMsgId = endMsgId;
            } else {
                localStartTimeId = startTimeId;
                localStartMsgId = startMsgId;
            }

            // An end bound of Long.MAX_VALUE forces a request even when local rows exist.
            if (endTimeId == Long.MAX_VALUE) {//第一次初始化,必须请求网络
                needRequest = true;
                printLog("3. 查询断点:第一次初始化必须请求网络" + "  costTime:"
                        + elapsedSinceMark());
            } else if (size == this.size//判断界限值长度和本地获取列表是否相等
                    && localEndMsgId - localStartMsgId <= this.size) {
                // Reached only when a full page came back and its message-ID span fits within
                // size. For example, with size 20, anchor 120 and tail 101, 120 - 101 = 19 ≤ 20,
                // so the page is taken as contiguous.
                needRequest = false;
                printLog("3. 查询断点:没有断点 localStartMsgID:" + localStartMsgId
                        + " localStartTimeID:" + localStartTimeId
                        + " localEndMsgID:" + localEndMsgId
                        + " localEndTimeID:" + localEndTimeId
                        + ", 不需要请求网络. costTime:" + elapsedSinceMark());
            } else {//1.判断长度不一致 2.断言超过界限值

                // Accepts an entry whose message ID equals the current end or is one below it, so
                // the anchor itself and repeated IDs pass. For example, with anchor 50 and list
                // 50, 49, 48, 45, the end moves to 48 and stops at 45, and the request starts from
                // 48.
                if (isForward) {//正向从头遍历
                    for (i = 0; i < size; i++) {
                        MessageChatIds current = localIdsList.get(i);
                        if ((localEndMsgId - 1 == current.secondaryMsgId)
                                || (localEndMsgId == current.secondaryMsgId)) {
                            localEndTimeId = current.basementId;
                            localEndMsgId = current.secondaryMsgId;
                        } else {
                            break;
                        }
                    }
                } else {//反向从尾遍历
                    // Backward mirror of the walk: it goes from the tail upward and accepts an ID
                    // equal to the current start or one above it.
                    for (i = size - 1; i >= 0; i--) {
                        MessageChatIds current = localIdsList.get(i);
                        if ((localStartMsgId + 1 == current.secondaryMsgId)
                                || (localStartMsgId == current.secondaryMsgId)) {
                            localStartTimeId = current.basementId;
                            localStartMsgId = current.secondaryMsgId;
                        } else {
                            break;
                        }
                    }
                }
                // A request is made even if the walk reached the end of the list without finding a
                // gap.
                needRequest = true;
                printLog("3. 查询断点:有断点 localStartMsgID:" + localStartMsgId
                        + " localStartTimeID:" + localStartTimeId
                        + " localEndMsgID:" + localEndMsgId
                        + " localEndTimeID:" + localEndTimeId
                        + ", 需要请求网络. costTime:" + elapsedSinceMark());
            }
        } else {
            // No local rows at all, whether because the query was skipped or returned nothing.
            needRequest = true;
            printLog("3. 本地没有数据, 需要请求网络. costTime:" + elapsedSinceMark());
        }
        return needRequest;
    }

    /**
     * 第四步:向服务器请求消息到本地
     */
    private int requestFromServer() {
        int ret;
        switch (chatType) {
            // Type 7 is treated as already in sync: 200 means no more messages, and the opposite
            // bound below is left unchanged.
            case 7:
                ret = 200;
                break;
            default:
                MsgGetDiffRequest request;
                if (isForward) {
                    // Forward sends direction 1 with only the local end IDs; backward sends 0 with
                    // only the local start IDs. Both ask for size + 1 messages.
                    request = new MsgGetDiffRequest(chatId, chatType, 1, 0, 0,
                            localEndTimeId, localEndMsgId, size + 1);//多请求一条消息
                } else {
                    request = new MsgGetDiffRequest(chatId, chatType, 0, localStartTimeId,
                            localStartMsgId, 0, 0, size + 1);
                }
                // The listener is registered before execute, which blocks until a result or the
                // timeout; release removes it afterward.
                pendingRequest = new MsgGetDiffProcessor(request);
                pendingRequest.getTimeoutConfig().setTimeout(timeout);
                TransactionChannelLogic.getInstance().addResponseListener(pendingRequest);

                //等待网络请求结果
                MsgGetDiffResult result = (MsgGetDiffResult) pendingRequest.execute();
                printLog("4. 收到网络请求结果, tcpCode:" + result.getResponseCode()
                        + " request:" + request.toString() + " costTime:" + elapsedSinceMark());
                // Starts as the transport code and is refined below only when that code is 200.
                ret = result.getResponseCode();
                MessagesGetDiffResponse response
                        = (MessagesGetDiffResponse) result.getResponse();


                // Three checks must all pass for a success code: transport 200, body code 200 and
                // a non-empty message list. The body result then maps 200 to 200 and 210 to 210,
                // and any other result to 500.
                if (ret == 200) {
                    if (response.code == 200) {
                        if (response.messages.size() > 0) {
                            switch (response.result) {
                                case 200:
                                    ret = 200;
                                    break;
                                case 210:
                                    ret = 210;
                                    break;
                                default:
                                    ret = 500;
                                    break;
                            }
                            LogUtil.d("MsgGetDiffTransaction", "MsgGetDiffRequest="
                                    + request + "; getServerResponse=" + response.result);
                            //计算反方向的边界ID
                            for (final ChatMessage chatMessage : response.messages) {
                                // Forward lowers localStartTimeId to the smallest msgKeyOne
                                // received, with 0 meaning unset; backward raises localEndTimeId
                                // to the largest. This lets step 5 cover every fetched message.
                                // For example, a forward fetch returning keys 900, 850 and 870
                                // ends at 850.
                                if (isForward) {
                                    if (localStartTimeId == 0
                                            || localStartTimeId > chatMessage.msgKeyOne) {
                                        localStartTimeId = chatMessage.msgKeyOne;
                                    }
                                } else {
                                    if (localEndTimeId == 0
                                            || localEndTimeId < chatMessage.msgKeyOne) {
                                        localEndTimeId = chatMessage.msgKeyOne;
                                    }
                                }
                            }

                            //边界上的一条消息单独处理
                            if (isForward) {
                                // Forward treats the first returned message as the boundary one,
                                // backward the last; that message is passed with true and the rest
                                // with false.
                                NotificationLogic.getInstance().buildMessageIds(response.messages.subList(0, 1), true);
                                NotificationLogic.getInstance().buildMessageIds(response.messages.subList(1, response.messages.size()), false);
                            } else {
                                NotificationLogic.getInstance().buildMessageIds(response.messages.subList(response.messages.size() - 1, response.messages.size()), true);
                                NotificationLogic.getInstance().buildMessageIds(response.messages.subList(0, response.messages.size() - 1), false);
                            }
                        } else {
                            // An empty message list is reported as 500, even when the server
                            // result was 210.
                            ret = 500;
                        }
                    } else {
                        ret = 500;
                    }
                }

                // Every outcome except 210, including transport errors, pushes the opposite bound
                // to its extreme, so step 5 reads the full remaining page from the database.
                if (ret != 210) {
                    if (isForward) {
                        localStartTimeId = 0;
                    } else {
                        localEndTimeId = Long.MAX_VALUE;
                    }
                    printLog("4. 服务器没有明确告知还有更多消息, 将反方向边界值推到最大");
                }

                printLog("4. 网络请求处理结果, costTime:" + elapsedSinceMark());
                break;
        }
        return ret;
    }

    /**
     * 第五步:本地查询获得请求范围内的消息
     */
    private List<MessageChat> loadLocalMessages() {
        //正向拉取[localStartTimeId,endTimeId], 反向拉取[startTimeId,localEndTimeId]
        List<MessageChat> messageList = Collections.emptyList();
        switch (chatType) {
            case 2:
                GroupMessageDBUtil groupMessageDb = GroupMessageDBUtil.getInstance();
                if (groupMessageDb != null) {
                    // Each query is bounded on the anchor side by the request IDs and cut fields,
                    // on the other side by the bound from steps 3 and 4, and limited to size rows.
                    if (isForward) {
                        messageList = groupMessageDb.queryForwardMessages(chatId,
                                localStartTimeId, endTimeId, endCutCount, endCutTotal, size);
                    } else {
                        messageList = groupMessageDb.queryBackwardMessages(chatId,
                                startTimeId, startCutCount, startCutTotal, localEndTimeId, size);
                    }
                }
                break;
            case 6:
                TopicMessageDBUtil topicMessageDb = TopicMessageDBUtil.getInstance();
                if (null != topicMessageDb) {
                    if (isForward) {
                        messageList = topicMessageDb.queryForwardMessages(chatId,
                                localStartTimeId, endTimeId, endCutCount, endCutTotal, size);
                    } else {
                        messageList = topicMessageDb.queryBackwardMessages(chatId,
                                startTimeId, startCutCount, startCutTotal, localEndTimeId, size);
                    }
                }
                break;
            // Type 7 reads by time range only, without cut fields; the backward query is bounded
            // by localStartTimeId and Long.MAX_VALUE.
            case 7:
                MessageDBUtil publicMessageDb = MessageDBUtil.getInstance();
                if (publicMessageDb != null) {
                    if (isForward) {
                        messageList = publicMessageDb.queryForwardMessagesInTimeRange(chatId,
                                localStartTimeId, endTimeId, size);
                    } else {
                        messageList = publicMessageDb.queryBackwardMessagesInTimeRange(chatId,
                                localStartTimeId, Long.MAX_VALUE, size);
                    }
                }
                break;
            default:
                MessageDBUtil messageDb = MessageDBUtil.getInstance();
                if (messageDb != null) {
                    if (isForward) {
                        messageList = messageDb.queryForwardMessages(chatId,
                                localStartTimeId, endTimeId, endCutCount, endCutTotal, size);
                    } else {
                        messageList = messageDb.queryBackwardMessages(chatId,
                                startTimeId, startCutCount, startCutTotal, localEndTimeId, size);
                    }
                }
                break;
        }
        printLog("5. 获取本地消息: startTimeID:" + startTimeId + " endTimeID:" + endTimeId + " localStartTimeID:"
                + localStartTimeId + " localStartMsgID:" + localStartMsgId + " localEndTimeID:" + localEndTimeId
                + " localEndMsgID:" + localEndMsgId + " costTime:" + elapsedSinceMark());

        return messageList;
    }

    /**
     * 第五步:本地查询起始位置的消息
     */
    private MessageChat findLocalBoundary() {
        MessageChat message = null;
        switch (chatType) {
            case 2:
                GroupMessageDBUtil groupMessageDb = GroupMessageDBUtil.getInstance();
                if (groupMessageDb != null) {
                    // Looks up by the start time and message IDs only, without chatId.
                    message = groupMessageDb.findMessage(startTimeId, startMsgId);
                }
                break;
            case 6:
                TopicMessageDBUtil topicMessageDb = TopicMessageDBUtil.getInstance();
                if (null != topicMessageDb) {
                    message = topicMessageDb.findMessage(startTimeId, startMsgId);
                }
                break;
            case 7:
                MessageDBUtil publicMessageDb = MessageDBUtil.getInstance();
                if (publicMessageDb != null) {
                    message = publicMessageDb.findMessage(startTimeId, startMsgId);
                }
                break;
            default:
                MessageDBUtil messageDb = MessageDBUtil.getInstance();
                if (messageDb != null) {
                    message = messageDb.findMessage(startTimeId, startMsgId);
                }
                break;
        }
        if (null != message) {
            printLog("5.1 获取本地消息 timeID:" + message.getMsgKeyOne() + " msgID:" + message.getsMsgId2());
        } else {
            printLog("5.1 没有获取到本地消息");
        }
        return message;
    }

    /**
     * 第六步，回调给调用方
     *
     * @param messageList       消息列表
     * @param transactionCode   transaction状态码
     * @param hasMoreMessages   是否还有更多消息
     */
    private void notifyCaller(List<MessageChat> messageList, int transactionCode
            , boolean hasMoreMessages) {
        // Rows are converted with both flags true, unlike MessageListState, and getHashCode tags
        // the result with this transaction. The log line runs even when there is no listener.
        if (listener != null) {

            List<ChatInformation> chatList = MessageLogic.getInstance().toChatInformationList(messageList, true, true);
            listener.onMessagesFetched(getHashCode(), transactionCode, hasMoreMessages, chatList);
        }
        printLog("6.通知调用方: size:" + messageList.size()
                + " transactionCode:" + transactionCode + " hasMoreMessages:" + hasMoreMessages + " costTime:" + elapsedSinceMark());
    }

    @Override
    protected boolean checkParameters() {
        printLog("0 消息同步开始:" + this.toString());
        // Logs before validating; a zero or negative chat ID, chat type or size rejects the
        // transaction.
        return chatId > 0 && chatType > 0 && size > 0;
    }

    @Override
    public String getName() {
        // Includes getHashCode so that concurrent transactions get distinct names.
        return "MsgGetDiffTransaction" + getHashCode();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void release() {
        // Undoes the registration made in requestFromServer; it does nothing when no server
        // request was built.
        if (pendingRequest != null) {
            TransactionChannelLogic.getInstance().removeResponseListener(pendingRequest);
        }
    }

    @Override
    public String toString() {
        // Shows the constructor inputs only, not the bounds computed during execute.
        return "MsgGetDiffTransaction{" +
                "chatID=" + chatId +
                ", chatType=" + chatType +
                ", size=" + size +
                ", msgDBID=" + msgDbId +
                ", timeout=" + timeout +
                ", isForward=" + isForward +
                ", preload=" + preload +
                "} " + super.toString();
    }
}
