/*
 * Contract for the channel responses: a result code and a name, which BaseResponse uses as its log
 * tag.
 */
package com.baidu.hi.luckymoney.channel.response;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;

public interface Response {
    LM_CHANNEL_CODE getCode();

    String getResponseName();
}
