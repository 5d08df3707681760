/*
 * Converts voice messages to text and opens a screen that shows the text. openTextDetail marks the
 * message read on a pool thread, looks up saved text in memory and then in the key-value database,
 * and launches TextDetailActivity. requestConvert sends a VoiceAsrCommand at once or after a
 * delay. The single instance, registered with the response router, receives the result in
 * onResponse or onTimeout. Results are saved to both stores and posted as VoiceAsrEvent on the app
 * bus, and a counter per md5 drives up to three retries after server errors.
 */
package com.baidu.hi.logic;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.TextDetailActivity;
import com.baidu.hi.asr.VoiceAsrEvent;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.VoiceAsrCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.VoiceAsrResponse;
import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.KeyValueEntity;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.database.KeyValueDBUtil;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AsrTextLogic implements CommandReceiver {

    private static final String TAG = "VoiceAsrLogic";

    private static volatile AsrTextLogic instance;
    /**
     * Last values set by openTextDetail; onResponse uses them when a response lacks its own md5 or
     * fid.
     */
    private long fid = 0;
    private String md5;
    /**
     * Dispatches per md5 in the current run: set to 1 on a first request, raised on each retry,
     * and removed on any 200.
     */
    private final ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * In-memory text by md5, guarded by synchronizing on the map itself; the database copy
     * outlives its clearing.
     */
    private final HashMap<String, String> textCache = new HashMap<>();

    public static AsrTextLogic getInstance() {
        if (instance == null) {
            synchronized (AsrTextLogic.class) {
                if (instance == null) {
                    instance = new AsrTextLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Registering in the constructor makes this single instance the receiver for the command names
     * returned by getKeys.
     */
    private AsrTextLogic() {
        NetManager.getInstance().getResponseRouter().register(this);
    }

    public void openTextDetail(final ChatInformation info, final boolean shouldSkipMarkRead, final boolean shouldResetUnread) {
        if (info == null) {
            return;
        }


        markRead(info, shouldSkipMarkRead, shouldResetUnread);
        md5 = info.voiceInfo.md5;
        fid = info.voiceInfo.fid;
        long duration = info.voiceInfo.d;

        String text = AsrTextLogic.getInstance().queryText(md5);
        // Without saved text, the screen opens only when the device network and the app's online
        // state are both up; with saved text it opens even offline.
        if (StringUtil.isNull(text)) {
            if (!NetworkUtil.isNetworkConnected(HiApplication.context)) {
                Toast.makeText(HiApplication.context, R.string.alert_network_error_and_retry, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!HiApplication.isOnline()) {
                Toast.makeText(HiApplication.context, R.string.alert_network_error_and_retry, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent intent = new Intent(HiApplication.context, TextDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("detail_mode", 0);
        intent.putExtra("md5", md5);
        intent.putExtra("fid", fid);
        // Null when no conversion has been saved for this md5 yet.
        intent.putExtra("text", text);
        intent.putExtra("d", duration);
        HiApplication.context.startActivity(intent);
    }


    public void requestConvert(final String md5, final long fid, long delay, final long timeoutDelta, final boolean isFirstTime) {
        LogUtil.d(TAG, "requestConvertWithDelay md5=" + md5 + ", delay=" + delay);
        final VoiceAsrCommand command = new VoiceAsrCommand(md5, fid);
        command.setTimeout(timeoutDelta);
        // A delay of 0 or 1 ms counts as immediate. The counter is updated when the command is
        // actually dispatched, not when it is scheduled.
        if (delay <= 1) {
            updateRetryCount(md5, isFirstTime);
            NetManager.getInstance().dispatchCommand(command, this);
        } else {
            ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
                @Override
                public void run() {
                    updateRetryCount(md5, isFirstTime);
                    NetManager.getInstance().dispatchCommand(command, AsrTextLogic.this);
                }
            }, delay);
        }
    }

    void updateRetryCount(String md5, boolean isFirstTime) {
        Integer count = retryCounts.get(md5);
        // Example: a first request sets 1, and three retries with isFirstTime false raise it to 2,
        // 3 and 4.
        int newCount = (count == null || isFirstTime) ? 1 : count.intValue() + 1;
        retryCounts.put(md5, newCount);
    }

    @Override
    public List<String> getKeys() {
        List<String> commands = new ArrayList<>();
        commands.add(VoiceAsrCommand.getCommandName());
        return commands;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
        if (command instanceof VoiceAsrCommand) {
            VoiceAsrEvent event = new VoiceAsrEvent(1);
            HiApplication.getInstance().postBusEvent(event);
        }
    }

    @Override
    public void onResponse(@NonNull BaseResponse response, ProtocolCommand command) {
        if (response instanceof VoiceAsrResponse) {
            VoiceAsrResponse resp = (VoiceAsrResponse) response;
            int code = resp.code;
            if (TextUtils.isEmpty(resp.md5)) {
                resp.md5 = this.md5;
            }
            if (resp.fid == 0) {
                resp.fid = this.fid;
            }
            switch (code) {
                case 200:
                    retryCounts.remove(resp.md5);
                    // A 200 with empty text is posted as code 404, and nothing is saved.
                    if (StringUtil.isNull(resp.text)) {
                        VoiceAsrEvent event = new VoiceAsrEvent(404, resp.fid, resp.md5, resp.text);
                        HiApplication.getInstance().postBusEvent(event);
                        return;
                    } else {
                        saveConvertResult(resp.md5, resp.text);
                    }
                    break;
                case 500:
                    // retry up to three times after a server error
                    Integer retryCount = retryCounts.get(resp.md5);
                    // A 500 is retried while the count is 1, 2 or 3, so there are at most three
                    // retries, each 2 s apart with a 10 s timeout. The fourth 500 (count 4), or a
                    // 500 for an md5 with no counter, falls through and posts code 500.
                    if (retryCount != null && retryCount <= 3) {
                        // The retry passes this response's fid, so its response keeps the same
                        // message.
                        requestConvert(resp.md5, resp.fid, 2000, 10 * 1000, false);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Reached for a 200 with text, an unretried 500, and any other code; the code is
            // passed on unchanged.
            VoiceAsrEvent event = new VoiceAsrEvent(code, resp.fid, resp.md5, resp.text);
            HiApplication.getInstance().postBusEvent(event);
        }
    }

    private void saveConvertResult(String md5, String text) {
        LogUtil.d(TAG, "save convert result: " + md5 + "=" + text);
        synchronized (textCache) {
            // The whole cache is emptied once it holds more than 100 entries, so it never holds
            // more than 101. Cleared texts are still found in the database by queryText.
            if (textCache.size() > 100) {
                textCache.clear();
            }
            textCache.put(md5, text);
        }

        KeyValueEntity entity = new KeyValueEntity();
        entity.setKey(md5);
        // This type must match the lookup in queryText, and it keeps these rows apart from other
        // key-value data.
        entity.setType("asr_text");
        entity.setContent(text);
        KeyValueDBUtil.getInstance().insertValue(entity);
    }

    private String queryText(String md5) {
        String text;
        LogUtil.d(TAG, "query text: md5=" + md5);
        synchronized (textCache) {
            text = textCache.get(md5);
        }
        // A database hit is returned but not copied back into textCache.
        if (text != null) {
            LogUtil.d(TAG, "query result: " + md5 + "=" + text);
        } else {
            KeyValueEntity entity = KeyValueDBUtil.getInstance().findByKeyAndType(md5, "asr_text");
            if (entity == null) {
                return null;
            }
            LogUtil.d(TAG, "db query result: " + md5 + "=" + entity.content);
            text = entity.content;
        }
        return text;

    }

    private void markRead(final ChatInformation chatInfo, final boolean shouldSkipMarkRead, final boolean shouldResetUnread) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Returns early if marking is skipped, data is missing, or the message is already
                // read, so the unread reset happens at most once per read change of this object.
                if (shouldSkipMarkRead || chatInfo == null
                        || chatInfo.voiceInfo == null
                        || chatInfo.voiceInfo.isRead) {
                    return;
                }
                chatInfo.voiceInfo.isRead = true;
                MessageChat msg = MessageLogic.getInstance().findMessage(chatInfo.msgId, chatInfo.getMsgType());
                // The unread count is reset only when the caller asks for it and the message is
                // found by id and type.
                if (shouldResetUnread && msg != null) {
                    ChatCache.getInstance().resetUnread(chatInfo.getChatId(),chatInfo.getMsgType());
                }
            }
        });
    }

}
