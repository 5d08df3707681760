package com.baidu.hi.eapp.logic;

import com.baidu.hi.bean.command.AppCenterLatestCommand;
import com.baidu.hi.bean.command.AppCenterReadAckCommand;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.response.AppCenterGetLatestResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.database.AppCenterAppDBUtil;
import com.baidu.hi.entity.ChatBase;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app centers' read state on the server: tells the server how far the user has read in an
 * app center, asks for the latest state of all of them, and keeps the state of each app center in
 * the local table. The to-do center (id 1) is OATaskLogic's.
 */
public class AppCenterLogic implements CommandReceiver {

    private static final String TAG = "AppCenterLogic";

    /**
     * How many app centers the latest-state request asks for.
     */
    static final int LATEST_COUNT = 100;

    /**
     * The to-do app center, handled by OATaskLogic.
     */
    static final long TODO_APP_CENTER = 1L;

    private static volatile AppCenterLogic instance;

    private AppCenterLogic() {
    }

    public static AppCenterLogic getInstance() {
        if (instance == null) {
            synchronized (AppCenterLogic.class) {
                if (instance == null) {
                    instance = new AppCenterLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Tells the server that the user uid has read the app center agentId of company corpId up to
     * lastRead.
     */
    public void sendAppCenterReadAck(long uid, long agentId, long corpId, long lastRead) {
        LogUtil.d(TAG, "read ack: agent " + agentId + " corp " + corpId + " lastRead " + lastRead);
        NetManager.getInstance().send(new AppCenterReadAckCommand(uid, agentId, corpId, lastRead));
    }

    /**
     * Asks the server for the latest state of the app centers; the answer comes to onResponse.
     */
    public void sendGetLatestAppCenters() {
        NetManager.getInstance().send(new AppCenterLatestCommand(LATEST_COUNT));
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(AppCenterLatestCommand.getCommandName());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
        LogUtil.w(TAG, "app center request timed out");
    }

    /**
     * Merges the latest state of each app center other than the to-do one into the local table;
     * the stored times only move forward.
     */
    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        if (!(response instanceof AppCenterGetLatestResponse) || response.code != 200) {
            return;
        }
        AppCenterAppDBUtil dbUtil = AppCenterAppDBUtil.getInstance();
        if (dbUtil == null) {
            return;
        }
        for (ChatBase appCenter : ((AppCenterGetLatestResponse) response).appCenters) {
            if (appCenter.sendTime != TODO_APP_CENTER) {
                dbUtil.mergeEntity(appCenter);
            }
        }
    }
}
