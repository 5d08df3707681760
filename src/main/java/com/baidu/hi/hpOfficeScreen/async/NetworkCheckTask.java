/*
 * Checks whether the intranet server answers, then hands the result back to whoever owns the given
 * Handler, usually on that Handler's thread. It reports the outcome as message code 1001 with a
 * "result" flag, and passes the stored id through unchanged so the receiver can tell which request
 * it answers.
 */
package com.baidu.hi.hpOfficeScreen.async;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.hi.hpOfficeScreen.auth.CommonUtil;

public class NetworkCheckTask implements Runnable {

    private Handler handler;
    private String baiduId;

    public NetworkCheckTask(Handler hander, String baiduId){
        this.handler = hander;
        this.baiduId = baiduId;
    }

    @Override
    public void run() {

        // This call blocks for up to about four seconds, so the task must run off the main thread.
        boolean isReachable = CommonUtil.isServerReachable();
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        msg.what = 1001;
        bundle.putBoolean("result", isReachable);
        bundle.putString("baiduId", baiduId);

        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
