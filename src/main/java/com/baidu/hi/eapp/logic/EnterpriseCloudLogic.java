/*
 * Tracks files shared from an enterprise app into the current conversation. createMessageArray
 * turns each shared file into a FileSendTask on the thread pool, ProgressTransaction objects keyed
 * by the message's sharedKey poll upload progress, and the notify methods forward outcomes to the
 * single MessageSendListener. Chat id and type are read from MessageLogic at call time, while
 * agentId comes from setAgentId and stays 0 until that is called. Session context requests add
 * agent id, chat id and chat type to the body and answer the web page through CallJsFunctionEvent.
 */
package com.baidu.hi.eapp.logic;

import android.content.Context;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.callback.EappStatusListener;
import com.baidu.hi.eapp.callback.MessageSendListener;
import com.baidu.hi.eapp.entity.AgentKeyEntity;
import com.baidu.hi.eapp.entity.json.EEShareFileEntity;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.upload.FileSendTask;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.RecentConversationLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.utils.FileTypeDetector;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.webapp.core.webview.WebViewInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseCloudLogic {

    public static final String SESSION_CONTEXT_URL = Constant.EAPP_SERVER_URL + "app/sessioncontextget";

    private static volatile EnterpriseCloudLogic instance;

    /**
     * Set by setAgentId and read by createMessageArray and postSessionContextRequest;
     * fetchEappContext uses its own argument instead.
     */
    private long agentId;

    /**
     * Filled by addPendingDeleteChats and searched by containsTaskId through each chat's extra
     * field; only clearAll empties it.
     */
    private final List<MessageChat> pendingDeleteChats = new ArrayList<>();

    /**
     * Progress pollers keyed by sharedKey; it is a plain HashMap, and getProgressTasks hands out
     * this same instance rather than a copy.
     */
    private Map<String, ProgressTransaction> progressTasks = new HashMap<>();

    /**
     * Holds one listener at a time; the notify methods return false while it is null.
     */
    private MessageSendListener eappResultListener;

    private EnterpriseCloudLogic() {

    }

    public void addPendingDeleteChats(Map<String, List<MessageChat>> pendingTaskChats) {
        List<MessageChat> pendingTasks;
        // The chat type picks the key prefix: 2 gives group@, 6 gives topic@ and anything else
        // gives normal@, followed by the current chat id, e.g. type 2 in chat 1001 looks up
        // group@1001. Entries are appended, so adding the same list twice keeps duplicates.
        switch (MessageLogic.getInstance().getChatType()) {
            case 2: // 群聊队列
                pendingTasks = pendingTaskChats.get("group@" + getCurrentChatId());
                if (pendingTasks != null) {
                    for (MessageChat messageChat : pendingTasks) {
                        LogUtil.D("EnterpriseCloudLogic", "---neeDeleteChat--" + messageChat.extra);
                    }
                    pendingDeleteChats.addAll(pendingTasks);
                }
                break;
            case 6: // 话题

                pendingTasks = pendingTaskChats.get("topic@" + getCurrentChatId());
                if (pendingTasks != null) {
                    for (MessageChat messageChat : pendingTasks) {
                        LogUtil.D("EnterpriseCloudLogic", "---neeDeleteChat--" + messageChat.extra);
                    }
                    pendingDeleteChats.addAll(pendingTasks);
                }
                break;
            default: // 单聊队列
                pendingTasks = pendingTaskChats.get("normal@" + getCurrentChatId());
                if (pendingTasks != null) {
                    for (MessageChat messageChat : pendingTasks) {
                        LogUtil.D("EnterpriseCloudLogic", "---neeDeleteChat--" + messageChat.extra);
                    }
                    pendingDeleteChats.addAll(pendingTasks);
                }
                break;
        }
    }

    public Map<String, ProgressTransaction> getProgressTasks() {
        return progressTasks;
    }

    public void setEappResultListener(MessageSendListener eappResultListener) {
        this.eappResultListener = eappResultListener;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public static EnterpriseCloudLogic getInstance() {
        if (instance == null) {
            synchronized (EnterpriseCloudLogic.class) {
                if (instance == null) {
                    instance = new EnterpriseCloudLogic();
                }
            }
        }
        return instance;
    }

    public void onMessageRemoved(final ChatInformation information) {
        // Refreshes the conversation entry for the removed message, then cancels any progress
        // poller stored under its sharedKey.
        RecentConversationLogic.getInstance().processRefreshConversation(information.getChatId(), information.msgType);
        removeProgress(information.sharedKey);

    }

    public long getCurrentChatId() {
        return MessageLogic.getInstance().getChatId();
    }

    public void removeProgress(String key) {

        if (key != null) {
            ProgressTransaction progressTransaction = progressTasks.get(key);
            // Cancels and removes only when the stored transaction reports the same task id as the
            // key; a null or unknown key changes nothing.
            if (progressTransaction != null && progressTransaction.getTaskId().equals(key)) {
                progressTransaction.cancel();
                progressTasks.remove(key);
            }
        }

    }

    /**
     * 分享文件
     *
     * @param sharedFiles 被分享文件
     */
    public void createMessageArray(List<EEShareFileEntity> sharedFiles) {
        if (sharedFiles != null) {
            // The latch is sized to the list and passed to every FileSendTask; await blocks the
            // calling thread until the count reaches zero, so an empty list returns at once. An
            // interrupt is only printed, and the method then returns.
            CountDownLatch countDownLatch = new CountDownLatch(sharedFiles.size());
            for (EEShareFileEntity eeShareFileEntity : sharedFiles) {
                LogUtil.D("EnterpriseCloudLogic", "---createMessageArray--" + eeShareFileEntity.getTaskid()
                        + "   name:" + eeShareFileEntity.getFname());
                // Each file gets a key built from its task id and the stored agentId; chat id and
                // chat type are read again for each file, from whichever chat is current at that
                // moment.
                AgentKeyEntity agentKeyEntity = new AgentKeyEntity(eeShareFileEntity.getTaskid(), agentId);
                submitShareFileTask(countDownLatch, eeShareFileEntity, getCurrentChatId(),
                        MessageLogic.getInstance().getChatType(), agentKeyEntity);
            }
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }


    private void submitShareFileTask(CountDownLatch countDownLatch, EEShareFileEntity shareFileEntity,
                                     final long chatId, final int chatType,
                                     AgentKeyEntity key) {
        // The extension comes from FileTypeDetector applied to the file name, and the task is
        // queued on the shared thread pool.
        final FileSendTask task = new FileSendTask(countDownLatch, chatId, chatType,
                FileTypeDetector.getExtension(shareFileEntity.getFname()),
                shareFileEntity.getFname(), shareFileEntity.getFsize(), key);
        ThreadPoolManager.getInstance().addTask(task);
    }


    public void clearAll() {
        pendingDeleteChats.clear();
        // Every non-null transaction is cancelled before the map is cleared.
        for (ProgressTransaction progressTransaction : progressTasks.values()) {
            if (progressTransaction != null) {
                progressTransaction.cancel();
            }
        }
        progressTasks.clear();
    }


    public boolean notifyProgress(String taskId, int total, int complete, int percent) {

        LogUtil.D("EnterpriseCloudLogic", "--eappResultListener--" + eappResultListener);

        // Forwards only when a listener is set and both counts are positive, e.g. total 10 with
        // complete 0 returns false and reports nothing.
        if (eappResultListener != null && total > 0 && complete > 0) {
            eappResultListener.onProgress(taskId, total, complete, percent);
            return true;
        }
        return false;
    }

    public boolean notifyFailed(String taskId, String eappUrl) {
        // The poller is dropped first; the listener is then called through onProgress with eappUrl
        // as the id and fixed values in place of real counts.
        removeProgress(taskId);
        if (eappResultListener != null) {
            eappResultListener.onProgress(eappUrl, 99, 99, 100);
            return true;
        }
        return false;

    }

    public boolean notifyTaskResult(String taskId, ChatInformation information) {
        // The poller for taskId is removed before the final ChatInformation and its link entity
        // are delivered.
        removeProgress(taskId);
        if (eappResultListener != null) {
            eappResultListener.onResult(information, information.getLinkEntity());
            return true;
        }
        return false;

    }


    public boolean notifyMessageReceived(String taskId, int chatId, int chatType) {
        removeProgress(taskId);
        if (eappResultListener != null) {
            eappResultListener.onMessage(chatId, chatType);
            return true;
        }
        return false;

    }

    public void getSessionContext(final JSONObject jsonObject, final WebViewInitializer webViewInitializer) {
        postSessionContextRequest(jsonObject, webViewInitializer, new HttpCallback() {
            @Override
            public void receive(String response) {
                // For code 200 only the data object, with code 200 added, goes to the page
                // listener LISTENER_EE_SESSION_GET; any other code sends the whole reply with msg
                // replaced by localized text from getErrorMessage, e.g. 403 gives not_use_app.
                com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(response);
                LogUtil.D("EnterpriseCloudLogic", "---getSessionReceive--" + object.toString());
                if (object.getInteger("code") == 200) {
                    com.alibaba.fastjson.JSONObject dataJson = object.getJSONObject("data");
                    dataJson.put("code", 200);
                    CallJsFunctionEvent.callFunction("LISTENER_EE_SESSION_GET", dataJson.toString());
                } else {
                    object.put("msg", getErrorMessage(object.getInteger("code")));
                    CallJsFunctionEvent.callFunction("LISTENER_EE_SESSION_GET", object.toString());
                }

            }

            @Override
            public void fail(int failCode, String failMsg) {
                LogUtil.E("EnterpriseCloudLogic", "---getSessionFaile---" + failCode + "   url:" + failMsg);
                // A network failure answers the page with a JSON body holding only the failure
                // code.
                CallJsFunctionEvent.callFunction("LISTENER_EE_SESSION_GET", "{\"code\":" + failCode + "}");
            }
        });
    }

    private void postSessionContextRequest(JSONObject entity, WebViewInitializer webViewInitializer, HttpCallback callback) {
        LogUtil.D("EnterpriseCloudLogic", "--entity--" + entity.toString());

        // Writes into the caller's JSONObject, so that object is changed; a put failure is only
        // logged, and the request is still sent.
        try {
            entity.put("agent_id", agentId);
            entity.put("chat_id", getCurrentChatId());
            entity.put("chat_type", MessageLogic.getInstance().getChatType());
        } catch (JSONException e) {
            LogUtil.E("EnterpriseCloudLogic", "---putJSON error--" + e.getMessage());
        }
        HttpClientManager.getInstance().postJsonObject(SESSION_CONTEXT_URL, entity, null, callback);
    }


    public void fetchEappContext(Context context, long agentId, com.alibaba.fastjson.JSONObject postParam,
                                 HttpCallback httpCallback) {
        // The caller's fastjson object is modified in place, and agent_id comes from the argument
        // rather than the field.
        postParam.put("agent_id", agentId);
        postParam.put("chat_id", getCurrentChatId());
        postParam.put("chat_type", MessageLogic.getInstance().getChatType());
        postParam.put("context_type", 1); // 是否获取内部上下文数据，1获取，0不获取

        LogUtil.d("EappLogic", postParam.toString());
        HttpClientManager.getInstance().postFastJson(SESSION_CONTEXT_URL, postParam, (HttpHeader[]) null, httpCallback);
    }

    public String getErrorMessage(int code) {
        int resId;
        // 400, 401 and 403 map to their own strings; any other code, 200 included, gets the
        // unknown error text.
        switch (code) {
            case 400:
                resId = R.string.app_not_support;
                break;
            case 401:
                resId = R.string.not_in_corp;
                break;
            case 403:
                resId = R.string.not_use_app;
                break;
            default:
                resId = R.string.unkown_error;
                break;
        }
        return HiApplication.getInstance().getString(resId);
    }

    public void startAllProgress() {
        // Asks every stored non-null transaction for fresh progress.
        for (ProgressTransaction progressTransaction : progressTasks.values()) {
            if (progressTransaction != null) {
                progressTransaction.requestProgress();
            }
        }
    }

    public boolean queryProgress(ChatInformation item) {

        // Returns true when a poll was started, or for a type 52 message with no link entity,
        // where no poll is needed. Returns false for a null item or sharedKey, for a non-52
        // message with no transaction, or when the existing transaction's status is not 0.
        if (item != null && item.sharedKey != null) {
            ProgressTransaction progressTransaction = progressTasks.get(item.sharedKey);

            LogUtil.D("EnterpriseCloudLogic", "----queryProgress--" + progressTransaction);
            if (progressTransaction == null) {
                // 52: 应用分享消息
                if (item.getDisplayMsgType() == 52) {

                    if (item.getLinkEntity() == null) {
                        return true;
                    }

                    AgentKeyEntity entity = new AgentKeyEntity(item.getLinkEntity().getTaskId(),
                            item.getLinkEntity().getAgentId());

                    progressTransaction = new ProgressTransaction(
                            new EappStatusListener(item), entity);
                    progressTransaction.requestProgress();
                    // Stored under sharedKey so that removeProgress and later queries find this
                    // same transaction.
                    progressTasks.put(item.sharedKey, progressTransaction);

                    return true;
                }
                return false;
            } else if (progressTransaction.getStatus() == 0) {
                progressTransaction.requestProgress();
                return true;
            }
        }
        return false;
    }

    public boolean containsTaskId(String eappTaskId) {
        // Linear scan comparing each chat's extra to the task id; chats whose extra is null never
        // match.
        for (MessageChat messageChat : pendingDeleteChats) {
            if (messageChat.extra != null && messageChat.extra.equals(eappTaskId)) {
                LogUtil.D("EnterpriseCloudLogic", "---containsTaskId--" + eappTaskId + "true");
                return true;
            }
        }
        LogUtil.D("EnterpriseCloudLogic", "---containsTaskId--" + eappTaskId + "false");
        return false;
    }
}
