/*
 * Runs the verification box: it fetches unread counts and paged request lists over HTTP, prepares
 * each parsed SysMessage (ver type, message time, display type, and keeping a local status of 4 or
 * 5), stores list pages in the SysMessage table and hands results to the UI as UIEvent bundles.
 * Unread results go to showLatestNotification. That method checks the conversation record read by
 * fillBuilderValue(1L, 0, ...) to decide whether to raise a system notification and tell
 * RecentConversationLogic. Read positions are sent as a VerifyReadAckCommand through NetManager
 * and written into that same conversation record by updateReadPosition, both after local reports
 * and when the server pushes a read-ack notify. As a CommandReceiver it gets the ack and notify
 * responses whose command names getKeys returns.
 */
package com.baidu.hi.logic;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SystemMessage;
import com.baidu.hi.activities.SystemMsgDetail;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.bean.command.VerifyReadAckCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.VerifyReadAckResponse;
import com.baidu.hi.bean.response.VerifyReadAckNotifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PeerInfoManager;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.SysMessageDBUtil;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.entity.ContentItem;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.MessageBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 申请验证箱
 */
public class VerifyBoxLogic implements CommandReceiver {
    private static final String TAG = "VerifyBoxLogic";

    /**
     * Volatile so that a thread passing the unsynchronised null check in getInstance sees a fully
     * built object.
     */
    private static volatile VerifyBoxLogic instance;

    /**
     * Taken once when the singleton is built; showLatestNotification uses it to pass the newest
     * message and the total unread count on.
     */
    private final RecentConversationLogic notifier = RecentConversationLogic.getInstance();

