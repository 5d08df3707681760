/*
 * Sends a like request for a lucky-money order and reports the outcome to a LikeCallback.
 * performTransaction builds LuckyMoneyLikeParams from the source type, source id and like token,
 * and wraps them with the order and user values in one LikeRequest. That request is sent through a
 * fresh LuckyMoneyLikeProcessor on each attempt, retrying on server and network error codes. A
 * success passes the response's money, status, detail, like and open-item data to onLikeSuccess. A
 * failure goes to onUnAuthFail for the three true-name auth codes or to onFail otherwise, after a
 * short wait on ONLINE channels.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.callback.LikeCallback;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_TRY_OPEN_RESULT;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.luckymoney.channel.params.LuckyMoneyLikeParams;
import com.baidu.hi.luckymoney.channel.processor.LuckyMoneyLikeProcessor;
import com.baidu.hi.luckymoney.channel.request.LikeRequest;
import com.baidu.hi.luckymoney.channel.response.LikeResponse;
import com.baidu.hi.utils.LogUtil;

/**
 * 点赞
 */
public class LikeOpenTransaction extends ChannelTransaction {

    /**
     * Must equal LM_TRY_OPEN_RESULT.SUCCESS, or checkParameters returns false. It is not sent in
     * the request.
     */
    private final LM_TRY_OPEN_RESULT tryOpenResult;
    private final LM_USER_TYPE userType;
    private final String baiduId;
    private final String orderId;
    private final LM_CHAT_TYPE fromType;
    /**
     * Holds the constructor's liveShowId argument and is sent as the params' fromID. It must be
     * non-zero.
     */
    private final long fromID;
    private final String likeToken;
    private final LmChannelType channelType;
    private final String bduss;
    private final Context context;
    private final LikeCallback listener;

    private final long timestamp;
    /**
     * Taken once in the constructor and returned by getTransactionId for every callback.
     */
    private final int hashCode;

    public LikeOpenTransaction(final LM_TRY_OPEN_RESULT tryOpenResult, final LM_USER_TYPE pUserType,
                               final String pBaiduId, final String pOrderId,
                               final LM_CHAT_TYPE chatType, final long liveShowId, final String pLikeToken,
                               final LmChannelType channelType,
                               final String bduss, final Context context,
                               final LikeCallback listener) {
        this.tryOpenResult = tryOpenResult;
        this.userType = pUserType;
        this.baiduId = pBaiduId;
        this.orderId = pOrderId;
        this.fromType = chatType;
        this.fromID = liveShowId;
        this.likeToken = pLikeToken;
        this.channelType = channelType;
        this.bduss = bduss;
        this.context = context;
        this.listener = listener;

        this.timestamp = System.currentTimeMillis();
        this.hashCode = this.hashCode();
    }

    @Override
    protected TransactionListener getListener() {
        return listener;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        //组装请求
        final LuckyMoneyLikeParams likeParams = new LuckyMoneyLikeParams();
        likeParams.setFromType(fromType);
        likeParams.setFromID(fromID);
        likeParams.setLikeToken(likeToken);
        final LikeRequest request = new LikeRequest(baiduId, orderId, userType, likeParams,
                channelType, bduss, context
        );
        //发起请求

        LuckyMoneyLikeProcessor processor = null;
        LikeResponse response = null;

        int maxRetryTime = 5;
        // The counter starts at -1 and is incremented at the top of each pass, so attempts are
        // numbered 0 to 4. The loop condition fails once nowRetryTime reaches 4, so at most five
        // requests are sent.
        int nowRetryTime = -1;
        do {
            nowRetryTime++;// retry...
            // Each attempt gets a new processor whose waiter is reset to count 1, timeout 6000 and
            // no result.
            processor = new LuckyMoneyLikeProcessor(request);
            processor.getWaiter().setCount(1);
            processor.getWaiter().setTimeout(6000);
            processor.getWaiter().setResult(null);
            response = (LikeResponse) processor.execute();
            // The request is logged on every attempt, together with that attempt's response.
            LogUtil.lm("LuckyMoneyLikeTransaction", request.toString());
            LogUtil.lm("LuckyMoneyLikeTransaction", response.toString());
            // Only these five codes lead to another attempt; any other code, success included,
            // ends the loop at once. If all five attempts hit them, response holds the last error.
            if (response.getCode() == LM_CHANNEL_CODE.RESULT_HI_SERVER_ERROR
                    || response.getCode() == LM_CHANNEL_CODE.RESULT_WALLET_SERVER_ERROR
                    || response.getCode() == LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR
                    || response.getCode() == LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT
                    || response.getCode() == LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR) {
                LogUtil.lm("LuckyMoneyLikeTransaction",
                        "OpenResponse is 500, 501 or other network error. nowRetryTime is " + nowRetryTime);
            } else {
                LogUtil.lm("LuckyMoneyLikeTransaction",
                        "OpenResponse is not 500, 501 or other network error. nowTetryTime is " + nowRetryTime);
                break;
            }
        } while (nowRetryTime < maxRetryTime - 1);

        if (response.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS) {
            if (listener != null) {
                listener.onLikeSuccess(getTransactionId(), response.getMoney(), response.getMoneyStatus(),
                        response.getDetail(), response.getLikeExtension(),
                        response.isExistMoreOpenItems(), response.getLikeStatus(), response.getOpenItemList());
            }
        } else {
            // On failure for ONLINE channels, the last processor's waiter is re-armed with a 1000
            // timeout and waited on before the listener is told. The log calls this a 1000 ms
            // wait.
            if (channelType == LmChannelType.ONLINE) {
                LogUtil.lm("LuckyMoneyLikeTransaction", "Start to waiting of 1000ms since of failure.");
                processor.getWaiter().setCount(1);
                processor.getWaiter().setTimeout(1000);
                processor.getWaiter().setResult(null);
                processor.waitForResponse();
            }

            if (listener != null) {
                // The cases are LM_CHANNEL_CODE constants, written unqualified as an enum switch
                // allows.
                switch (response.getCode()) {
                    case RESULT_LIKE_TRUE_NAME_AUTH_FAIL:
                    case RESULT_LIKE_TRUE_NAME_AUTH_ERROR:
                    case RESULT_LIKE_TRUE_NAME_AUTH_NOT_EXIST:
                        listener.onUnAuthFail(getTransactionId(), response.getCode(), response.getErrorMsg(),
                                response.getServiceType(), response.getSpNo());
                        break;
                    default:
                        listener.onFail(getTransactionId(), response.getCode(), response.getErrorMsg());
                        break;
                }
            }
        }
        return response.getCode();
    }

    @Override
    protected boolean checkParameters() {
        // The null check is already covered by the equality check that follows it. fromID only has
        // to be non-zero, so negative ids pass.
        return tryOpenResult != null
                && tryOpenResult == LM_TRY_OPEN_RESULT.SUCCESS
                && userType != null
                && !TextUtils.isEmpty(baiduId)
                && !TextUtils.isEmpty(orderId)
                && fromType != null
                && fromID != 0
                && channelType != null
                && !TextUtils.isEmpty(bduss)
                && context != null;
    }

    @Override
    protected int getTransactionId() {
        return hashCode;
    }

    @Override
    public String getName() {
        // Uses the same LuckyMoneyLikeTransaction prefix as LikeTransaction, so names from the two
        // classes differ only by timestamp.
        return "LuckyMoneyLikeTransaction" + timestamp;
    }
}
