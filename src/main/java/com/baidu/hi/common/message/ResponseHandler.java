/*
 * Callback for a verify exchange: it gives a result code and receives each VerifyResponse together
 * with its VerifyCommand.
 */
package com.baidu.hi.common.message;

import android.support.annotation.NonNull;

import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.transaction.BaseCallback;

public interface ResponseHandler extends BaseCallback {
    int getResultCode();

    /**
     * 接收Response
     *
     * @param verifyResponse verify response
     * @param processingKey          抽取的Command 对象
     */
    void onResponse(@NonNull VerifyResponse verifyResponse, VerifyCommand processingKey);
}
