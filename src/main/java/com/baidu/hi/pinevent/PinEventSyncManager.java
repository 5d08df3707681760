/*
 * Keeps pinned events in step with the server and holds them in an in-memory map keyed by uuid,
 * backed by PinEventDBUtil. requestSync sends a session-list command carrying the last saved
 * global timestamp. The reply lists the changed chats, and sendNextRequest walks that list one
 * chat at a time, starting each page request from the chat's own saved timestamp. Each page reply
 * is saved to the map and the database. Code 210 asks for the same chat again, while 200 or 220
 * store that chat's timestamp and move on. The global timestamp is saved only after every chat has
 * finished without an error. The syncing and loading flags stop syncs from overlapping, and the
 * same receiver also handles pushed events and delete results.
 */
package com.baidu.hi.pinevent;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.PinChangedSessionListCommand;
import com.baidu.hi.bean.command.PinEventListSyncCommand;
import com.baidu.hi.bean.command.PinEventUserDelCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.PinChangeSessionListResponse;
import com.baidu.hi.bean.response.PinEventListResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.mina.util.CopyOnWriteMap;

public class PinEventSyncManager implements CommandReceiver {

    /**
     * These event IDs are posted through UIEvent for push, pull and delete outcomes.
     */
    private static final int PIN_EVENT_PUSH = 720897;

    private static final int PIN_EVENT_PULL = 720898;

    private static final int PIN_EVENT_DEL = 720899;

    /**
     * This is kept so onTimeout can tell by reference whether the timed-out command is the
     * session-list request.
     */
    private PinChangedSessionListCommand syncRequest;

    /**
     * This holds only the latest page request, replaced on every page, so only its timeout counts
     * as a page failure.
     */
    private PinEventListSyncCommand pageRequest;

    /**
     * The chat list being walked, where pageIndex is the position of the chat whose page request
     * is in flight.
     */
    private PinChangeSessionListResponse pendingResponse;

    private int pageIndex = 0;

    /**
     * A failed save, an unexpected code or a page timeout sets this, which keeps the global
     * timestamp from advancing, so the next sync asks again from the old point.
     */
    private boolean hasError = false;

    /**
     * getEvents reads this map, while response handling and the background database load write to
     * it.
     */
    final Map<String, PinEventListResponse.PinEvent> pinEvents = new CopyOnWriteMap<>();

    /**
     * This is true from requestSync until the session-list reply or its timeout.
     */
    private boolean syncing = false;

    /**
     * This is true while the chats of pendingResponse are being paged through, and requestSync
     * does nothing during that time.
     */
    private boolean loading = false;

    PinEventSyncManager(){}

    @Override
    public void onResponse(BaseResponse baseResponse, ProtocolCommand baseCommand) {
        if (baseResponse instanceof PinEventListResponse) {
            PinEventListResponse response = (PinEventListResponse) baseResponse;
            if ("event_user_del".equals(baseResponse.command)) {
                // A success event is sent only for code 200 with a successful local save, and any
                // other outcome reports the reason "SERVER OR SQL".
                if (response.code == 200 && getInstance().saveEvents(response.list)) {
                    getInstance().saveEvents(response.list);
                    UIEvent.getInstance().send(PIN_EVENT_DEL);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("REASON", "SERVER OR SQL");
                    UIEvent.getInstance().sendBundle(PIN_EVENT_DEL, bundle);
                }
            } else {
                // Responses of type "N" are saved and announced as PIN_EVENT_PUSH, then the method
                // returns before the paging logic, so pageIndex and hasError are untouched.
                if (response.type.equals("N")) {
                    getInstance().saveEvents(response.list);
                    UIEvent.getInstance().send(PIN_EVENT_PUSH);
                    return;
                }
                if (!getInstance().saveEvents(response.list)){
                    hasError = true;
                }

                // pageIndex is not advanced here, so the same chat is requested again starting
                // from the timestamp this reply carries.
                if (response.code == 210) {
                    // more pages for this chat
                    pageRequest = new PinEventListSyncCommand(response.chatId, response.chatType, response.timestamp);
                    NetManager.getInstance().dispatchCommand(pageRequest, this);
                } else if (response.code == 200 || response.code == 220) {
                    // The chat's timestamp is saved before moving on, so the next sync of this
                    // chat starts where this one ended.
                    saveChatTimestamp(response.chatId, response.chatType, response.timestamp);
                    UIEvent.getInstance().send(PIN_EVENT_PULL);
                    pageIndex++;
                    sendNextRequest();
                } else {
                    // For any other code the chat's timestamp is not stored, and the walk still
                    // continues so that one chat cannot stall the others.
                    hasError = true;
                    pageIndex++;
                    sendNextRequest();
                }
            }
        } else if (baseResponse instanceof PinChangeSessionListResponse) {
            handleEventList((PinChangeSessionListResponse) baseResponse);
        }
    }

