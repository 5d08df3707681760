/*
 * Drives sending a LIKE-type lucky money with a recipient count. sendLuckyMoney hands the request
 * to LuckyMoneyLogic and marks the presenter busy. The Otto-delivered LuckyMoneyCreateEvent then
 * moves the bound MultiGetterView through loading, the pay wait, finishing or an error toast. The
 * idle flag tracks whether a send is in flight. init must supply a context before the string
 * lookups in onPayNotifyTimeout and the event handler run.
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

public class LikeMultiGetterPresenter extends BasePresenter {

    /**
     * False from sendLuckyMoney until a full success, a failure or a pay timeout. An order-created
     * or pay-finished event leaves it false.
     */
    private boolean idle = true;

    private Context mContext;

    @Override
    public void bindView(final BaseView baseView) {
        // Casts to MultiGetterView and forwards to the typed overload, which calls the base
        // bindView. Any other view type throws ClassCastException.
        bindView((MultiGetterView) baseView);
    }

    @Override
    public void unregisterBus(final BaseView baseView) {
        releaseView((MultiGetterView) baseView);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void init(Context context) {
        mContext = context;
    }

    public boolean isIdle() {
        return idle;
    }

    public void releaseView(MultiGetterView view) {
        super.unregisterBus(view);
    }

    public void bindView(MultiGetterView view) {
        super.bindView(view);
    }

    public void sendLuckyMoney(int chatType, long chatId, int getterNum, float totalAmount, String message) {
        LogUtil.i("MultiGetterPresenter", "chatType: " + chatType + " chatId: " + chatId + " getterNum: " + getterNum + " totalMoney: " + totalAmount + " word: " + message);
        // The sender is the uid of the user currently signed in, and the packet type is always
        // LIKE.
        String fromUserId =  AccountUtil.getInstance().getNowUser().getUid();
        LuckyMoneyLogic.getInstance().sendLuckyMoneyWithCount(chatType, chatId, LM_PACKET_TYPE.LIKE, getterNum, totalAmount, message, fromUserId);
        // The presenter is marked busy only after the request has been handed off. Loading is
        // shown only if a view is still bound.
        idle = false;
        MultiGetterView view = (MultiGetterView) getView();
        if (view != null) {
            view.showLoading();
        }
    }

    public void onPayNotifyTimeout() {
        // Resets idle even when no view is bound. The dialog text needs mContext, which init sets.
        idle = true;
        MultiGetterView view = (MultiGetterView) getView();
        if (view != null) {
            view.hideLoading();
            view.showConfirmDialog(mContext.getString(R.string.lucky_money_send_pay_no_notify));
        }

    }

    /**
     * Branches are checked in order, so a full success wins over pay-finished, which wins over
     * order-created. With no bound view the event is dropped and idle is not reset.
     */
    @Subscribe
    public void onCreateLuckyMoneyResponse(LuckyMoneyCreateEvent event) {
        LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse: " + event.isSuccess());
        MultiGetterView view = (MultiGetterView) getView();
        if (view != null) {
            if (event.isSuccess()) {
                LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse all success, pay_notify received");
                view.onPayNotifyReceived();
                idle = true;
                view.hideLoading();
                view.finishPage();
            } else if (event.isPayFinished()) {
                LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse pay success");
                // Payment is done but the final notification is pending. Loading stays up with a
                // waiting text, the view arms its timeout, and idle stays false.
                view.showLoading(true);
                view.setLoadingDesc(mContext.getString(R.string.lucky_money_loading_pay_wating));
                view.waitForPayResult();
            } else if (event.isCreateOrderSuccess()) {
                LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse create success");
                // Once the order is created, loading is hidden while idle stays false.
                view.hideLoading();
            } else {
                LM_CHANNEL_CODE code = LM_CHANNEL_CODE.parse(event.getResponseCode());
                LogUtil.i("MultiGetterPresenter", "onCreateLuckyMoneyResponse: " + code.getName());
                // Every other outcome ends the send. The toast is chosen by code, except for
                // wallet cancellation, which only cancels the pending timeout. Afterwards idle is
                // reset and loading hidden.
                switch (code) {
                    case RESULT_CREATE_MSG_INVALID:
                        view.showToast(event.getErrorMsg());
                        break;
                    case LOCAL_WALLET_CANCELLED:
                        view.onPayNotifyReceived();
                        break;
                    case LOCAL_NETWORK_ERROR:
                    case LOCAL_SEND_TIMEOUT:
                        view.showToast(mContext.getString(R.string.network_error));
                        break;
                    case RESULT_SERVER_BUSY:
                    default:
                        view.showToast(mContext.getString(R.string.lucky_money_system_error));
                        break;
                }
                idle = true;
                view.hideLoading();
            }
        }
    }

    public interface MultiGetterView extends BaseView {
        void finishPage();

        void waitForPayResult();

        void onPayNotifyReceived();

        void setLoadingDesc(String desc);

        void showConfirmDialog(String message);
    }
}
