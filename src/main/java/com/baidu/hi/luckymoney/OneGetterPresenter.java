/*
 * Sends a normal lucky-money packet into a chat and turns the asynchronous creation and payment
 * results into view updates. sendLuckyMoney starts the request, sets canSend to false and shows
 * loading. Later results arrive as LuckyMoneyCreateEvent through an Otto subscriber, or through
 * onPayNoNotify. Each of these either re-enables sending or keeps it blocked while payment is
 * pending. init must supply a Context before any result arrives, because every result path except
 * the create-order one loads its text from mContext.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyCreateEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

public class OneGetterPresenter extends BasePresenter {

    public interface LuckyMoneySendView extends BaseView {
        /**
         * 发送成功提醒
         */
        void showSendSuccess();

        /**
         * 支付等待提醒
         */
        void showPayPending();

        /**
         * 隐藏发红包对话框
         */
        void hideSendDialog();

        /**
         * 设置Loading文本
         * @param loadingText 文本
         */
        void showLoadingText(String loadingText);

        /**
         * 消息提示
         * @param message 消息
         */
        void showMessage(String message);
    }

    /**
     * Set only by init; read for string resources in onPayNoNotify and onCreateLuckyMoneyResponse.
     */
    private Context mContext;
    /**
     * Becomes false when a send starts. It returns to true only on full success, on onPayNoNotify,
     * or on any failure code; the pay-finished and create-order branches leave it false.
     */
    private boolean canSend = true;

    @Override
    public void unregisterBus(BaseView view) {
        // The cast requires the bound view to be a LuckyMoneySendView, otherwise it throws
        // ClassCastException.
        unbindSendView((LuckyMoneySendView) view);
    }

    @Override
    public void bindView(BaseView view) {
        bindSendView((LuckyMoneySendView)view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void init(Context context) {
        mContext = context;
    }

    public boolean getCanSend() {
        return canSend;
    }

    public void bindSendView(LuckyMoneySendView view) {
        super.bindView(view);
    }

    public void unbindSendView(LuckyMoneySendView view) {
        super.unregisterBus(view);
    }

    /**
     * The sender uid comes from the current account and the packet type is fixed to NORMAL.
     * getView is used without a null check, so a view must be bound before calling.
     */
    public void sendLuckyMoney(int chatType, long chatIdMds, float amount, String message) {
        LogUtil.i("OneGetterPresenter", "chatType: " + chatType + " chatId: " + chatIdMds + " totalMoney: " + amount + " word: " + message);
        String fuid = AccountUtil.getInstance().getNowUser().getUid();
        LuckyMoneyLogic.getInstance().sendLuckyMoney(chatType, chatIdMds, LM_PACKET_TYPE.NORMAL, amount, message, fuid);
        canSend = false;
        LuckyMoneySendView mView = (LuckyMoneySendView) getView();
        mView.showLoading();
    }

    /**
     * Ends the pending state without a success. It unlocks sending and, if a view is still bound,
     * replaces the loading indicator with a notice.
     */
    public void onPayNoNotify() {
        canSend = true;
        LuckyMoneySendView mView = (LuckyMoneySendView) getView();
        if (mView != null) {
            mView.hideLoading();
            mView.showMessage(mContext.getString(R.string.lucky_money_send_pay_no_notify));
        }
    }

    /**
     * The checks run in order, so an event that is both successful and pay-finished takes the
     * success branch. Events that arrive after the view is unbound are dropped.
     */
    @Subscribe
    public void onCreateLuckyMoneyResponse(LuckyMoneyCreateEvent event) {
        LuckyMoneySendView mSendView = (LuckyMoneySendView) getView();
        if (mSendView == null) return;
        // 全部成功,已收到支付回调
        if (event.isSuccess()) {
            LogUtil.i("OneGetterPresenter", "onCreateLuckyMoneyResponse all success, pay_notify received");
            mSendView.hideSendDialog();
            canSend = true;
            mSendView.hideLoading();
            mSendView.showSendSuccess();
            // 支付完成,等待支付回调
        } else if (event.isPayFinished()) {
            LogUtil.i("OneGetterPresenter", "onCreateLuckyMoneyResponse pay finished");
            // Loading stays visible with waiting text and canSend stays false, because only a
            // later success event closes this state.
            mSendView.showLoading(true);
            mSendView.showLoadingText(mContext.getString(R.string.lucky_money_loading_pay_wating));
            mSendView.showPayPending();
            // 订单创建成功
        } else if (event.isCreateOrderSuccess()) {
            LogUtil.i("OneGetterPresenter", "onCreateLuckyMoneyResponse create success");
            // Loading is hidden, but sending stays locked until a final outcome arrives.
            mSendView.hideLoading();
        } else {
            // The raw response code is mapped to an LM_CHANNEL_CODE. Server-busy and unlisted
            // codes show the same system-error toast.
            LM_CHANNEL_CODE response = LM_CHANNEL_CODE.parse(event.getResponseCode());
            LogUtil.i("OneGetterPresenter", "onCreateLuckyMoneyResponse: " + response.getName());
            switch (response) {
                // 网络异常
                case LOCAL_NETWORK_ERROR:
                    // 超时
                case LOCAL_SEND_TIMEOUT:
                    mSendView.showToast(mContext.getString(R.string.network_error));
                    break;
                // 钱包取消
                case LOCAL_WALLET_CANCELLED:
                    // A wallet cancellation only closes the dialog, with no toast.
                    mSendView.hideSendDialog();
                    // Do not report this error.
                    break;

                // 创建红包消息失败
                case RESULT_CREATE_MSG_INVALID:
                    mSendView.showToast(event.getErrorMsg());
                    break;
                // 服务器繁忙,稍后重试
                case RESULT_SERVER_BUSY:
                    mSendView.showToast(mContext.getString(R.string.lucky_money_system_error));
                    break;
                default:
                    // 系统繁忙
                    mSendView.showToast(mContext.getString(R.string.lucky_money_system_error));
                    break;
            }
            // Every failure code re-enables sending and clears loading, so the user can retry.
            canSend = true;
            mSendView.hideLoading();
        }
    }
}