    private void sendNextRequest() {
        // For example, with 3 chats, pageIndex 3 is past the last index 2, so the walk ends,
        // loading clears, and the global timestamp is saved only if no error occurred.
        if (pageIndex > pendingResponse.list.size() - 1) {
            loading = false;
            if (!hasError) {
                saveLastTimestamp(pendingResponse.timeStamp);
            }
        } else {
            PinChangeSessionListResponse.SessionItem item = pendingResponse.list.get(pageIndex);
            long timestamp = loadChatTimestamp(item.chatId, item.chatType);
            pageRequest = new PinEventListSyncCommand(item.chatId, item.chatType, timestamp);
            NetManager.getInstance().dispatchCommand(pageRequest, this);
        }
    }

    private void handleEventList(PinChangeSessionListResponse response) {
        // syncing is cleared even when the response is ignored. A reply that arrives while
        // loading, or one with an empty list, starts no walk and saves no global timestamp.
        syncing = false;
        if (!loading && response != null && response.list.size() != 0) {
            pendingResponse = response;
            hasError = false;
            loading = true;
            pageIndex = 0;
            sendNextRequest();
        }
    }

    @Override
    public void onTimeout(ProtocolCommand baseCommand) {
        // Timeouts are matched by reference against the last commands sent. A page timeout counts
        // as an error and moves on to the next chat.
        if (baseCommand == syncRequest) {
            syncing = false;
        } else if (baseCommand == pageRequest) {
            hasError = true;
            pageIndex++;
            sendNextRequest();
        } else if (baseCommand instanceof PinEventUserDelCommand) {
            Bundle bundle = new Bundle();
            bundle.putString("REASON", "TIMEOUT");
            UIEvent.getInstance().sendBundle(PIN_EVENT_DEL, bundle);
        }
    }

    @Override
    public List<String> getKeys() {
        // These are the command and notify keys whose responses and timeouts are routed to this
        // receiver.
        List<String> keys = new ArrayList<>();
        keys.add(PinEventListSyncCommand.getCommandKey());
        keys.add(PinEventListSyncCommand.getChangeNotifyKey());
        keys.add(PinChangedSessionListCommand.getCommandKey());
        keys.add(PinEventUserDelCommand.getCommandKey());
        return keys;
    }

    /**
     * This sends a delete request for one event. The map and the database are updated only when
     * the reply reaches the "event_user_del" branch of onResponse, and a timeout reports the
     * reason "TIMEOUT" instead.
     */
    public void sendDelete(long chatId, long chatType, @NonNull PinEventListResponse.PinEvent event) {
        List<PinEventUserDelCommand.UserDelItem> items = new ArrayList<>();
        PinEventUserDelCommand.UserDelItem item = new PinEventUserDelCommand.UserDelItem();
        item.chatId = chatId;
        item.chatType = chatType;
        item.uuid = event.uuid;
        items.add(item);
        PinEventUserDelCommand command = new PinEventUserDelCommand(items);
        NetManager.getInstance().dispatchCommand(command, this);
    }

