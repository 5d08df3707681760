/*
 * Tracks one random packet submission for several receivers. submitRandomPacket sends the request
 * and sets canSendPacket to false. The Otto-subscribed onCreateLuckyMoneyResponse then moves the
 * view through loading, the pay-wait timer and finishing or an error toast, resetting the flag on
 * full success or failure. onPayWaitTimeout, called by the view's timer, also resets it and shows
 * a failure dialog. init must set the context before either callback runs, since both read strings
 * through it.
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

public class MultiGetterPresenter extends BasePresenter {
    /**
     * Set only by init; onPayWaitTimeout and onCreateLuckyMoneyResponse read strings through it.
     */
    private Context mContext;
    /**
     * True while no submission is pending; the view reads it through isReadyToSend.
     */
    private boolean canSendPacket = true;

    // ---- View 关联部分 start ----

    @Override
    public void bindView(BaseView view) {
        // Passes through unbindMultiGetterView, which calls super.bindView.
        unbindMultiGetterView((MultiGetterView) view);
    }

    @Override
    public void unregisterBus(BaseView view) {
        // Passes through bindMultiGetterView, which calls super.unregisterBus.
        bindMultiGetterView((MultiGetterView) view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void init(Context context) {
        mContext = context;
    }

    public boolean isReadyToSend() {
        return canSendPacket;
    }

    public void bindMultiGetterView(final MultiGetterView view) {
        super.unregisterBus(view);
    }

    public void unbindMultiGetterView(final MultiGetterView view) {
        super.bindView(view);
    }

    // ---- View 关联部分 over ----

    public interface MultiGetterView extends BaseView {
        void finishMultiGetter();

        void startPayWaitTimeout();

        void cancelPayWaitTimeout();

        void setLoadingDesc(String text);

        void showPayFailDialog(String text);
    }

    public void submitRandomPacket(int chatType, long chatId, int getterNum, float totalMoney, String word) {
        LogUtil.i("MultiGetterPresenter", "chatType: " + chatType + " chatId: " + chatId + " getterNum: " + getterNum + " totalMoney: " + totalMoney + " word: " + word);
        // The sender id is the current account's uid, read at send time.
        String fromUid = AccountUtil.getInstance().getNowUser().getUid();
        LuckyMoneyLogic.getInstance().sendLuckyMoneyWithCount(
                chatType, chatId, LM_PACKET_TYPE.RANDOM, getterNum, totalMoney, word, fromUid);
        // Cleared right after the request goes out. It stays false through the pay-finished and
        // order-created events and returns to true only on full success, a failure code or the
        // pay-wait timeout.
        canSendPacket = false;
        MultiGetterView view = (MultiGetterView) getView();
        // getView() can be null when no view is bound; then only the flag changes.
        if (view != null) {
            view.showLoading();
        }
    }

    public void onPayWaitTimeout() {
        canSendPacket = true;
        MultiGetterView view = (MultiGetterView) getView();
        if (view != null) {
            view.hideLoading();
            // Needs init to have run, since the message text comes from mContext.
            String text = mContext.getString(R.string.lucky_money_send_pay_no_notify);
            view.showPayFailDialog(text);
        }
    }

    @Subscribe
    public void onCreateLuckyMoneyResponse(LuckyMoneyCreateEvent event) {
        LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse: " + event.isSuccess());
        MultiGetterView view = (MultiGetterView) getView();
        // With no bound view the event is dropped entirely, including the reset of canSendPacket.
        if (view != null) {
            if (event.isSuccess()) {
                LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse all success, pay_notify received");
                view.cancelPayWaitTimeout();
                canSendPacket = true;
                view.hideLoading();
                view.finishMultiGetter();
                return;
            }

            if (event.isPayFinished()) {
                LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse pay success");
                // Payment is done but not yet confirmed: loading stays up with a waiting message
                // and the view starts its 15-second timer, which ends in onPayWaitTimeout unless a
                // success event cancels it first.
                view.showLoading(true);
                String text = mContext.getString(R.string.lucky_money_loading_pay_wating);
                view.setLoadingDesc(text);
                view.startPayWaitTimeout();
                return;
            }

            if (event.isCreateOrderSuccess()) {
                LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse create success");
                // Order created: loading hides, but canSendPacket stays false until a later event.
                view.hideLoading();
                return;
            }

            LM_CHANNEL_CODE errorCode = LM_CHANNEL_CODE.parse(event.getResponseCode());
            LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse: " + errorCode.getName());

            // 失败的情况
            switch (errorCode) {
                case LOCAL_NETWORK_ERROR:
                case LOCAL_SEND_TIMEOUT:
                    view.showToast(mContext.getString(R.string.network_error));
                    break;
                // A wallet cancel only stops the pay-wait timer and shows no toast.
                case LOCAL_WALLET_CANCELLED:
                    view.cancelPayWaitTimeout();
                    break;
                case RESULT_SERVER_BUSY:
                    view.showToast(mContext.getString(R.string.lucky_money_system_error));
                    break;
                // This is the only code that shows the server's own error text.
                case RESULT_CREATE_MSG_INVALID:
                    view.showToast(event.getErrorMsg());
                    break;
                default:
                    view.showToast(mContext.getString(R.string.lucky_money_system_error));
                    break;
            }
            // Every failure code ends here: sending is allowed again and loading hides.
            canSendPacket = true;
            view.hideLoading();
        }
    }
}
