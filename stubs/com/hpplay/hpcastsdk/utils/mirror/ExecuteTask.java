// Stand-in for com.hpplay.hpcastsdk.utils.mirror.ExecuteTask, of the screen-cast SDK: a task that
// starts on a thread of its own when made; its result (or false when it throws) goes to the
// callback with the task's id.
package com.hpplay.hpcastsdk.utils.mirror;

public abstract class ExecuteTask {
    private final ExecuteResultCallBack callback;
    private final int id;

    public ExecuteTask(ExecuteResultCallBack callback, int id) {
        this.callback = callback;
        this.id = id;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = runTask();
                } catch (RuntimeException e) {
                    HappyLog.error("ExecuteTask", "task " + ExecuteTask.this.id + " failed: " + e);
                    result = false;
                }
                if (ExecuteTask.this.callback != null) {
                    ExecuteTask.this.callback.onResultData(result, ExecuteTask.this.id);
                }
            }
        }, "cast-task-" + id);
        thread.setDaemon(true);
        thread.start();
    }

    public abstract Object runTask();
}