    /**
     * 单例
     *
     * @return instance
     */
    public static VerifyBoxLogic getInstance() {
        // Double-checked locking: the outer check avoids taking the lock once the instance exists,
        // and the inner check stops two racing threads from each building one.
        if (instance == null) {
            synchronized (VerifyBoxLogic.class) {
                if (instance == null) {
                    instance = new VerifyBoxLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 请求未读数的列表
     */
    public void requestUnreadCount() {
        // Only the account is sent; the reply holds one entry per message category, each with its
        // own unread count and latest messages.
        Map<String, String> params = new HashMap<>();
        params.put("bdid", AccountUtil.getInstance().getAccount());
        String url = "https://api.example/vbox/get/unreadcount";
        HttpClientManager.getInstance().getAsync(url, params, null, new HttpCallback() {
            @Override
            public void fail(int code, String msg) {
                LogUtil.e(TAG, "code-->" + code);
            }

            @Override
            public void receive(String response) {
                JSONObject json = JSON.parseObject(response);
                LogUtil.d(TAG, "getLatestVBoxMessage response:" + json);
                // fastjson's getIntValue yields 0 when "code" is absent, so a reply without a code
                // is handled as a success.
                int resultCode = json.getIntValue("code");
                if (resultCode == 0) {
                    JSONArray unreadArray = json.getJSONArray("unread");
                    handleUnreadList(unreadArray);
                } else {
                    // A non-zero server code goes through the same fail path as a transport error,
                    // which only logs; msg is null here.
                    fail(resultCode, null);
                }
            }
        });
    }
    /**
     * 处理未读数的json
     *
     * @param unreadArray 未读消息的数组
     */
    void handleUnreadList(final JSONArray unreadArray) {
        // Collects the latest messages of every category into one list and sums all unread counts.
        // It then notifies about at most one message, the first after sorting.
        List<SysMessage> allSystemMessages = new ArrayList<>();
        int totalUnreadCount = 0;
        for (int i = 0; i < unreadArray.size(); i++) {
            final JSONObject singleTypeUnreadObj = unreadArray.getJSONObject(i);
            int unreadCount = singleTypeUnreadObj.getIntValue("unreadcount");
            // The count is added before last_msg is parsed, so an entry whose message list is null
            // still counts. Example: entries with unreadcount 2 and 3 give a total of 5 even if
            // the second has no messages.
            totalUnreadCount += unreadCount;
            final String messageString = singleTypeUnreadObj.getString("last_msg");
            final List<SysMessage> messageList = JSONArray.parseArray(messageString, SysMessage.class);
            // A null list for an entry skips only that entry; the other entries are still
            // collected.
            if (messageList == null) {
                continue;
            }
            for (final SysMessage message: messageList) {
                // The type is read from the enclosing entry: type 1 is filled as a user message,
                // and every other type as a group message.
                if (singleTypeUnreadObj.getIntValue("type") == 1) {
                    fillUserMessage(message);
                    allSystemMessages.add(message);
                } else {
                    boolean isDisplay = true;
                    if (message.getReqType() == 10003) {
                        if (message.getFinisherUid() != AccountUtil.getInstance().getImid()) {
                            // 不是自己完成的加成员消息不处理
                            isDisplay = false;
                        }
                    }
                    if (isDisplay) {
                        fillGroupMessage(message);
                        allSystemMessages.add(message);
                    }
                }
            }
        }
        // If filtering removed every message, no notification is shown even when totalUnreadCount
        // is above zero.
        if (!allSystemMessages.isEmpty()) {
            // Ordering comes from SysMessage's own compareTo; whatever sorts first is treated as
            // the latest message.
            Collections.sort(allSystemMessages);
            showLatestNotification(allSystemMessages.get(0), totalUnreadCount);
        }
    }

    /**
     * 请求验证箱列表
     *
     * @param page 从第几页开始
     */
    public void requestVerifyList(final int page) {
        // Without a connection, no request is made and no UI event is sent.
        if (!NetworkUtil.checkConnectedWithToast()) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("bdid", AccountUtil.getInstance().getAccount());
        // Both categories are asked for in one call; the reply splits them into "group" and "user"
        // arrays inside "verifylist".
        params.put("type", "1,2");
        params.put("page", String.valueOf(page));
        params.put("num", "5");
        String url = "https://api.example/vbox/get/verifylist";
        HttpClientManager.getInstance().getAsync(url, params, null, new HttpCallback() {
            @Override
            public void fail(int code, String msg) {
                LogUtil.e(TAG, "code-->" + code);
            }

            @Override
            public void receive(String response) {
                JSONObject json = JSON.parseObject(response);
                LogUtil.d(TAG, "getVBoxMessageList response:" + json);
                int resultCode = json.getIntValue("code");
                if (resultCode == 0) {
                    JSONObject list = json.getJSONObject("verifylist");
                    // The page is passed on so the handler can tell a first page, which resets
                    // local data, from later pages.
                    handleVerifyListResponse(page, list);
                } else {
                    fail(resultCode, null);
                }
            }
        });
    }

    /**
     * 处理消息集合的内容
     *
     * @param page  页数
     * @param json  网络JSON
     */
    void handleVerifyListResponse(final int page, final JSONObject json) {
        // storeMessageList gets the filtered, filled messages to save. needUpdateList gets the
        // first raw element of each array and is used only for the read report.
        List<SysMessage> storeMessageList = new ArrayList<>();
        List<SysMessage> needUpdateList = new ArrayList<>();

        final String groupString = json.getString("group");
        final List<SysMessage> groupMessage =  JSON.parseArray(groupString, SysMessage.class);
        if (groupMessage != null && !groupMessage.isEmpty()) {
            // The first group element is taken before filtering, so it is reported even if it is
            // later dropped as a 10003 message finished by someone else.
            needUpdateList.add(groupMessage.get(0));
            for (final SysMessage message : groupMessage) {
                boolean isDisplay = true;
                if (message.getReqType() == 10003) {
                    if (message.getFinisherUid() != AccountUtil.getInstance().getImid()) {
                        // 不是自己完成的加成员消息不处理
                        isDisplay = false;
                    }
                }
                if (isDisplay) {
                    fillGroupMessage(message);
                    storeMessageList.add(message);
                }
            }
        }

        final String userString = json.getString("user");
        final List<SysMessage> userMessage = JSON.parseArray(userString, SysMessage.class);
        if (userMessage != null && !userMessage.isEmpty()) {
            needUpdateList.add(userMessage.get(0));
            for (final SysMessage message : userMessage) {
                fillUserMessage(message);
            }
            // User messages are never filtered; every parsed one is filled and stored.
            storeMessageList.addAll(userMessage);
        }
        Collections.sort(storeMessageList);

        // Only the first page clears the table and reports the read position. Later pages are
        // added on top of the rows already stored.
        if (page == 1) {
            SysMessageDBUtil.getInstance().deleteAll();
            sendReadReport(needUpdateList);
        }

        boolean hasMore = true;
        SysMessageDBUtil.getInstance().replaceAll(storeMessageList);
        // findCount is how many rows to read back. A full page gives page × 10; a short page gives
        // the earlier pages plus this page's size. Example: page 2 with 10 stored gives 20, page 2
        // with 4 stored gives 14, and page 1 with 0 stored gives 0.
        int findCount = page * 10;
        if (storeMessageList.size() < 10) {
            findCount = (page - 1) * 10 + storeMessageList.size();
        }
        // The UI gets every row stored so far, newest first by msg_time, not just the current
        // page.
        final List<SysMessage> storeMessageListFromDb = SysMessageDBUtil.getInstance().findListWithOrder(null, null, "msg_time desc", findCount + "");
        // && binds tighter than ||, so hasMore turns false when neither groupmore nor usermore is
        // 1, or when the database read returned nothing.
        if (1 != json.getIntValue("groupmore")
                && 1 != json.getIntValue("usermore")
                || storeMessageListFromDb.isEmpty()) {
            hasMore = false;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasMore", hasMore);
        bundle.putParcelableArrayList("messageList", (ArrayList<? extends Parcelable>) storeMessageListFromDb);
        // Listeners for event 12567 get the "hasMore" flag and the accumulated "messageList".
        UIEvent.getInstance().sendBundle(12567, bundle);
    }

    /**
     * 获取json 解析SysMessage
     *
     * @param json json
     * @return list
     */
    List<SysMessage> parseVerifyList(final JSONObject json) {
        // Applies the same filtering and filling as handleVerifyListResponse but writes nothing to
        // the database. It always sends a read report for the first element of each non-empty
        // array.
        List<SysMessage> storeMessageList = new ArrayList<>();
        List<SysMessage> needUpdateList = new ArrayList<>();

        final String groupString = json.getString("group");
        final List<SysMessage> groupMessage =  JSON.parseArray(groupString, SysMessage.class);
        if (groupMessage != null && !groupMessage.isEmpty()) {
            needUpdateList.add(groupMessage.get(0));
            for (final SysMessage message : groupMessage) {
                boolean isDisplay = true;
                if (message.getReqType() == 10003) {
                    if (message.getFinisherUid() != AccountUtil.getInstance().getImid()) {
                        // 不是自己完成的加成员消息不处理
                        isDisplay = false;
                    }
                }
                if (isDisplay) {
                    fillGroupMessage(message);
                    storeMessageList.add(message);
                }
            }
        }

        final String userString = json.getString("user");
        final List<SysMessage> userMessage = JSON.parseArray(userString, SysMessage.class);
        if (userMessage != null && !userMessage.isEmpty()) {
            needUpdateList.add(userMessage.get(0));
            for (final SysMessage message : userMessage) {
                fillUserMessage(message);
            }
            storeMessageList.addAll(userMessage);
        }

        // When both arrays are null or empty the list is empty, and sendReadReport then does
        // nothing.
        sendReadReport(needUpdateList);
        Collections.sort(storeMessageList);
        return storeMessageList;
    }

    /**
     * 组装好人物类型的消息
     *
     * @param message 消息
     */
    private void fillUserMessage(final SysMessage message) {
        // Ver type 1 marks a user message; fillGroupMessage uses 2.
        message.setVerType(1);
        // The message time is the baseMsgId with its low 20 bits dropped. Example: 5242880 (5 ×
        // 2^20) becomes "5".
        message.setMsgTime(String.valueOf(message.getBaseMsgId() >> 20));
        // When the current user sent the request, only request type 10001 gets a display type: 3
        // when status is 1, otherwise 0. Other request types keep the parsed value.
        if (message.getFromUid() == AccountUtil.getInstance().getImid()) {
            switch (message.getReqType()) {
                case 10001:
                    message.setDisplayType(message.getStatus() == 1 ? 3 : 0);
                    break;
                default:
                    break;
            }
        } else {
            // For requests from others, the display type depends on the current user's account
            // type: 5 for type 3, otherwise 2.
            int status = AccountUtil.getInstance().getNowUser().getAccountType();
            if (status == 3) {
                message.setDisplayType(5);
            } else {
                message.setDisplayType(2);
            }
        }

        // 本地状态为4或5时沿用本地状态
        SysMessage local = SysMessageDBUtil.getInstance().get(message.getId());
        if (local != null && (local.getStatus() == 4 || local.getStatus() == 5)) {
            message.setStatus(local.getStatus());
        }
    }

    /**
     * 组装好群组的消息
     *
     * @param message 消息
     */
    private void fillGroupMessage(final SysMessage message) {
        // Ver type 2 marks a group message. The time is derived in the same way as in
        // fillUserMessage.
        message.setVerType(2);
        message.setMsgTime(String.valueOf(message.getBaseMsgId() >> 20));

        // Types 10002 and 10005 pick a display type depending on whether the current user sent
        // them. The other known types map to one fixed value each, and unknown types keep the
        // parsed display type.
        switch (message.getReqType()) {
            case 10002:
                if (message.getFromUid() == AccountUtil.getInstance().getImid()) {
                    message.setDisplayType(7);
                } else {
                    message.setDisplayType(6);
                }
                break;
            case 10003:
                message.setDisplayType(8);
                break;
            case 10004:
                message.setDisplayType(13);
                break;
            case 10005:
                if (message.getFromUid() == AccountUtil.getInstance().getImid()) {
                    message.setDisplayType(12);
                } else {
                    message.setDisplayType(11);
                }
                break;
            case 10006:
                message.setDisplayType(9);
                break;
            case 10007:
                message.setDisplayType(10);
                break;
            case 10008:
                message.setDisplayType(14);
                break;
            default:
                break;
        }
        // 本地状态为4或5时沿用本地状态
        final SysMessage local = SysMessageDBUtil.getInstance().get(message.getId());
        if (local != null && (local.getStatus() == 4 || local.getStatus() == 5)) {
            message.setStatus(local.getStatus());
        }
    }

    /**
     * 忽略消息
     *
     * @param type 类型
     * @param verId 验证id
     */
    public void sendIgnoreMessage(final int type, final long verId) {
        // If building the body throws, the error is logged and the request is still posted with
        // whatever fields were added.
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("bdid", AccountUtil.getInstance().getAccount());
            json.put("type", type);
            json.put("vid", verId);
        } catch (JSONException e) {
            LogUtil.e(TAG, "", e);
        }
        HttpClientManager.getInstance().postJsonObject("https://api.example/vbox/ignore/verifylist", json, null, new HttpCallback() {
            @Override
            public void fail(final int code, final String msg) {
                // Transport failures and server rejections both raise event 12564. The payload is
                // the numeric code here and the server's msg text on a rejection.
                UIEvent.getInstance().sendWithString(12564, code + "");
            }

            @Override
            public void receive(final String response) {
                final JSONObject json = JSON.parseObject(response);
                LogUtil.d(TAG, "sendIgnoreMessage response: " + json);
                final int code = json.getIntValue("code");
                final String message = json.getString("msg");
                // The local status becomes 3 only when the server accepts the ignore.
                if (code == 0) {
                    // The database is updated before event 12563 is sent, so listeners that reload
                    // rows already see status 3 for this verId.
                    SysMessageDBUtil.getInstance().updateStatusById(verId, 3);
                    Bundle data = new Bundle();
                    data.putLong("verId", verId);
                    UIEvent.getInstance().sendBundle(12563, data);
                } else {
                    UIEvent.getInstance().sendWithString(12564, message);
                }
            }
        });
    }

    /**
     * 如果顶部可见就刷新
     *
     * @param message 消息
     */
    public void refreshIfVisible(final SysMessage message) {
        // The unread count is refreshed on every call, whatever screen is showing.
        requestUnreadCount();
        // The list is fetched again only while one of the two verification box screens is on top,
        // and always from page 1.
        boolean topIsVerifyBox = BaseBridgeActivity.getTopActivity() instanceof SystemMessage ||
                BaseBridgeActivity.getTopActivity() instanceof SystemMsgDetail;
        if (topIsVerifyBox) {
            Map<String, String> params = new HashMap<>();
            params.put("bdid", AccountUtil.getInstance().getAccount());
            params.put("type", "1,2");
            params.put("page", "1");
            params.put("num", "5");
            String url = "https://api.example/vbox/get/verifylist";
            HttpClientManager.getInstance().getAsync(url, params, null, new HttpCallback() {
                @Override
                public void fail(int code, String msg) {
                    LogUtil.e(TAG, "code-->" + code);
                }

                @Override
                public void receive(String response) {
                    JSONObject json = JSON.parseObject(response);
                    LogUtil.d(TAG, "getVBoxMessageList response:" + json);
                    int resultCode = json.getIntValue("code");
                    if (resultCode == 0) {
                        JSONObject list = json.getJSONObject("verifylist");
                        // parseVerifyList sends the read report but stores nothing, unlike the
                        // requestVerifyList path.
                        final List<SysMessage> storeMessageList = parseVerifyList(list);
                        Bundle bundle = new Bundle();
                        // Event 12566 carries forceHasMore instead of a computed hasMore, since
                        // this refresh only covers the first page.
                        bundle.putBoolean("forceHasMore", true);
                        bundle.putParcelableArrayList("messageList", (ArrayList<? extends Parcelable>) storeMessageList);
                        UIEvent.getInstance().sendBundle(12566, bundle);
                    } else {
                        fail(resultCode, null);
                    }
                }
            });
        }
    }

    /**
     * 构造验证箱通知的话术
     *
     * @param message 消息
     * @return 话术
     */
    public String buildMessageText(final SysMessage message) {
        // By default the sender is the person named in the text.
        long who = message.getFromUid();
        int status = message.getStatus();
        int displayType = message.getDisplayType();
        String name = message.getFromName();
        String id = message.getFromAccount();
        // Display types 3 and 0 name the recipient instead. Types 12, 9, 10 and 7 name whoever
        // finished the request.
        switch (displayType) {
            case 3:
            case 0:
                who = message.getToUid();
                name = message.getToName();
                id = message.getToAccount();
                break;
            case 12:
            case 9:
            case 10:
            case 7:
                who = message.getFinisherUid();
                name = message.getFinisherName();
                id = message.getFinisher();
                break;
            default:
                break;
        }
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        // The literal text "null" in the account counts as missing.
        if (TextUtils.isEmpty(id) || "null".equalsIgnoreCase(id)) {
            id = "";
        }
        String toName = message.getToName();
        if (toName == null) {
            toName = "";
        }
        // With both a name and an account, the label is "name<account>", for example "A" and "a1"
        // give "A<a1>".
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id)) {
            name = name + "<" + id + ">";
        }else {
            // Otherwise the contact found by the chosen uid fills in both values. If there is no
            // contact, the partial values stay.
            Friend friend = ContactManager.getInstance().getFriend(who);
            if (friend != null) {
                name = friend.getDisplayName();
                id = friend.baiduId;
            }
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id)) {
                name = name + "<" + id + ">";
            } else if (TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(id)) {
                    name = id;
                } else {
                    name = "--";
                }
            }
        }

