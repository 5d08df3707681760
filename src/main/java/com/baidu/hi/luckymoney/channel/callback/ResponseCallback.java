/*
 * Callback interface with one method, onResponse, which hands a Friend to the implementer.
 */
package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.entity.Friend;

public interface ResponseCallback {

    void onResponse(Friend user);
}
