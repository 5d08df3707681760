package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.CertificationResult;

/**
 * Result of querying the real-name certification of the user.
 */
public interface QueryCertificationCallback extends TransactionListener {

    void onAuthFail(int transactionID, LM_CHANNEL_CODE code, CertificationResult result);

    void onAuthSuccess(int transactionId, LM_CHANNEL_CODE channelCode);
}
