/*
 * Callback that receives a MessagesGetDiffResponse and reports a sequence number through getSeq.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.response.MessagesGetDiffResponse;
import com.baidu.hi.common.transaction.BaseCallback;

public interface MsgDiffCallback extends BaseCallback {

    void onDiffResponse(MessagesGetDiffResponse response);

    int getSeq();

}
