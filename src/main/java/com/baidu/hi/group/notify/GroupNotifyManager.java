package com.baidu.hi.group.notify;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.group.app.push.AppNotifyPayload;
import com.baidu.hi.group.bean.GroupAppMsgEntity;
import com.baidu.hi.group.database.GroupAppMsgDBUtil;
import com.baidu.hi.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What app pages ask about their notifications and routed tasks: a notification built from page
 * data, the state of a routed message task and its removal, and a name/email search over lists the
 * page hands in.
 */
public class GroupNotifyManager {

    private static final String TAG = "GroupNotifyManager";

    private static final String APP_MSG_STATUS_COMPLETE_CALLBACK = "APP_MSG_STATUS_COMPLETE_CALLBACK";

    private static final GroupNotifyManager INSTANCE = new GroupNotifyManager();

    public static GroupNotifyManager getInstance() {
        return INSTANCE;
    }

    /**
     * A notification from the page's JSON: gid, agentId, title, content, url, data, args and
     * pushArgs. Null for unreadable data or one with neither title nor content.
     */
    public AppNotifyPayload getNotifyMessage(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        JSONObject json;
        try {
            json = JSON.parseObject(data);
        } catch (Exception e) {
            LogUtil.e(TAG, "getNotifyMessage: " + e.getMessage());
            return null;
        }
        if (json == null) {
            return null;
        }
        AppNotifyPayload payload = new AppNotifyPayload();
        payload.gid = json.getLongValue("gid");
        payload.agentId = json.getLongValue("agentId");
        payload.title = json.getString("title");
        payload.content = json.getString("content");
        payload.url = json.getString("url");
        payload.data = json.getString("data");
        payload.args = json.getString("args");
        payload.pushArgs = json.getString("pushArgs");
        if (TextUtils.isEmpty(payload.title) && TextUtils.isEmpty(payload.content)) {
            return null;
        }
        return payload;
    }

    /**
     * Answers the page with the status of a routed message task: taskID, code (the stored status,
     * or 404 when there is no such task) and error.
     */
    public void queryTaskStatus(String taskId) {
        GroupAppMsgDBUtil db = GroupAppMsgDBUtil.getInstance();
        GroupAppMsgEntity entity = db == null ? null : (GroupAppMsgEntity) db.get(taskId);
        Map<String, Object> status = new HashMap<>();
        status.put("taskID", taskId);
        if (entity == null) {
            status.put("code", 404);
            status.put("error", "no task");
        } else {
            status.put("code", entity.getStatus());
            status.put("error", "");
        }
        CallJsFunctionEvent.callFunction(APP_MSG_STATUS_COMPLETE_CALLBACK, status);
    }

    /**
     * Drops a routed message task whose end the page was told of.
     */
    public void removeTask(String taskId) {
        GroupAppMsgDBUtil db = GroupAppMsgDBUtil.getInstance();
        if (db != null && taskId != null) {
            db.deleteWhere("taskid = ?", new String[]{taskId});
        }
    }

    /**
     * The page confirms it handled the task's result: the task is done with.
     */
    public void confirmTask(String taskId) {
        removeTask(taskId);
    }

    /**
     * Looks for keyword (case-insensitive) in the names and emails at the same positions of the two
     * lists. searchKeys names the fields to look in ("name", "email"; null means both). Each match
     * puts, at its position, "match_fields" (the field) and "match_indexs" ("start-end", end
     * exclusive). A positive limit stops after that many matches.
     */
    public void search(String keyword, List<String> names, List<String> emails, List<String> searchKeys,
                       SparseArray<Map<String, String>> result, int limit) {
        if (TextUtils.isEmpty(keyword) || names == null) {
            return;
        }
        List<String> fields = searchKeys != null ? searchKeys : Arrays.asList("name", "email");
        String key = keyword.toLowerCase(Locale.getDefault());
        for (int i = 0; i < names.size(); i++) {
            if (limit > 0 && result.size() >= limit) {
                return;
            }
            for (String field : fields) {
                String text = null;
                if ("name".equals(field)) {
                    text = names.get(i);
                } else if ("email".equals(field) && emails != null && i < emails.size()) {
                    text = emails.get(i);
                }
                if (text == null) {
                    continue;
                }
                int start = text.toLowerCase(Locale.getDefault()).indexOf(key);
                if (start >= 0) {
                    Map<String, String> match = new HashMap<>();
                    match.put("match_fields", field);
                    match.put("match_indexs", start + "-" + (start + key.length()));
                    result.put(i, match);
                    break;
                }
            }
        }
    }
}
