/*
 * Polls a server for the status of one file task and reports the outcome to a StatusCallback.
 * requestProgress posts the agent id and the task id (appName parsed as an integer) to the task
 * status endpoint. The returned status picks the path. Status 0 or 1 reports progress and reposts
 * this Runnable on a main-thread Handler after the server's delay, so run calls requestProgress
 * again. Status 2 or 3 stops the loop and reports success or failure. cancel drops any queued
 * poll.
 */
package com.baidu.hi.eapp.logic;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.callback.StatusCallback;
import com.baidu.hi.eapp.entity.AgentKeyEntity;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressTransaction implements Runnable{

    /**
     * Set to 1 while a request is in flight and otherwise holds the last server status; 3 is also
     * used for parse and server errors, and 0 after cancel or a transport failure.
     */
    int status;
    final StatusCallback callback;
    final Handler handler;
    private static final String taskStatusUrl = Constant.API_BASE_URL + "app/file/taskstatusget";
    final AgentKeyEntity task;

    public int getStatus() {
        return status;
    }

    public String getTaskId() {
        // The task id is the entity's appName; this returns null when there is no task.
        return task != null ? task.appName : null;
    }


    public ProgressTransaction(StatusCallback callback, AgentKeyEntity task) {
        this.callback = callback;
        this.task = task;
        // The Handler is bound to the main looper, so scheduled polls run on the main thread
        // whichever thread built this object.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * This only removes polls that have not run yet; a request that was already sent can still
     * answer and schedule another poll.
     */
    public void cancel() {
        status = 0;
        if (handler !=null) {
            handler.removeCallbacks(this);
        }
    }

    public void requestProgress() {
        // Without a task id there is nothing to ask for, so no request is sent and status is left
        // unchanged.
        if (task == null || task.appName ==null) {
            return;
        }
        status = 1;
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("agent_id", task.agentId);
            JSONArray jsonArray = new JSONArray();
            // appName must be numeric. If it is not, the exception is caught below and the request
            // is still sent, with agent_id but no task_ids.
            jsonArray.put(Integer.parseInt(task.appName));
            jsonObject.put("task_ids", jsonArray);

        } catch (Exception e) {
            LogUtil.E("ProgressTransaction", "---getBoothCardProgress--" + e.getMessage());
            e.printStackTrace();
        }

        HttpClientManager.getInstance()
                .postJsonObject(taskStatusUrl, jsonObject, null, new HttpCallback() {
                    @Override
                    public void receive(String response) {
                        try {
                            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);
                            int code = jsonObject.getInteger("code");
                            if (code == 200) {
                                com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data");
                                // The data object is keyed by the task id as a string, for example
                                // {"data":{"42":{...}}} when appName is "42".
                                com.alibaba.fastjson.JSONObject element = data.getJSONObject(task.appName);
                                status = element.getInteger("status");
                                LogUtil.D("ProgressTransaction", "---progressReceive---" + task.appName + " element:" + element.toString());
                                switch (status){
                                    case 0:
                                    case 1:
                                        int progress = element.getInteger("rate");
                                        // next is given in seconds. For example, next=5 gives 5000
                                        // ms, while next=0 gives 0 ms, which is raised to 1000, so
                                        // polls are at least one second apart.
                                        int waitTime = element.getInteger("next") * 1000;
                                        waitTime = waitTime < 1000 ? 1000 : waitTime;
                                        int nextProgress = element.getInteger("nextRate");
                                        if (handler != null) {
                                            // Reposting this Runnable makes run call
                                            // requestProgress again, so the loop continues until
                                            // the server reports status 2 or 3.
                                            handler.postDelayed(ProgressTransaction.this, waitTime);
                                        }
                                        callback.onProgress(progress, nextProgress, waitTime);
                                        break;
                                    case 2:
                                        LogUtil.D("ProgressTransaction", "--task--" + task);
                                        LogUtil.D("ProgressTransaction", "--taskID--" + task.appName);
                                        if (handler != null) {
                                            handler.removeCallbacks(ProgressTransaction.this);
                                        }
                                        callback.onSuccess();
                                        break;
                                    case 3:
                                        if (handler != null) {
                                            handler.removeCallbacks(ProgressTransaction.this);
                                        }
                                        callback.onFail();
                                        break;
                                }
                            } else {
                                // A code other than 200 sets status 3 and reports the code through
                                // onError, and no further poll is scheduled.
                                status = 3;
                                callback.onError(code);
                            }
                        } catch (Exception e) {
                            // Missing fields or bad JSON end up here: polling stops and the
                            // failure is reported.
                            LogUtil.E("ProgressTransaction", "---error---"+ e.getMessage());
                            status = 3;
                            callback.onFail();
                        }

                    }

                    @Override
                    public void fail(int status, String response) {
                        // On a transport failure status goes back to 0, nothing is rescheduled and
                        // the callback is not told, so polling stops.
                        ProgressTransaction.this.status = 0;
                        LogUtil.E("ProgressTransaction", "---getProgressFaile---" + status + "    url:" + response);
                    }
                });
    }

    @Override
    public void run() {
        // Entry point for the polls that the Handler schedules.
        requestProgress();
    }
}