        // The text stays empty for display types not listed below, and for types 7 and 12 when
        // status is neither 1 nor 2.
        String context = "";
        switch (displayType) {
            case 1:
            case 3:
                context = name + HiApplication.context.getResources().getString(R.string.system_add_and_agree);
                break;
            case 5:
                context = name + HiApplication.context.getResources().getString(R.string.system_add_your_request);
                break;
            case 0:
                context = name + HiApplication.context.getResources().getString(R.string.system_deny_your_request);
                break;
            case 2:
                context = name + HiApplication.context.getResources().getString(R.string.system_content);
                break;
            case 6:
                context = message.getAutoValidate() == 1 ?
                        HiApplication.context.getResources().getString(R.string.system_group_other_add_success, name, toName) :
                        HiApplication.context.getResources().getString(R.string.system_group_req_add, name, toName);
                break;
            case 7:
                if (status == 2) {
                    context = HiApplication.context.getResources().getString(R.string.system_group_add_failure, name);
                } else if (status == 1) {
                    context = HiApplication.context.getResources().getString(R.string.system_group_add_success, name);
                }
                break;
            case 8:
                context = HiApplication.context.getResources().getString(R.string.system_group_out, toName);
                break;
            case 9:
                String finish = HiApplication.context.getResources().getString(R.string.system_group_msg2, toName);
                // When the finisher is the current user, the "you" string replaces the name.
                String finishWho = who == AccountUtil.getInstance().getImid() ? HiApplication.context.getResources().getString(R.string.you) : name;
                context = HiApplication.context.getResources().getString(R.string.system_group_msg1, finishWho, finish);
                break;
            case 10:
                String accept = HiApplication.context.getResources().getString(R.string.system_group_msg4, toName);
                String acceptWho = who == AccountUtil.getInstance().getImid() ? HiApplication.context.getResources().getString(R.string.you) : name;
                context = HiApplication.context.getResources().getString(R.string.system_group_msg3, acceptWho, accept);
                break;
            case 11:
                context = HiApplication.context.getResources().getString(R.string.system_transfer_to_you, name, toName);
                break;
            case 12:
                if (status == 2) {
                    context = HiApplication.context.getResources().getString(R.string.system_refuse_transfer_request, name, toName);
                } else if (status == 1) {
                    context = HiApplication.context.getResources().getString(R.string.system_accept_transfer_request, name, toName);
                }
                break;
            case 13:
                context = HiApplication.context.getResources().getString(R.string.system_disband_group, toName);
                break;
            case 14:
                context = HiApplication.context.getResources().getString(R.string.system_group_msg6, name, toName);
                break;
            case 15:
                context = HiApplication.context.getResources().getString(R.string.group_sys_msg1) + toName + HiApplication.context.getResources().getString(R.string.group_sys_msg2);
                break;
            case 16:
                final String groupString = HiApplication.context.getResources().getString(R.string.group);
                final String msgString = HiApplication.context.getResources().getString(R.string.system_quit_group);
                final String whoString = HiApplication.context.getResources().getString(R.string.you);
                String res = who == AccountUtil.getInstance().getImid() ? whoString : name;
                // msgString is the format pattern, and the group label plus toName is filled into
                // it.
                res += String.format(msgString, groupString + toName);
                context = res;
                break;
            default:
                break;
        }
        return context;
    }

    /**
     * 异步上报已读
     */
    public void reportUnreadAsync() {
        // Runs on the thread pool because it reads the database and then sends a network command.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<SysMessage> need = new ArrayList<>();
                // Takes the last stored message for type 1 and for type 2. A type with no messages
                // adds nothing, so the list may be empty.
                SysMessage userLast = SysMessageDBUtil.getInstance().findLastMessage(1);
                if (userLast != null) {
                    need.add(userLast);
                }
                SysMessage groupLast = SysMessageDBUtil.getInstance().findLastMessage(2);
                if (groupLast != null) {
                    need.add(groupLast);
                }
                sendReadReport(need);
            }
        });
    }

    /**
     * 上报已读
     *
     * @param list list
     */
    void sendReadReport(final List<SysMessage> list) {
        // An empty list sends no command and leaves the read position unchanged.
        if (!list.isEmpty()) {
            final long imid = AccountUtil.getInstance().getImid();
            final VerifyReadAckCommand command = new VerifyReadAckCommand(imid, list);
            NetManager.getInstance().send(command);
            // Finds the largest baseMsgId in the list. Example: 40 and 75 give 75.
            long lastId = 0;
            for (SysMessage message: list) {
                lastId = lastId < message.getBaseMsgId() ? message.getBaseMsgId() : lastId;
            }
            // The local unread count is set to 0 right after sending, without waiting for the ack.
            // onResponse only logs the ack.
            updateReadPosition(0, lastId);
        }
    }

    /**
     * 显示最新的通知
     *
     * @param message message
     * @param count 未读数
     */
    private void showLatestNotification(final SysMessage message, final int count) {
        if (message != null) {
            final ConversationDbUtil dbUtil = ConversationDbUtil.create();
            // Reads the id, msg_key_one and unread_count columns of the conversation record. An id
            // of -1 or below means no record exists.
            ConversationDBUtil.getInstance().fillBuilderValue(1L, 0, new String[] {"_id", "msg_key_one", "unread_count"}, dbUtil);
            // 会话不存在、有更新的消息或仍有未读时才通知
            if (dbUtil.getValue().getId() <= -1 || message.getBaseMsgId() > dbUtil.getValue().getMsgKeyOne() || dbUtil.getValue().getUnreadCount() != 0) {
                // The system notification needs a positive count, but the recent-conversation
                // notifier is called even when the count is 0.
                if (count > 0) {
                    showSystemNotification(message);
                }
                notifier.onSysMessageReceived(message, count);
            }
        }
    }

    /**
     * 更新最新的大小
     *
     * @param unreadCount 未读数
     * @param supremeId 最大值
     */
    private void updateReadPosition(final int unreadCount, final long supremeId) {
        final ConversationDbUtil dbUtil = ConversationDbUtil.create();
        // Only the id is loaded. It is needed to know whether the record exists before the builder
        // overwrites its unread count and msg_key_one.
        ConversationDBUtil.getInstance().fillBuilderValue(1L, 0, new String[] {"_id"}, dbUtil);
        // When no conversation record exists, nothing is saved and event 37 is not sent.
        if (dbUtil.getValue().getId() > -1) {
            dbUtil.withUnreadCount(unreadCount)
                    .withMsgKeyOne(supremeId);
            ConversationDBUtil.getInstance().saveBuilder(dbUtil);
            UIEvent.getInstance().send(37);
        }
    }

    /**
     * 展示系统的消息
     *
     * @param message 消息
     */
    private void showSystemNotification(final SysMessage message) {
        final PeerInfo pc = PeerInfoManager.getInstance().findPcPeerInfo();
        // Nothing is shown while offline. When online, a notification appears if online push is
        // switched on, or if there is no PC peer, or the PC peer's status is 3.
        if ((HiApplication.isOnline()
                && SettingLogic.getInstance().getOnlinePushSwitch() == UserSetDeviceCommand.ONLINE_PUSH_SWITCH.ONLINE_PUSH_OPEN) ||
                (HiApplication.isOnline() && (pc == null || pc.status == 3))) {
            ContentItem contentItem = new ContentItem();
            contentItem.title = HiApplication.context.getString(R.string.system_msg);
            contentItem.content = buildMessageText(message);
            // updateTime is taken from the message id.
            contentItem.updateTime = message.getId();
            MessageBox.getInstance().showSystemNotification(contentItem);
        }
    }


    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        // The ack for this client's own report is only logged, whatever its code.
        if (response instanceof VerifyReadAckResponse) {
            VerifyReadAckResponse readAckResponse = (VerifyReadAckResponse) response;
            if (readAckResponse.code == 200) {
                LogUtil.d(TAG, "上报成功");
            } else {
                LogUtil.d(TAG, "上报失败");
            }
        } else if (response instanceof VerifyReadAckNotifyResponse) {
            LogUtil.d(TAG, "VerifyReadAckNotifyResponse");
            final VerifyReadAckNotifyResponse ackResponse = (VerifyReadAckNotifyResponse) response;
            // A server push moves the read position to lastBaseMsgId and resets the unread count
            // to 0, the same way a local report does.
            updateReadPosition(0, ackResponse.lastBaseMsgId);
        }
    }

    /**
     * A timed-out read report is dropped; it is not retried.
     */
    @Override
    public void onTimeout(ProtocolCommand command) {

    }

    @Override
    public List<String> getKeys() {
        // Both command names are returned, so replies to VerifyReadAckCommand and the server's
        // read-ack notifications are routed to onResponse.
        List<String> list = new ArrayList<>();
        list.add(VerifyReadAckCommand.getCommandName());
        list.add(VerifyReadAckCommand.getNotifyCommandName());
        return list;
    }
}
