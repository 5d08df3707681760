package com.baidu.hi.net;

import com.baidu.hi.bean.command.BaseCommand2;
import com.baidu.hi.bean.response.BaseResponse;

import java.util.List;

/**
 * onTimeout is delivered through NetHost.post when a tracked command expires or timeoutAllNow
 * runs.
 */
public interface CommandReceiver {

    void onTimeout(BaseCommand2 command);

    void onResponse(BaseResponse response, BaseCommand2 command);

    List<String> getKeys();
}
