package com.baidu.hi.appcenter;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.listener.Token;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取待办列表，结果通过 TodoListCallback 回调
 */
public class TodoListGetLoaderV2 extends RetryInfoLoader implements ResultListener {
    private final TodoListCallback callback;
    /**
     * Fixed at 2 and used in both the request body and the log message.
     */
    private final int type;

    public TodoListGetLoaderV2(long lastUpdate, TodoListCallback callback) {
        this.callback = callback;
        relativeUrl = "appcenter/get/todolist";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
        addListener(this);

        type = 2;

        JSONObject params = new JSONObject();
        try {
            params.put("bdid", AccountUtil.getInstance().getNowUser().account);
            params.put("type", type);
            params.put("last_update", lastUpdate);
            params.put("num", 200);//条数
            params.put("incr", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setParams(params);
    }

    @Override
    public void onSuccess(Token token, String string) {
        try {
            JSONObject json = new JSONObject(string);
            // optInt returns 0 for a missing ec, so a body without ec takes the success branch.
            int ec = json.optInt("ec");
            switch (ec) {
                case 0: {
                    // last_update is read as a string and then parsed. If it is missing, 0 is
                    // used, and that 0 is still saved below.
                    long lastUpdate = json.has("last_update") ? Long.parseLong(json.getString("last_update")) : 0;
                    // A missing lastest defaults to 1, which gives onLoaded latest=false. Only an
                    // explicit 0 marks the last batch.
                    int lastest = json.has("lastest") ? json.getInt("lastest") : 1;

                    if (json.has("todolist")) {
                        JSONArray newTasks = json.getJSONArray("todolist");
                        List<Long> newTaskIds = new ArrayList<>();
                        if (newTasks != null && newTasks.length() > 0) {
                            int limit = newTasks.length();
                            for (int i = 0; i < limit; i++) {
                                // Items that fail to parse are skipped without stopping the rest
                                // of the batch.
                                OATask task = OATask.fromJsonOrNull(newTasks.getJSONObject(i));
                                if (task != null) {
                                    newTaskIds.add(task.taskId);
                                    Long cursor = OATaskLogic.getInstance().updateTask(task);
                                    // A cursor of -1 is only logged. The task's id has already
                                    // been added to the reported list.
                                    if (cursor == -1L) {
                                        LogUtil.e("ToDoListGetLoaderV2", "replaceTask fail, " + task);
                                    }
                                }
                            }
                            LogUtil.I("ToDoListGetLoaderV2", "Task refreshed success type:" + type + ",size:" + newTaskIds.size());
                        }

                        // Also called when the array is empty, with an empty id list.
                        callback.onLoaded(lastest == 0, newTaskIds);
                    }

                    PreferenceUtil.forceTimestampUnfinishedTaskTail(lastUpdate);
                }
                break;
                // These codes only increase the retry count. No new request is sent here and the
                // callback is not notified.
                case 13000:
                case 13001:
                    incrementRetry();
                    break;
                // Other codes are dropped: neither onLoaded nor onError is called.
                default:
                    break;
            }
        } catch (JSONException e) {
            // JSON errors are logged and passed to the callback.
            LogUtil.e("ToDoListGetLoaderV2", "onSuccess", e);
            callback.onError(string);
        }
    }

    @Override
    public void onFailure(Token token, String string) {
        // Network failures and null bodies from BaseInfoLoader go straight to onError.
        callback.onError(string);
    }

    public interface TodoListCallback {
        /**
         * 单次成功
         *
         * @param latest 是否最后一遍
         * @param taskIds 任务们的id
         */
        void onLoaded(boolean latest, List<Long> taskIds);

        /**
         * 单次失败
         *
         * @param error 错误信息
         */
        void onError(String error);
    }
}
