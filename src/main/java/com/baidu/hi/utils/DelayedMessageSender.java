/*
 * Replays a JSON response through the network response router after a short delay, doing the wait,
 * parse and dispatch on a pooled task so the caller returns at once.
 */
package com.baidu.hi.utils;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.net.NetManager;

public class DelayedMessageSender {

    protected void sendBytesDelayed(String json) {
        // The bytes are taken now with the platform default charset; the task only sees this
        // array.
        final byte[] bytes = json.getBytes();
        ThreadPoolManager.getInstance().addReceiveCommandTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BaseResponse resp = BaseResponse.parse(bytes);
                if (resp != null) {
                    NetManager.getInstance().getResponseRouter().buildResponse(resp, null);
                }
            }
        });
    }


}
