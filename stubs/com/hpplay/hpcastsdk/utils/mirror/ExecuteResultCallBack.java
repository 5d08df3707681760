// Stand-in for com.hpplay.hpcastsdk.utils.mirror.ExecuteResultCallBack, of the screen-cast SDK:
// told the result of a task and the id the task was started with.
package com.hpplay.hpcastsdk.utils.mirror;

public interface ExecuteResultCallBack {
    void onResultData(Object result, int id);
}