    public void requestSync() {
        // The call does nothing while a session-list request or a chat walk is in progress, or
        // when the user is logged out.
        if (!syncing && !loading && AccountUtil.getInstance().isLoggedIn()) {
            syncing = true;
            syncRequest = new PinChangedSessionListCommand(loadLastTimestamp());
            NetManager.getInstance().dispatchCommand(syncRequest, this);
        }
    }

    public List<PinEventListResponse.PinEvent> getEvents(final long chatId, final int chatType) {
        List<PinEventListResponse.PinEvent> temp = new ArrayList<>();

        for (Map.Entry<String, PinEventListResponse.PinEvent> entry : pinEvents.entrySet()) {
            // Only cached events of this chat with the "NORMAL" template and a non-zero agentId
            // are returned.
            if (entry.getValue().chatId == chatId && entry.getValue().chatType == chatType &&
                    entry.getValue().msgDataTemplate.equals("NORMAL")&& entry.getValue().agentId != 0) {
                temp.add(entry.getValue());
            }
        }

        // This call still returns an empty list. The background task fills the map from the
        // database and posts PIN_EVENT_PULL, so a later call finds the events.
        if (temp.size() == 0) {
            // nothing cached in memory: load from the database in the background
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    List<PinEventListResponse.PinEvent> events = PinEventDBUtil.getInstance()
                            .findByChatAndType(chatId, chatType);
                    if (events == null || events.size() == 0) {
                        return;
                    }
                    for (PinEventListResponse.PinEvent event : events) {
                         pinEvents.put(event.uuid, event);
                    }
                    UIEvent.getInstance().send(PIN_EVENT_PULL);
                }
            });
        }

        Collections.sort(temp, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByCreateTime((PinEventListResponse.PinEvent) lhs,
                        (PinEventListResponse.PinEvent) rhs);
            }

            public int compareByCreateTime(PinEventListResponse.PinEvent obj1, PinEventListResponse.PinEvent obj2) {
                // The arguments are reversed to sort newest first; for example, createTime 200
                // comes before 100.
                return Long.compare(obj2.createTime, obj1.createTime);
            }
        });

        return temp;
    }

    private boolean saveEvents(List<PinEventListResponse.PinEvent> events) {
        // A null or empty list counts as success. Because "&& ret" comes after each call, every
        // event is still processed after one fails, and the result is true only if all of them
        // succeeded.
        boolean ret = true;
        if (events != null && events.size() != 0) {
            ret = true;
            for (PinEventListResponse.PinEvent event : events) {
                // Events reporting success are removed from the map and the database, and every
                // other event is upserted by uuid.
                if (event.isSuccess()) {
                    pinEvents.remove(event.uuid);
                    ret = PinEventDBUtil.getInstance().deleteEvent(event) && ret;
                } else {
                    pinEvents.put(event.uuid, event);
                    ret = PinEventDBUtil.getInstance().replaceOne(event) && ret;
                }
            }
        }
        return ret;
    }

    public static PinEventSyncManager getInstance() {
        // The holder class is initialised on first use, which gives one instance created lazily
        // and safely across threads without locking.
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        final static PinEventSyncManager INSTANCE = new PinEventSyncManager();
    }

    private void saveLastTimestamp(final long timestamp) {
        PreferenceUtil.setErpPinEventSession(timestamp);
    }

    private long loadLastTimestamp() {
        return PreferenceUtil.getErpPinEventSession();
    }

    private String buildChatKey(long chatId, int chatType) {
        // This concatenates the two IDs in hex; for example, chatId 255 and chatType 2 give "ff2".
        return Long.toHexString(chatId) + Integer.toHexString(chatType);
    }

    private long loadChatTimestamp(long chatId, int chatType) {
        return PreferenceUtil.getLongValue(buildChatKey(chatId, chatType));
    }

    private void saveChatTimestamp(long chatId, int chatType, long timeStamp) {
        PreferenceUtil.putLongValue(buildChatKey(chatId, chatType), timeStamp);
    }
}
