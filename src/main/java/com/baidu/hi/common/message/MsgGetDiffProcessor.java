/*
 * Sends one MsgGetDiffRequest over TCP under MsgGetDiffPolicy and turns the outcome into a
 * MsgGetDiffResult. On success the result is the one onDiffResponse stored, marked with code 200.
 * On failure a new result carries code -1000.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.response.MessagesGetDiffResponse;
import com.baidu.hi.common.request.TcpRequest;

/**
 * 消息diff调用处理类
 */
public class MsgGetDiffProcessor extends TcpRequest implements MsgDiffCallback {

    private final MsgGetDiffRequest request;

    private int seq;

    MsgGetDiffProcessor(MsgGetDiffRequest request) {
        this.request = request;
        setTimeoutConfig(new MsgGetDiffPolicy());
    }

    @Override
    protected Object doExecute() {
        return buildDiffResult();
    }

    /**
     * 构建请求结果
     *
     * @return 结果
     */
    protected MsgGetDiffResult buildDiffResult() {
        // Taken from the command before sending, so getSeq reports the right value while the
        // request is in flight.
        seq = request.getCommand().seq;

        MsgGetDiffResult result;
        boolean success = sendTcpRequest(request);
        if (success) {
            // The success path reads the result that onDiffResponse stored through setResult; the
            // cast expects that object.
            result = (MsgGetDiffResult) getResult();
            result.setResponseCode(200);
            result.markCompleted();
        } else {
            // The failure result holds no response, only code -1000.
            result = new MsgGetDiffResult();
            result.setResponseCode(-1000);
        }

        return result;
    }

    @Override
    public String getKey() {
        return "MsgGetDiffProcessor";
    }

    @Override
    public void onDiffResponse(MessagesGetDiffResponse response) {
        MsgGetDiffResult result = new MsgGetDiffResult();
        result.setResponse(response);
        setResult(result);
    }

    @Override
    public int getSeq() {
        return seq;
    }
}
